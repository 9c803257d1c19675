/*
 * Stand-in for the app server and the SMS code server, which can't be had here. Users live in
 * memory. Runs alone (java stubs/server/com/tallevo/stubs/AppServer.java [port] [newest version])
 * or in-process for the tests and the start.
 */
package com.tallevo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppServer {

	/** phone number -> password */
	public final Map<String, String> users = new ConcurrentHashMap<>();

	public final List<String> feedbacks = new CopyOnWriteArrayList<>();

	/** What /wifi/version answers. */
	public volatile String newestVersion;

	private final HttpServer server;

	private final SecureRandom random = new SecureRandom();

	public AppServer(int port, String newestVersion) throws IOException {
		this.newestVersion = newestVersion;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/wifi/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = readForm(exchange.getRequestBody());
		String user = form.get("user.username");
		String password = form.get("user.password");
		String answer;
		switch (exchange.getRequestURI().getPath()) {
		case "/wifi/login":
			answer = flag("success", password != null && password.equals(users.get(user)));
			break;
		case "/wifi/register":
			answer = flag("success", user != null && password != null && users.putIfAbsent(user, password) == null);
			break;
		case "/wifi/updatepassword":
			answer = flag("success", user != null && password != null && users.replace(user, password) != null);
			break;
		case "/wifi/messagetest":
			String code = String.valueOf(100000 + random.nextInt(900000));
			System.out.println("SMS to " + user + ": 您的验证码是" + code);
			answer = "{\"random\":\"" + code + "\"}";
			break;
		case "/wifi/feedback.action":
			String content = form.get("feedbacks.content");
			if (content != null && !content.trim().isEmpty()) {
				feedbacks.add(content);
			}
			answer = flag("result", content != null && !content.trim().isEmpty());
			break;
		case "/wifi/version":
			answer = "{\"version\":\"" + newestVersion + "\",\"url\":\"http://"
					+ exchange.getLocalAddress().getHostString() + ":" + exchange.getLocalAddress().getPort()
					+ "/download/tallevo-" + newestVersion + ".apk\"}";
			break;
		default:
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String flag(String name, boolean ok) {
		return "{\"" + name + "\":\"" + (ok ? 1 : 0) + "\"}";
	}

	private static Map<String, String> readForm(InputStream in) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int split = pair.indexOf('=');
			if (split > 0) {
				form.put(URLDecoder.decode(pair.substring(0, split), "UTF-8"),
						URLDecoder.decode(pair.substring(split + 1), "UTF-8"));
			}
		}
		return form;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7777;
		new AppServer(port, args.length > 1 ? args[1] : "1.0");
		System.out.println("app server on 127.0.0.1:" + port);
	}
}
