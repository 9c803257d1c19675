/*
 * Sets up SDK state and registers the device with the server once. The constructor calls
 * SdkState.init, so an initializer must be built before any request through JuheData. initSession
 * skips the work when the "isInit" preference is 1. Otherwise it sends a GET to /initapi on a new
 * thread, and the callback, run through a ResultHandler on the calling thread, stores the flag
 * only when the reply parses to 1. Any failure leaves the flag unset, so the next initSession call
 * tries again.
 */
package com.normetor.sdk.android.execute;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;
import android.util.Log;

import com.normetor.sdk.android.DataCallBack;
import com.normetor.sdk.android.Parameters;
import com.normetor.sdk.android.handler.ResultHandler;
import com.normetor.sdk.android.net.HttpClient;

/**
 * After app launch, it will be necessary to have {@link SessionInitializer} to
 * complete initialization.
 * 
 * 
 */
public final class SessionInitializer {

	private Dispatcher dispatcher;

	private Context context;

	/**
	 * {@link SessionInitializer} constructor
	 * 
	 * @param context
	 */
	public SessionInitializer(Context context) {

		this.context = context;

		/* Init dispatcher */
		dispatcher = new Dispatcher();

		/* Init app state */
		SdkState.init(context);
		
	}

	/**
	 * Registers the device with the server once; success is remembered in the
	 * "SESSION" shared preferences.
	 */
	public final void initSession() {

		final SharedPreferences sp = context.getSharedPreferences("SESSION",
				Context.MODE_PRIVATE);

		if (sp.getInt("isInit", 0) != 1) {

			final SharedPreferences.Editor editor = sp.edit();
			DeviceInfo deviceInfo = SdkState.getDeviceInfo();

			final Parameters params = new Parameters();
			params.add("imei", SdkState.getImei());
			params.add("openid", SdkState.getOpenId());
			params.add("type", "android");

			// Release, model, operator and network type are added only when they are not null.
			String release = android.os.Build.VERSION.RELEASE;
			if (release != null)
				params.add("os", release);

			String model = android.os.Build.MODEL;
			if (model != null)
				params.add("model", model);

			String operator = deviceInfo.getOperatorName();
			if (operator != null)
				params.add("sim", operator);

			String network = deviceInfo.getNetworkType();
			if (network != null)
				params.add("network", network);

			final DataCallBack callback = new DataCallBack() {

				@Override
				public final void resultLoaded(int err, String reason,
						String result) {

					// Error codes such as 30001 or 30002 are ignored here, leaving the flag unset.
					if (err == 0)
						try {

							// The reply must be plain integer text, such as "1"; any other text
							// throws NumberFormatException, which is caught and leaves the flag
							// unset.
							if (Integer.valueOf(result) == 1) {

								editor.putInt("isInit", 1);

								editor.commit();
							} else {

								Log.e("CommonFun", " Failed to initalize! ");
							}
						} catch (NumberFormatException e) {
						
							e.printStackTrace();
						}

				}
			};

			final ResultHandler handler = new ResultHandler(callback);

			// Here the parameters are joined without URL encoding before LibJuheSDK.Encrypt,
			// unlike in RequestWorker.
			new Thread(new Runnable() {

				@Override
				public void run() {

					/* Perform network operations- */
					String responeJson = HttpClient.sendGet(
							"http://" + SdkState.SERVER + "/initapi?",
							LibJuheSDK.Encrypt(RequestExecutor.encodeParams(
									params, false)));

					if (responeJson != null) {

						Message.obtain(handler, 1, responeJson).sendToTarget();

					} else {
						handler.sendEmptyMessage(0); // message ‘0’ for server
														// network anomalies.
					}

				}
			}).start();

		}
	}
}
