/*
 * Stand-in for the data service behind the data SDK, which can't be had here. It reverses
 * LibJuheSDK.Encrypt (URL-safe Base64 after "p="), registers devices on /initapi and answers
 * /api with the weather of a city or of the city nearest a position, from a small table.
 * Runs alone (java stubs/server/com/tallevo/stubs/DataService.java [port]) or in-process.
 */
package com.tallevo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataService {

	/** city, latitude, longitude, temperature, weather, wind, humidity */
	private static final String[][] CITIES = {
			{ "北京", "39.90", "116.41", "-2℃~8℃", "晴", "北风3级", "25%" },
			{ "上海", "31.23", "121.47", "6℃~12℃", "多云", "东风2级", "68%" },
			{ "广州", "23.13", "113.26", "15℃~23℃", "阴", "微风", "75%" },
			{ "深圳", "22.54", "114.06", "17℃~24℃", "晴", "东南风2级", "70%" },
			{ "天津", "39.34", "117.36", "-3℃~7℃", "晴", "西北风4级", "30%" },
			{ "重庆", "29.56", "106.55", "8℃~13℃", "小雨", "微风", "85%" },
			{ "杭州", "30.27", "120.16", "5℃~13℃", "小雨", "北风2级", "80%" },
			{ "南京", "32.06", "118.80", "3℃~11℃", "多云", "东北风2级", "60%" },
			{ "武汉", "30.59", "114.31", "4℃~12℃", "阴", "北风3级", "65%" },
			{ "成都", "30.57", "104.07", "7℃~12℃", "阴", "微风", "82%" },
			{ "西安", "34.34", "108.94", "0℃~9℃", "霾", "微风", "45%" },
			{ "沈阳", "41.81", "123.43", "-10℃~-1℃", "小雪", "北风4级", "40%" } };

	/** The devices registered through /initapi, by imei. */
	public final List<String> devices = new CopyOnWriteArrayList<>();

	/** Every /api request's parameters, in order. */
	public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();

	private final HttpServer server;

	public DataService(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String answer;
		try {
			String plain = new String(Base64.getUrlDecoder().decode(query.substring(query.indexOf("p=") + 2)),
					StandardCharsets.UTF_8);
			if (path.equals("/initapi")) {
				answer = register(split(plain, false));
			} else if (path.equals("/api")) {
				Map<String, String> request = split(plain, true);
				requests.add(request);
				answer = api(request);
			} else {
				answer = error(10002, "接口不存在");
			}
		} catch (RuntimeException e) {
			answer = error(10001, "请求参数错误");
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String register(Map<String, String> params) {
		for (String key : new String[] { "imei", "openid", "type" }) {
			if (params.get(key) == null || params.get(key).isEmpty() || params.get(key).equals("null")) {
				return "0";
			}
		}
		devices.add(params.get("imei"));
		return "1";
	}

	private String api(Map<String, String> request) {
		Map<String, String> params = split(request.getOrDefault("params", ""), false);
		String call = request.get("did") + " " + request.get("uri") + " " + request.get("method");
		if (call.equals("73 weather/index get")) {
			for (String[] city : CITIES) {
				if (city[0].equals(params.get("cityname"))) {
					return weather(city);
				}
			}
			return error(207301, "查询不到该城市");
		}
		if (call.equals("74 weather/geo get")) {
			double lat = Double.parseDouble(params.get("lat"));
			double lon = Double.parseDouble(params.get("lon"));
			String[] nearest = null;
			double best = Double.MAX_VALUE;
			for (String[] city : CITIES) {
				double d = Math.pow(lat - Double.parseDouble(city[1]), 2) + Math.pow(lon - Double.parseDouble(city[2]), 2);
				if (d < best) {
					best = d;
					nearest = city;
				}
			}
			return weather(nearest);
		}
		return error(10002, "接口不存在");
	}

	private static String weather(String[] city) {
		return "{\"error_code\":0,\"reason\":\"查询成功\",\"result\":{\"city\":\"" + city[0] + "\",\"temperature\":\""
				+ city[3] + "\",\"weather\":\"" + city[4] + "\",\"wind\":\"" + city[5] + "\",\"humidity\":\""
				+ city[6] + "\"}}";
	}

	private static String error(int code, String reason) {
		return "{\"error_code\":" + code + ",\"reason\":\"" + reason + "\"}";
	}

	/** "k=v&k=v" to a map; the outer request's values are URL-encoded, the inner ones are not. */
	private static Map<String, String> split(String text, boolean encoded) {
		Map<String, String> map = new HashMap<>();
		for (String pair : text.split("&")) {
			int split = pair.indexOf('=');
			if (split > 0) {
				String value = pair.substring(split + 1);
				map.put(pair.substring(0, split), encoded ? URLDecoder.decode(value, StandardCharsets.UTF_8) : value);
			}
		}
		return map;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7780;
		new DataService(port);
		System.out.println("data service on 127.0.0.1:" + port);
	}
}
