/*
 * Fetches city weather, and the city for given coordinates, through JuheData, turning each
 * callback's arguments into one JSON answer with getAnswer. Weather results are shown on the views
 * through AQuery and cached in preferences as "city" and "weather", which initWeatherData reads
 * back later. City lookups are saved as "gpsCity" and reported to a Handler as a message.
 */
package com.tallevo.model;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.androidquery.AQuery;
import com.normetor.sdk.android.DataCallBack;
import com.normetor.sdk.android.JuheData;
import com.normetor.sdk.android.Parameters;
import com.tallevo.android.R;
import com.tallevo.util.LogUtil;
import com.tallevo.util.PreferenceUtil;
import com.tallevo.util.TextUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 城市天气: 通过数据SDK查询天气和定位所在的城市
 */
public class SetSensorData {

	public static final int WEATHER_DID = 73;

	public static final int CITY_DID = 74;

	/** 显示上次保存的城市和天气 */
	public static void initWeatherData(AQuery aq, PreferenceUtil preferences) {
		String city = preferences.getPreStringValue("city");
		if (!TextUtil.checkIsEmpty(city)) {
			aq.id(R.id.tv_city).text(city);
		}
		try {
			// An empty stored value fails to parse, and the catch treats that as no saved weather.
			showWeather(aq, new JSONObject(preferences.getPreStringValue("weather")));
		} catch (JSONException e) {
			LogUtil.writeLog("没有保存的天气");
		}
	}

	/** 查询城市天气, 显示并保存 */
	public static void getWeatherData(String city, final AQuery aq, final PreferenceUtil preferences) {
		Parameters params = new Parameters();
		params.add("cityname", city);
		JuheData.executeWithAPI(WEATHER_DID, "weather/index", JuheData.GET, params, new DataCallBack() {
			@Override
			public void resultLoaded(int err, String reason, String result) {
				// optJSONObject gives null when getAnswer stripped the result or there never was
				// one, so a failed query leaves the views and the cache untouched.
				JSONObject weather = getAnswer(err, reason, result).optJSONObject("result");
				if (weather != null) {
					showWeather(aq, weather);
					preferences.setPreStringValue("city", weather.optString("city"));
					preferences.setPreStringValue("weather", weather.toString());
				}
			}
		});
	}

	/** 查询坐标所在的城市: pull 2 发309, pull 1 发310, 失败发1234 */
	public static void getJHCity(String lon, String lat, final PreferenceUtil preferences,
			final Handler handler, final int pull) {
		Parameters params = new Parameters();
		params.add("lon", lon);
		params.add("lat", lat);
		JuheData.executeWithAPI(CITY_DID, "weather/geo", JuheData.GET, params, new DataCallBack() {
			@Override
			public void resultLoaded(int err, String reason, String result) {
				JSONObject answer = getAnswer(err, reason, result);
				JSONObject city = answer.optJSONObject("result");
				Message msg = handler.obtainMessage();
				if (city != null) {
					preferences.setPreStringValue("gpsCity", city.optString("city"));
					// pull chooses the message code: 2 gives 309, any other value gives 310.
					msg.what = pull == 2 ? 309 : 310;
					msg.obj = city.optString("city");
				} else {
					msg.what = 1234;
					// The reason is read from the answer, so it is the SDK's reason text on an SDK
					// error, or the server's own reason field otherwise.
					msg.obj = answer.optString("reason");
				}
				handler.sendMessage(msg);
			}
		});
	}

	/** 服务器的应答; 出错时只有error_code和reason, 没有result */
	private static JSONObject getAnswer(int err, String reason, String result) {
		JSONObject answer = new JSONObject();
		try {
			if (err == 0) {
				answer = new JSONObject(result);
			} else {
				answer.put("error_code", err).put("reason", reason);
			}
			// Any answer whose error_code is not 0 loses its result, including one with no
			// error_code, which reads as -1; callers then only need to check for result. If the
			// server text does not parse, the empty object is returned.
			if (answer.optInt("error_code", -1) != 0) {
				answer.remove("result");
				LogUtil.writeLog("天气查询失败:" + answer);
			}
		} catch (JSONException e) {
			LogUtil.writeLog("天气数据有误:" + result);
		}
		return answer;
	}

	private static void showWeather(AQuery aq, JSONObject weather) {
		Context context = aq.getContext();
		aq.id(R.id.tv_city).text(weather.optString("city"));
		aq.id(R.id.tv_weather0).text(context.getString(R.string.weather0, weather.optString("temperature")));
		aq.id(R.id.tv_weather1).text(context.getString(R.string.weather1, weather.optString("weather")));
		aq.id(R.id.tv_weather2).text(context.getString(R.string.weather2, weather.optString("wind")));
		aq.id(R.id.tv_weather3).text(context.getString(R.string.weather3, weather.optString("humidity")));
	}
}
