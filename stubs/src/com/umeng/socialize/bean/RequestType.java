/* Stand-in for the share SDK's request type, compiled with the app; the real SDK is not served. */
package com.umeng.socialize.bean;

public enum RequestType {
	SOCIAL
}
