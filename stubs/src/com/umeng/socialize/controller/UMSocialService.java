/* Stand-in for the share SDK's service: it shares nothing and logs what would be shared. */
package com.umeng.socialize.controller;

import android.app.Activity;
import android.util.Log;

import com.umeng.socialize.bean.SocializeConfig;

public class UMSocialService {

	private final String descriptor;

	private final SocializeConfig config = new SocializeConfig();

	private String shareContent;

	UMSocialService(String descriptor) {
		this.descriptor = descriptor;
	}

	public SocializeConfig getConfig() {
		return config;
	}

	public void setShareContent(String content) {
		shareContent = content;
	}

	public void openShare(Activity activity, boolean forceShow) {
		Log.i("UMShare", descriptor + " would share from " + activity.getClass().getSimpleName()
				+ ": " + shareContent);
	}
}
