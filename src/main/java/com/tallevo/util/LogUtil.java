/*
 * Writes each message at info level under the tag Tallevo, printing null as "null".
 */
package com.tallevo.util;

import android.util.Log;

public class LogUtil {

	public static void writeLog(String message) {
		Log.i("Tallevo", String.valueOf(message));
	}
}
