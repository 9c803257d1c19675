/*
 * Shows toasts through the application context, reads the installed version name, and asks the app
 * server for the latest version. checkVersion compares the server's version with getVerName part
 * by part in isNewer. Only when the server's version is higher does it offer a dialog that opens
 * the download address with ACTION_VIEW.
 */
package com.tallevo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONObject;

public class AppManager {

	public static void showToastMessage(String message) {
		Toast.makeText(ApplicationData.context, message, Toast.LENGTH_SHORT).show();
	}

	/** 清单中的版本名 */
	public static String getVerName() {
		try {
			return ApplicationData.context.getPackageManager().getPackageInfo(
					ApplicationData.context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// An empty name compares as 0 in isNewer, so any server version with a positive part
			// is newer.
			return "";
		}
	}

	/** 向服务器查询最新版本，有新版本时提示下载 */
	public static void checkVersion(final Activity activity, AQuery aq) {
		String url = "http://" + ApplicationData.APP_SERVER + "/wifi/version";
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// Nothing is shown for a failed request or for an activity that is closing.
				if (json == null || activity.isFinishing()) {
					return;
				}
				String version = json.optString("version");
				final String address = json.optString("url");
				if (isNewer(version, getVerName())) {
					new AlertDialog.Builder(activity).setTitle("版本更新")
							.setMessage("发现新版本v" + version + "\n下载地址：" + address)
							.setPositiveButton("下载", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address)));
								}
							}).setNegativeButton("以后再说", null).show();
				}
			}
		});
	}

	private static boolean isNewer(String version, String current) {
		String[] a = version.split("\\.");
		String[] b = current.split("\\.");
		// Missing or non-numeric parts count as 0: "1.2.1" against "1.2" compares 1 with 0 at the
		// third part and is newer, while "1.2.0" equals "1.2" and is not.
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? parse(a[i]) : 0;
			int y = i < b.length ? parse(b[i]) : 0;
			if (x != y) {
				return x > y;
			}
		}
		return false;
	}

	private static int parse(String part) {
		try {
			return Integer.parseInt(part.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
