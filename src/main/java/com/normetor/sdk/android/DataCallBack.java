package com.normetor.sdk.android;

/**
 * Receives the result of a data request on the thread that made it.
 */
public interface DataCallBack {

    /**
     * @param err 0 on success, else an error code such as 30001 (server) or 30002 (no network)
     * @param reason a short description of the outcome
     * @param result the server's answer, or null on error
     */
    public void resultLoaded(int err, String reason, String result);

}
