package com.tallevo.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.widget.TextView;

import com.normetor.sdk.android.execute.SessionInitializer;
import com.tallevo.android.R;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

/**
 * The application: keeps the context, starts the data SDK and holds the server settings.
 */
public class ApplicationData extends Application {

	/**
	 * Set in onCreate; static helpers that use it work only after the application has been
	 * created. The server settings are read once, when the class loads, so setting the properties
	 * later changes nothing.
	 */
	public static Context context;

	/** SettingsActivity raises it while it talks to the box; TCPService then sends no heartbeat. */
	public static boolean isReconnection = false;

	/** The app server (host:port), the setting tallevo.appServer. */
	public static final String APP_SERVER = System.getProperty("tallevo.appServer", "203.0.113.14:7777");

	/** The SMS code server (host:port), the setting tallevo.codeServer. */
	public static final String CODE_SERVER = System.getProperty("tallevo.codeServer", "203.0.113.10:7777");

	/** The single box's address, the setting tallevo.singleBox. */
	public static final String SINGLE_BOX = System.getProperty("tallevo.singleBox", "192.168.100.100");

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		// Runs before any activity starts, so the data session exists before the first data
		// request.
		new SessionInitializer(this).initSession();
	}

	/** 配置分享平台 */
	public static void configPlatforms(Activity activity, UMSocialService mController) {
		mController.getConfig().setSsoHandler(new UMSsoHandler(activity));
	}

	/** 分享当前城市的天气 */
	public static void UMShare(Activity activity, UMSocialService mController) {
		// Shares whatever the city and weather labels show at the moment, i.e. what showWeather
		// last displayed.
		TextView city = (TextView) activity.findViewById(R.id.tv_city);
		TextView weather = (TextView) activity.findViewById(R.id.tv_weather1);
		mController.setShareContent(activity.getString(R.string.app_name) + "：" + city.getText()
				+ " " + weather.getText());
		mController.openShare(activity, false);
	}
}
