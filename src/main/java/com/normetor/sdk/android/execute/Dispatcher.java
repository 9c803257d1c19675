/*
 * Holds no state or behaviour; each SessionInitializer creates one.
 */
package com.normetor.sdk.android.execute;

public final class Dispatcher {

    public Dispatcher() {

    }

}
