/*
 * Performs a blocking HTTP GET with an optional query appended to the URL and returns the body as
 * one UTF-8 string. Any status other than 200 is thrown as an IOException. Once the connection is
 * opened it is disconnected on both success and failure.
 */
package com.Zaltero.bookmarket.tecent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 同步HTTP请求
 */
public class SyncHttp {
	private static final int TIMEOUT = 20000;

	/**
	 * GET url?query, 返回响应内容
	 */
	public String httpGet(String url, String query) throws IOException {
		String fullUrl = url;
		if (!TextUtil.isEmpty(query)) {
			fullUrl = url + (url.indexOf('?') < 0 ? "?" : "&") + query;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(fullUrl)
				.openConnection();
		BufferedReader in = null;
		try {
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP status " + code + " for " + url);
			}
			in = new BufferedReader(new InputStreamReader(
					conn.getInputStream(), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = in.readLine()) != null) {
				// readLine drops line breaks, so a multi-line body comes back joined without them.
				sb.append(line);
			}
			return sb.toString();
		} finally {
			if (in != null) {
				in.close();
			}
			conn.disconnect();
		}
	}
}
