package com.normetor.sdk.android.handler;

/**
 * Thrown when a request is made before the SDK has been initialized.
 */
public class JuheException extends Exception {

    /**
     * Fixed so serialized instances stay compatible when the class changes.
     */
    private static final long serialVersionUID = 1L;

    public JuheException() {
        super("The SDK has not been initialized: call SessionInitializer.initSession() first");
    }

}
