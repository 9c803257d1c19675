/*
 * Sends one HTTP request with Apache HttpClient and returns the response body as a string, or null
 * on a non-200 status or any exception. Each call builds a new DefaultHttpClient and shuts its
 * connection manager down in finally, whatever the outcome. sendGet is the only public entry and
 * always uses GET.
 */
package com.normetor.sdk.android.net;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * The class encapsulates the entire data request.
 * 
 */
public final class HttpClient {

	/**
	 * Send the HTTP GET request.
	 * 
	 * @param url
	 * @return The response data
	 */
	public static String sendGet(String url, String params) {
		return send(url, params, HttpMethod.get);
	}

	private static String send(String url, String params, HttpMethod type) {

		String responeData = null;
		DefaultHttpClient client = null;
		try {

			HttpUriRequest httpRequest = null;
			switch (type) {
			case get:
				// The params are appended to the url as they are, so callers pass a url ending in
				// "?" and an already encoded query.
				httpRequest = new HttpGet(url + params);
				break;
			case post:
				// For POST the params go in the body as UTF-8 text instead of in the url.
				httpRequest = new HttpPost(url);
				((HttpPost) httpRequest).setEntity(new StringEntity(params,
						"utf-8"));
				break;
			default:
				break;
			}

			// Connection and read timeouts are both 10000 ms; a timeout is caught below and gives
			// null.
			httpRequest.getParams().setParameter(
					HttpConnectionParams.CONNECTION_TIMEOUT, 10000);
			httpRequest.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, 10000);
			client = new DefaultHttpClient();
			HttpResponse httpResponse = client.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				responeData = EntityUtils.toString(httpResponse.getEntity());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// 释放这次请求的连接
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		}

		return responeData;
	}

	public static enum HttpMethod {
		get, post
	};
}
