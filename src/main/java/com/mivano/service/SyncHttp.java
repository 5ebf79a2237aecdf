package com.mivano.service;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Blocking HTTP GET against the app's backend.
 */
public class SyncHttp {
	private static final int TIMEOUT = 10000;

	/**
	 * Requests url with params ("a=1&b=2") as its query, each value UTF-8 encoded. Returns the
	 * reply body, or "-1" when the request fails or the answer is not 200.
	 */
	public String httpGet(String url, String params) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url + query(params)).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "-1";
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			return "-1";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String query(String params) throws Exception {
		if (params == null || params.length() == 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (String pair : params.split("&")) {
			int eq = pair.indexOf('=');
			sb.append(sb.length() == 0 ? '?' : '&');
			if (eq < 0) {
				sb.append(URLEncoder.encode(pair, "UTF-8"));
			} else {
				sb.append(URLEncoder.encode(pair.substring(0, eq), "UTF-8")).append('=')
						.append(URLEncoder.encode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return sb.toString();
	}
}
