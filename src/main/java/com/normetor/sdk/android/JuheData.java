package com.normetor.sdk.android;

import com.normetor.sdk.android.execute.RequestExecutor;
import com.normetor.sdk.android.handler.JuheException;

/**
 * This is the only class offered to software developers to carry out data request.
 * Developers will have to initialize this class before performing requests.
 * 
 */
public class JuheData {

    /**
     * Metheod name GET
     */
    public final static String GET = "get";

    /**
     * Metheod name POST
     */
    public final static String POST = "post";

    /**
     * Shared by every call, and it takes its worker from SdkState, so one worker serves all
     * requests.
     */
    private static RequestExecutor executor = new RequestExecutor();

    /**
     * The is the only method offered to the developers to perform all data
     * requests
     */
    public static void executeWithAPI(int did, String uri, String method, Parameters params,
            DataCallBack callBack) {
        try {
            // When the SDK was never initialized the exception is printed and swallowed, and the
            // callback is never invoked.
            executor.execute(did, uri, method, params, callBack);
        } catch (JuheException e) {
            e.printStackTrace();
        }
    }

}
