// Stands in for the Sina Weibo SDK class Weibo (SDK not available): a plain HTTP request, no OAuth signing.
package com.Zaltero.bookmarket.weibo;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends params in the URL, or as a POST form body, and returns the response body with its line
 * breaks dropped; context and token are ignored, though the SDK uses the token.
 */
public class Weibo {
	private static Weibo sInstance;
	private Token mAccessToken;

	public static synchronized Weibo getInstance() {
		if (sInstance == null) {
			sInstance = new Weibo();
		}
		return sInstance;
	}

	/**
	 * Always null in this stub, since nothing here sets it.
	 */
	public Token getAccessToken() {
		return mAccessToken;
	}

	public String request(Context context, String url, WeiboParameters params,
			String httpMethod, Token token) throws WeiboException {
		String query = params == null ? "" : params.encodeUrl();
		boolean isPost = "POST".equalsIgnoreCase(httpMethod);
		HttpURLConnection conn = null;
		try {
			String fullUrl = (isPost || query.length() == 0) ? url
					: url + (url.indexOf('?') < 0 ? "?" : "&") + query;
			conn = (HttpURLConnection) new URL(fullUrl).openConnection();
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			if (isPost) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(query.getBytes("UTF-8"));
				out.close();
			}
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new WeiboException("HTTP status " + code);
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(
					conn.getInputStream(), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = in.readLine()) != null) {
				sb.append(line);
			}
			in.close();
			return sb.toString();
		} catch (IOException e) {
			throw new WeiboException(e.getMessage(), e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
