/*
 * Holds one request parameter; ordering compares names first and then values, so parameters
 * sharing a name sort by value.
 */
package com.Zaltero.bookmarket.tecent;

/**
 * 请求参数名-值对, 按名称(再按值)排序用于OAuth签名
 */
public class Parameter implements Comparable<Parameter> {
	String name;
	String value;

	public Parameter(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	@Override
	public int compareTo(Parameter other) {
		int result = name.compareTo(other.name);
		if (result == 0) {
			// A null value compares like an empty string, so (a, null) and (a, "") are equal and
			// neither throws.
			String v1 = value == null ? "" : value;
			String v2 = other.value == null ? "" : other.value;
			result = v1.compareTo(v2);
		}
		return result;
	}
}
