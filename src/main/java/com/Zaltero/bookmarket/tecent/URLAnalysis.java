/*
 * Splits a URL's query into name-value pairs that can be looked up by name.
 */
package com.Zaltero.bookmarket.tecent;

import java.util.HashMap;

/**
 * 文本转换成变量-值对
 * 
 */
public class URLAnalysis {

	private HashMap<String, String> paramMap = new HashMap<String, String>();

	/**
	 * Text after the first '?' (the whole string if there is none) is split on '&', then on '=';
	 * pairs that lack a value are dropped, and nothing is decoded.
	 */
	public URLAnalysis(String instr) {
		paramMap.clear();
		if (!"".equals(instr)) {
			int len = instr.indexOf('?');
			String paraStr = instr.substring(len + 1);
			String[] paraArr = paraStr.split("&");
			for (String s : paraArr) {
				String[] temparr = s.split("=");
				if (temparr.length > 1)
					paramMap.put(temparr[0], temparr[1]);
			}
		}
	}

	public String getParam(String name) {
		return paramMap.get(name);
	}
}
