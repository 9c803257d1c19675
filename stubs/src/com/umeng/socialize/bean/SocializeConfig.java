/* Stand-in for the share SDK's configuration: it only keeps the SSO handler it is given. */
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {

	private UMSsoHandler ssoHandler;

	public void setSsoHandler(UMSsoHandler handler) {
		ssoHandler = handler;
	}

	/** The handler that waits for this request code, else null. */
	public UMSsoHandler getSsoHandler(int requestCode) {
		return ssoHandler != null && ssoHandler.getRequestCode() == requestCode ? ssoHandler : null;
	}
}
