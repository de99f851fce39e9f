package com.quatetix.DRMAgent;

import android.util.Log;

import java.io.UnsupportedEncodingException;

/**
 * Helpers shared by the DRM agent: big-endian reads from the content object header and logging.
 * 
 * Every read throws ArrayIndexOutOfBoundsException when it runs past the end of the array, which
 * COInfo.parse reports as a truncated header.
 */
public class DRMUtil {
	private static final String LOGTAG = "DRMAgent";
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private static void checkRange(byte[] data, int nOffset, int nLength){
		if(nOffset < 0 || nLength < 0 || nOffset > data.length - nLength){
			throw new ArrayIndexOutOfBoundsException("offset " + nOffset + " length " + nLength
					+ " outside " + data.length);
		}
	}

	public static int readInt32FromByteArray(byte[] data, int nOffset){
		checkRange(data, nOffset, 4);
		return ((data[nOffset] & 0xff) << 24)
				| ((data[nOffset + 1] & 0xff) << 16)
				| ((data[nOffset + 2] & 0xff) << 8)
				| (data[nOffset + 3] & 0xff);
	}

	public static long readLongFromByteArray(byte[] data, int nOffset){
		checkRange(data, nOffset, 8);
		long nValue = 0;
		for(int i = 0; i < 8; i++){
			nValue = (nValue << 8) | (data[nOffset + i] & 0xff);
		}
		return nValue;
	}

	/**
	 * Signed 16-bit value; callers treat a negative length as a format error.
	 */
	public static short readShortFromByteArray(byte[] data, int nOffset){
		checkRange(data, nOffset, 2);
		return (short)(((data[nOffset] & 0xff) << 8) | (data[nOffset + 1] & 0xff));
	}

	/**
	 * Signed 8-bit value; callers treat a negative length as a format error.
	 */
	public static byte readByteFromByteArray(byte[] data, int nOffset){
		checkRange(data, nOffset, 1);
		return data[nOffset];
	}

	/**
	 * nLength bytes from nOffset decoded as UTF-8.
	 */
	public static String readStringFromByteArray(byte[] data, int nOffset, int nLength){
		checkRange(data, nOffset, nLength);
		try {
			return new String(data, nOffset, nLength, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return new String(data, nOffset, nLength);
		}
	}

	/**
	 * Lower-case hex, two digits per byte; null for null.
	 */
	public static String toHexString(byte[] data){
		if(data == null){
			return null;
		}
		StringBuilder sb = new StringBuilder(data.length * 2);
		for(int i = 0; i < data.length; i++){
			sb.append(HEX[(data[i] >> 4) & 0x0f]);
			sb.append(HEX[data[i] & 0x0f]);
		}
		return sb.toString();
	}

	public static void log(String sMsg){
		Log.d(LOGTAG, sMsg);
	}
}
