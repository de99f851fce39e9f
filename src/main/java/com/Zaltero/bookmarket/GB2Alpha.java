package com.Zaltero.bookmarket;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * Pinyin initials of Chinese text, used by the shelf search: a query typed in Latin letters is
 * matched against the initials of each book name.
 * A character is encoded in GB2312 and its region-position code is looked up in the table of
 * first-level characters (ordered by pinyin). Characters outside that range (Latin letters,
 * digits, second-level characters, ...) are kept as they are.
 */
public class GB2Alpha {

	// Region-position code (region * 100 + position) where each initial starts; the last entry
	// is the end of the first-level characters.
	private static final int[] REGION_BOUNDS = { 1601, 1637, 1833, 2078, 2274, 2302, 2433,
			2594, 2787, 3106, 3212, 3472, 3635, 3722, 3730, 3858, 4027, 4086, 4390, 4558, 4684,
			4925, 5249, 5590 };
	// No first-level character starts with i, u or v.
	private static final char[] INITIALS = { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'j', 'k',
			'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'w', 'x', 'y', 'z' };

	public GB2Alpha() {
	}

	/**
	 * Replaces every first-level Chinese character by its lower-case pinyin initial, e.g.
	 * "Java编程" gives "Javabc". A null input gives "".
	 */
	public String String2Alpha(String str) {
		if (str == null) {
			return "";
		}
		StringBuilder result = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			result.append(Char2Alpha(str.charAt(i)));
		}
		return result.toString();
	}

	/**
	 * Normalises a string before comparing: lower case, whitespace removed. Applied to both the
	 * query and the book name. A null input gives "".
	 */
	public String mDoString(String str) {
		if (str == null) {
			return "";
		}
		return str.replaceAll("\\s+", "").toLowerCase(Locale.ENGLISH);
	}

	private char Char2Alpha(char ch) {
		if (ch < 0x80) {
			return ch;
		}
		byte[] bytes;
		try {
			bytes = String.valueOf(ch).getBytes("GB2312");
		} catch (UnsupportedEncodingException e) {
			return ch;
		}
		if (bytes.length != 2) {
			return ch;
		}
		int region = (bytes[0] & 0xff) - 0xa0;
		int position = (bytes[1] & 0xff) - 0xa0;
		int code = region * 100 + position;
		if (code < REGION_BOUNDS[0] || code >= REGION_BOUNDS[REGION_BOUNDS.length - 1]) {
			return ch;
		}
		for (int i = 0; i < INITIALS.length; i++) {
			if (code >= REGION_BOUNDS[i] && code < REGION_BOUNDS[i + 1]) {
				return INITIALS[i];
			}
		}
		return ch;
	}
}
