/*
 * Text helpers that treat null as empty and turn k1=v1&k2=v2 response text into a map whose values
 * are decoded by HttpUtil.formParamDecode.
 */
package com.Zaltero.bookmarket.tecent;

import java.util.HashMap;
import java.util.Map;

/**
 * 文本工具
 */
public class TextUtil {

	public static boolean isEmpty(String str) {
		return (str == null) || (str.length() == 0);
	}

	/**
	 * 将形如 k1=v1&k2=v2 的返回文本拆分成变量-值对
	 */
	public static Map<String, String> splitResponse(String response) {
		Map<String, String> map = new HashMap<String, String>();
		if (isEmpty(response)) {
			return map;
		}
		String[] pairs = response.trim().split("&");
		for (String pair : pairs) {
			int index = pair.indexOf('=');
			// Pairs with no '=' or an empty key are skipped, and a repeated key keeps its last
			// value.
			if (index > 0) {
				map.put(pair.substring(0, index),
						HttpUtil.formParamDecode(pair.substring(index + 1)));
			}
		}
		return map;
	}
}
