/*
 * Holds process-wide static state: the app context, one DeviceInfo, identifiers read once at init,
 * the latest location and a RequestWorker created on first use. init, which the SessionInitializer
 * constructor calls, must run before requests are made. getCellInfo and getLastLocation use
 * deviceInfo, and isNetworkConnected throws JuheException while no context is set. The fields are
 * plain statics with no locking.
 */
package com.normetor.sdk.android.execute;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.normetor.sdk.android.handler.JuheException;

import java.util.Map;

/**
 * This class stores the current state of the Android device.
 * 
 */
final class SdkState {

	/** The data service's host, the setting normetor.dataService; tests point it at this machine. */
	protected static final String SERVER = System.getProperty("normetor.dataService", "sdk.dataservice.example");

	private static String imei;
	private static String openId;
	private static String packageName;

	private static Location lastLocation;
	private static DeviceInfo deviceInfo;
	private static RequestWorker requestWorker;

	private static Context appContext;

	protected static void init(Context context) {

		appContext = context;

		deviceInfo = new DeviceInfo(context);

		imei = deviceInfo.getImei();

		// A null or empty IMEI is replaced by the Wi-Fi MAC address, so the "imei" parameter may
		// carry a MAC.
		if (imei == null || imei.equals("")) {

			imei = deviceInfo.getMacAddress();
		}

		// This is "" if the meta-data lookup fails, or null if the key is not declared.
		openId = deviceInfo.getMetaData("com.normetor.juheapi.openid");
		packageName = deviceInfo.getPackageName();
	}

	protected static String getImei() {

		return imei;
	}

	protected static String getOpenId() {

		return openId;
	}

	protected static String getPackageName() {

		return packageName;
	}

	protected static Map<String, Integer> getCellInfo() {

		return deviceInfo.getCellInfo();
	}

	/**
	 * 设置最近当前坐标。
	 * 
	 * @param location
	 */
	protected static void setLastLocation(Location location) {

		lastLocation = location;
	}

	protected static DeviceInfo getDeviceInfo() {

		return deviceInfo;
	}

	/**
	 * 获取最近一次坐标信息。
	 */
	protected static Location getLastLocation() {

		// Each read starts a fresh location request but returns at once. The value is the last
		// known fix that requestLocation has just stored, or the earlier value if there is no
		// network provider; newer fixes arrive later through the listener.
		deviceInfo.requestLocation();

		return lastLocation;
	}

	protected static RequestWorker getRequestWorker() {

		// RequestExecutor calls this in its constructor, and JuheData builds its executor when
		// that class is initialized.
		if (requestWorker == null) {

			requestWorker = new RequestWorker();
		}

		return requestWorker;
	}

	/**
	 * 是否有可用网络。
	 */
	protected static boolean isNetworkConnected() throws JuheException {

		if (appContext == null) {

			throw new JuheException();
		}

		boolean result = false;
		ConnectivityManager cm = (ConnectivityManager) appContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The mobile network is checked first, then Wi-Fi; any other network type counts as not
		// connected.
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
			result = true;
		} else {
			info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
				result = true;
			}
		}
		return result;
	}
}
