/*
 * Signs Tencent weibo OAuth 1.0 requests with HMAC-SHA1. getPostParams collects the oauth_
 * parameters with their values already percent-encoded and passes them to generateSignature. That
 * builds the base string from the method, the URL without query or fragment, and the sorted
 * parameters. getPostParams then appends the encoded signature to the same parameters as a query
 * string.
 */
package com.Zaltero.bookmarket.tecent;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 腾讯微博 OAuth 1.0 (HMAC-SHA1) 签名
 */
public class OAuth {
	private static final String CONSUMER_KEY = TencentWeiBoUtil.CONSUMER_KEY;
	private static final String CONSUMER_SECRET = TencentWeiBoUtil.CONSUMER_SECRET;
	private static final String SIGNATURE_METHOD = "HMAC-SHA1";
	private static final String VERSION = "1.0";
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * 构建带签名的请求参数串 (k=v&...&oauth_signature=...), 值均已编码
	 * 
	 * @param url 不带参数的请求地址
	 * @param httpMethod GET / POST
	 * @param callbackUrl oauth_callback, null则不带
	 * @param tokenSecret 令牌密钥, 可为null
	 * @param token oauth_token, 可为null
	 * @param verifier oauth_verifier, 可为null
	 * @param isJsonFormat 是否要求返回json (format=json)
	 */
	public static String getPostParams(String url, String httpMethod,
			String callbackUrl, String tokenSecret, String token,
			String verifier, boolean isJsonFormat) {
		List<Parameter> list = new ArrayList<Parameter>();
		list.add(new Parameter("oauth_consumer_key", encode(CONSUMER_KEY)));
		list.add(new Parameter("oauth_signature_method", SIGNATURE_METHOD));
		list.add(new Parameter("oauth_timestamp", generateTimeStamp()));
		list.add(new Parameter("oauth_nonce", generateNonce()));
		list.add(new Parameter("oauth_version", VERSION));
		// Checked against null only, so an empty callback is still sent as an empty value, unlike
		// token and verifier below.
		if (callbackUrl != null) {
			list.add(new Parameter("oauth_callback", encode(callbackUrl)));
		}
		if (!TextUtil.isEmpty(token)) {
			list.add(new Parameter("oauth_token", encode(token)));
		}
		if (!TextUtil.isEmpty(verifier)) {
			list.add(new Parameter("oauth_verifier", encode(verifier)));
		}
		if (isJsonFormat) {
			list.add(new Parameter("format", "json"));
		}
		// The list is signed before oauth_signature is added, since the signature cannot cover
		// itself.
		String signature = generateSignature(httpMethod, url, list,
				CONSUMER_SECRET, tokenSecret);

		StringBuilder sb = new StringBuilder();
		// Written in insertion order; only the signature base string is sorted.
		for (Parameter parameter : list) {
			sb.append(parameter.getName()).append("=")
					.append(parameter.getValue()).append("&");
		}
		sb.append("oauth_signature=").append(encode(signature));
		return sb.toString();
	}

	/**
	 * 秒级时间戳
	 */
	public static String generateTimeStamp() {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	/**
	 * 随机数
	 */
	public static String generateNonce() {
		// Always nine digits: nextInt gives 0 to 899999999, so the result runs from 100000000 to
		// 999999999.
		return String.valueOf(RANDOM.nextInt(900000000) + 100000000);
	}

	/**
	 * RFC 3986 百分号编码(UTF-8), null 返回空串
	 */
	public static String encode(String value) {
		if (value == null) {
			return "";
		}
		try {
			// URLEncoder does form encoding, and the replacements turn it into RFC 3986 encoding:
			// "a b*~" becomes "a+b*%7E" and then "a%20b%2A~".
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20")
					.replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * HMAC-SHA1 签名 (Base64)
	 * 
	 * @param parameters 参数值须已用 encode() 编码
	 */
	public static String generateSignature(String httpMethod, String url,
			List<Parameter> parameters, String consumerSecret,
			String tokenSecret) {
		// The parameter values are encoded once more here, so a "%20" in a value appears as
		// "%2520" in the base string, as OAuth 1.0 expects; "post" is upper-cased to "POST".
		String baseString = httpMethod.toUpperCase() + "&"
				+ encode(normalizeUrl(url)) + "&"
				+ encode(normalizeParameters(parameters));
		// A null token secret encodes to "", which leaves the key as the encoded consumer secret
		// followed by "&".
		String key = encode(consumerSecret) + "&" + encode(tokenSecret);
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
			byte[] digest = mac.doFinal(baseString.getBytes("UTF-8"));
			// The 20-byte SHA-1 digest becomes 28 Base64 characters, and NO_WRAP keeps them free
			// of line breaks.
			return Base64.encodeToString(digest, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String normalizeUrl(String url) {
		int index = url.indexOf('?');
		if (index >= 0) {
			url = url.substring(0, index);
		}
		index = url.indexOf('#');
		if (index >= 0) {
			url = url.substring(0, index);
		}
		return url;
	}

	private static String normalizeParameters(List<Parameter> parameters) {
		// Sorted on a copy so the caller's list keeps its order; the sort order comes from
		// Parameter's compareTo.
		List<Parameter> sorted = new ArrayList<Parameter>(parameters);
		Collections.sort(sorted);
		StringBuilder sb = new StringBuilder();
		for (Parameter parameter : sorted) {
			if (sb.length() > 0) {
				sb.append("&");
			}
			sb.append(parameter.getName()).append("=")
					.append(parameter.getValue() == null ? "" : parameter.getValue());
		}
		return sb.toString();
	}
}
