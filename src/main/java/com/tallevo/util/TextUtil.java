/*
 * Provides small null-tolerant text checks and conversions.
 */
package com.tallevo.util;

public class TextUtil {

	public static boolean checkIsEmpty(String text) {
		return text == null || text.trim().length() == 0;
	}

	/** 11位大陆手机号 */
	public static boolean isMobileNumber(String text) {
		return text != null && text.matches("1[3-9]\\d{9}");
	}

	public static int getLength(String text) {
		return text == null ? 0 : text.length();
	}

	/** 点分十进制IP地址 */
	public static boolean isIpAddress(String text) {
		if (text == null || !text.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
			return false;
		}
		for (String part : text.split("\\.")) {
			if (Integer.parseInt(part) > 255) {
				return false;
			}
		}
		return true;
	}

	public static String textNullToString(String text) {
		return text == null ? "" : text;
	}
}
