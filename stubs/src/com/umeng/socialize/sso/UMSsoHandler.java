/* Stand-in for the share SDK's single sign-on hook: no platform signs in here. */
package com.umeng.socialize.sso;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class UMSsoHandler {

	/** The request code a sign-in screen would answer with. */
	public static final int REQUEST_CODE = 5657;

	private final Activity activity;

	public UMSsoHandler(Activity activity) {
		this.activity = activity;
	}

	public int getRequestCode() {
		return REQUEST_CODE;
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		Log.i("UMShare", activity.getClass().getSimpleName() + " sign-in result " + resultCode
				+ " ignored: no platform is configured");
	}
}
