package com.normetor.sdk.android.execute;

import android.util.Log;

import com.normetor.sdk.android.DataCallBack;
import com.normetor.sdk.android.Parameters;
import com.normetor.sdk.android.handler.JuheException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * This class is a dispatcher to generate a request work to process the data
 * For details, please refer to the {@link RequestWorker} class
 */
public class RequestExecutor {

	/**
	 * Taken from SdkState, so every executor shares the same worker.
	 */
	private RequestWorker worker;

	public RequestExecutor() {

		worker = SdkState.getRequestWorker();

	}

	/**
	 * The method hands the request to the shared request worker
	 * 
	 * @param did api ID
	 * @param uri url
	 * @param params parameter collection
	 * @param callBack callback
	 * 
	 * 
	 * @throws JuheException if the SDK state has not been initialized
	 */
	public final void execute(int did, String uri, String method, Parameters params,
			DataCallBack callBack) throws JuheException {

		worker.execute(did, uri, method, params, callBack);

	}

	/**
	 * The method joins the parameters into a key=value query string
	 * 
	 * @param needEncoder deciding wherther URLEncoder.encode(String, String) is
	 *        required or not
	 */
	public static String encodeParams(Parameters parameters, boolean needEncoder) {

		// Null parameters give an empty string.
		if (parameters != null) {

			StringBuilder encodeParams = new StringBuilder();
			boolean init = true;

			for (int loc = 0; loc < parameters.size(); loc++) {
				String key = parameters.getKey(loc);
				String value = parameters.getValue(key);

				// A null value drops its key too, so the output never holds "key=null".
				if (value == null) {
					Log.i("encodeUrl", "key:" + key + " 's value is null");
					continue;
				}

				// The separator goes before every kept pair except the first, e.g. a=1&b=2.
				if (init) {
					init = false;
				} else {
					encodeParams.append("&");
				}

				try {
					// With encoding, key and value are UTF-8 form-encoded, e.g. "a b" becomes
					// "a+b". Without it they are joined raw.
					if (needEncoder)
						encodeParams.append(URLEncoder.encode(key, "utf-8"))
								.append("=")
								.append(URLEncoder.encode(value, "utf-8"));

					else

						encodeParams.append(key).append("=").append(value);
				} catch (UnsupportedEncodingException e) {
					// UTF-8 is always supported in Java, so this path is not reached.
					e.printStackTrace();
				}

			}
			return encodeParams.toString();
		}
		return "";

	}
}
