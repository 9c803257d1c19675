/*
 * Stores strings and booleans in the private preference file "tallevo", returning "" and false for
 * missing keys. getInstance builds a new wrapper bound to the application context on each call,
 * and writes use commit, so they are stored before the setter returns.
 */
package com.tallevo.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil {

	private SharedPreferences sp;

	private PreferenceUtil(Context context) {
		sp = context.getSharedPreferences("tallevo", Context.MODE_PRIVATE);
	}

	public static PreferenceUtil getInstance(Context context) {
		return new PreferenceUtil(context.getApplicationContext());
	}

	public String getPreStringValue(String key) {
		return sp.getString(key, "");
	}

	public void setPreStringValue(String key, String value) {
		sp.edit().putString(key, value).commit();
	}

	public boolean getPreBooleanValue(String key) {
		return sp.getBoolean(key, false);
	}

	public void setPreBooleanValue(String key, boolean value) {
		sp.edit().putBoolean(key, value).commit();
	}
}
