/*
 * Runs one API request. With no network it posts message 2 to a ResultHandler that wraps the
 * caller's callback. Otherwise it gathers device data from SdkState and sends an HTTP GET on a new
 * thread, posting 1 with the response text, or 0 when no response comes back. The handler is
 * created on the calling thread, so the callback runs on that thread's Looper.
 */
package com.normetor.sdk.android.execute;

import android.location.Location;
import android.os.Message;

import com.normetor.sdk.android.DataCallBack;
import com.normetor.sdk.android.Parameters;
import com.normetor.sdk.android.handler.JuheException;
import com.normetor.sdk.android.handler.ResultHandler;
import com.normetor.sdk.android.net.HttpClient;

import java.util.Map;

/**
 * The is real worker to process the request
 */
public final class RequestWorker {

    public final void execute(final int did, final String uri, final String method,
            final Parameters params, final DataCallBack callBack) throws JuheException {

        final ResultHandler handler = new ResultHandler(callBack);

        // Throws JuheException if SdkState.init has not run, and the exception reaches the caller
        // before any thread starts.
        if (!SdkState.isNetworkConnected()) {

            handler.sendEmptyMessage(2);

        } else {

            // 本次请求的位置, 各请求的线程互不共享
            final Location location = SdkState.getLastLocation();

            // The location is read before the thread starts, so the location request made by
            // getLastLocation registers on the caller's thread.
            new Thread() {

                public final void run() {

                    Parameters requestParams = new Parameters();

                    requestParams.add("imei", SdkState.getImei());

                    Map<String, Integer> cellInfo = SdkState.getCellInfo();

                    if (!cellInfo.isEmpty()) {

                        // Each cell entry, such as mnc, cid and lac, becomes a separate parameter.
                        for (String key : cellInfo.keySet()) {
                            requestParams.add(key, cellInfo.get(key));
                        }
                    }

                    if (location != null) {

                        requestParams.add("lat", location.getLatitude());
                        requestParams.add("lon", location.getLongitude());
                    }

                    requestParams.add("pname", SdkState.getPackageName());
                    requestParams.add("openid", SdkState.getOpenId());
                    requestParams.add("did", did);
                    requestParams.add("uri", uri);
                    requestParams.add("method", method);

                    if (params != null && !params.equals("")) {
                        // The caller's parameters are joined without encoding into one "params"
                        // value, which is URL-encoded again together with the rest.
                        requestParams.add("params",
                                RequestExecutor.encodeParams(params, false));
                    }

                    // The whole set is URL-encoded into a query string, passed through
                    // LibJuheSDK.Encrypt, and appended after "/api?".
                    String responeJson = HttpClient.sendGet("http://" + SdkState.SERVER + "/api?",
                            LibJuheSDK.Encrypt(RequestExecutor.encodeParams(requestParams,
                                    true)));

                    // HttpClient returns null for a non-200 status or for any exception, and both
                    // cases are reported as message 0.
                    if (responeJson != null) {
                        Message msg = handler.obtainMessage();
                        msg.obj = responeJson;
                        msg.what = 1;
                        handler.sendMessage(msg);
                    } else {
                        handler.sendEmptyMessage(0);
                    }
                }
            }.start();
        }
    }
}
