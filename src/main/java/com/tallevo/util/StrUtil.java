/*
 * Gives true only when the value's text is "true", ignoring case.
 */
package com.tallevo.util;

public class StrUtil {

	/** null 为 false */
	public static boolean nullToBoolean(Object value) {
		return value != null && Boolean.parseBoolean(value.toString());
	}
}
