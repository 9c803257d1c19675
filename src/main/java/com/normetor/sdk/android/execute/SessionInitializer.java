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
			DeviceInfo fetchInformation = SdkState.getDeviceInfo();

			final Parameters params = new Parameters();
			params.add("imei", SdkState.getImei());
			params.add("openid", SdkState.getOpenId());
			params.add("type", "android");

			String releaseS = android.os.Build.VERSION.RELEASE;
			if (releaseS != null)
				params.add("os", releaseS);

			String modelS = android.os.Build.MODEL;
			if (modelS != null)
				params.add("model", modelS);

			String operatorS = fetchInformation.getOperatorName();
			if (operatorS != null)
				params.add("sim", operatorS);

			String networkS = fetchInformation.getNetworkType();
			if (networkS != null)
				params.add("network", networkS);

			final DataCallBack callback = new DataCallBack() {

				@Override
				public final void resultLoaded(int err, String reason,
						String result) {

					if (err == 0)
						try {

							if (Integer.valueOf(String.valueOf(result)) == 1) {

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
