package com.Zaltero.bookmarket;

/**
 * Standard-alphabet Base64 used for the certificate data (RegisterCA), the cert info handed to
 * the store page (QuatetixWebView) and uploaded pictures (BookMarketShareActivity).
 */
public class Base64 {

	/**
	 * Encodes to one line without line breaks. A null input gives null.
	 */
	public static String encode(byte[] data) {
		if (data == null) {
			return null;
		}
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	/**
	 * Decodes standard Base64; line breaks and other whitespace in the input are skipped. A null
	 * input gives null; malformed input throws IllegalArgumentException.
	 */
	public static byte[] decode(String str) {
		if (str == null) {
			return null;
		}
		return android.util.Base64.decode(str, android.util.Base64.DEFAULT);
	}
}
