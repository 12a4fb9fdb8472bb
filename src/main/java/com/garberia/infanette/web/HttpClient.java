/*
 * Sends one POST per call to the base address plus a method name and returns the body text.
 * request builds a UTF-8 form body, connects with fixed timeouts and turns any status other than
 * 200 into an IOException. post wraps it, logs the failure through LogUtil and returns null
 * instead. The base is read from a system property on every call, so a change takes effect with
 * the next request.
 */
package com.garberia.infanette.web;

import com.garberia.infanette.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Calls one method of the app's server: POST <base><method> with the params as form fields
 * (UTF-8), and returns the reply body (a JSON object text). The base address is the system
 * property "infanette.server", default http://127.0.0.1:8080/.
 */
public class HttpClient {

	private static final String TAG = "HttpClient";

	public static String getBaseUrl() {
		String base = System.getProperty("infanette.server", "http://127.0.0.1:8080/");
		// A slash is appended if missing, so the method name always follows a separator.
		return base.endsWith("/") ? base : base + "/";
	}

	/** Quiet form: null on any failure. */
	public static String post(String method, Map<String, ?> params) {
		try {
			return request(method, params);
		} catch (Exception e) {
			LogUtil.warn(TAG, method + " failed: " + e);
			return null;
		}
	}

	/** Throwing form. */
	public static String request(String method, Map<String, ?> params) throws IOException {
		StringBuilder body = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, ?> e : params.entrySet()) {
				// Null values drop the whole field instead of being sent as "null". Other values
				// go through String.valueOf, so numbers are sent as text.
				if (e.getValue() == null) {
					continue;
				}
				// Separators go only between fields: {a=1, b="x y"} becomes a=1&b=x+y.
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
			}
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(getBaseUrl() + method).openConnection();
		try {
			// 10 s to connect and 20 s to read; a timeout arrives as an IOException.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			byte[] data = body.toString().getBytes("UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.close();
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " for " + method);
			}
			InputStream in = conn.getInputStream();
			return new String(StreamUtil.readStream(in), "UTF-8");
		} finally {
			// Runs after success and failure alike, once the body has been read in full.
			conn.disconnect();
		}
	}
}
