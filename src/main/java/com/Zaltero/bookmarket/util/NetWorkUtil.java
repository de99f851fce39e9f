/*
 * Reports whether the device has a connected network, and returns false for a null context or a
 * missing connectivity service.
 */
package com.Zaltero.bookmarket.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkUtil {

	/**
	 * True when any network (Wi-Fi, mobile, ...) is connected.
	 */
	public static boolean checkNet(Context context) {
		if (context == null) {
			return false;
		}
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			return false;
		}
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo != null && activeNetInfo.isConnected()) {
			return true;
		}
		// When the active network is absent or not connected, each known network is scanned, and
		// the first connected one gives true.
		NetworkInfo[] allNetInfos = connectivityManager.getAllNetworkInfo();
		if (allNetInfos != null) {
			for (NetworkInfo netInfo : allNetInfos) {
				if (netInfo != null && netInfo.isConnected()) {
					return true;
				}
			}
		}
		return false;
	}
}
