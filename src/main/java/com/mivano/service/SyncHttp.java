package com.mivano.service;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP GET against the app's backend.
 */
public class SyncHttp {
	/**
	 * Milliseconds, applied to connect and read separately, so one call can block about 20 s or
	 * more.
	 */
	private static final int TIMEOUT = 10000;

	/**
	 * Requests url with params ("a=1&b=2") as its query, its other characters UTF-8 encoded where a
	 * query can't hold them; a value with & or = in it comes encoded (Uri.encode). Returns the
	 * reply body, or "-1" when the request fails or the answer is not 200.
	 */
	public String httpGet(String url, String params) {
		HttpURLConnection conn = null;
		try {
			// Blocks the calling thread.
			conn = (HttpURLConnection) new URL(url + query(params)).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				// Callers only compare against "-1", so a reply body that is exactly -1 reads the
				// same as a failure.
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

	private static String query(String params) {
		if (params == null || params.length() == 0) {
			return "";
		}
		// & = and % stay as they are, so pairs keep their separators and already-encoded values
		// are not encoded twice; "a b" becomes "a%20b".
		return "?" + Uri.encode(params, "&=%");
	}
}
