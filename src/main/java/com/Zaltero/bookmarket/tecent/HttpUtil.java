/*
 * Splits Tencent weibo query strings into Parameter lists and URL-decodes single values.
 */
package com.Zaltero.bookmarket.tecent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 腾讯微博请求参数的拆分与解码
 */
public class HttpUtil {

	/**
	 * 将 k1=v1&k2=v2 拆分为参数列表, 值保持原样(未解码)
	 */
	public static List<Parameter> getQueryParameters(String query) {
		List<Parameter> list = new ArrayList<Parameter>();
		if (TextUtil.isEmpty(query)) {
			return list;
		}
		// Everything up to the first '?' is dropped, so both a full URL and a bare query work.
		int start = query.indexOf('?');
		if (start >= 0) {
			query = query.substring(start + 1);
		}
		String[] pairs = query.split("&");
		for (String pair : pairs) {
			if (pair.length() == 0) {
				continue;
			}
			// Split at the first '=', so "a=b=c" gives name "a" with value "b=c", and "a" alone
			// gives value "".
			int index = pair.indexOf('=');
			if (index < 0) {
				list.add(new Parameter(pair, ""));
			} else {
				list.add(new Parameter(pair.substring(0, index), pair
						.substring(index + 1)));
			}
		}
		return list;
	}

	/**
	 * URL解码(UTF-8)
	 */
	public static String formParamDecode(String value) {
		if (value == null) {
			return "";
		}
		try {
			// This also turns '+' into a space; a malformed escape such as "%zz" returns the value
			// undecoded.
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return value;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return value;
		}
	}
}
