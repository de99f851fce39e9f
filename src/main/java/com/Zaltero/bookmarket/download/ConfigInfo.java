package com.Zaltero.bookmarket.download;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Parallel download configuration parameter acquisition class
 */
public class ConfigInfo {

	/**
	 * Acquisition of the Configuration Information - configure the multi thread
	 * (download threads)
	 */
	public static int getFlagCount(Context mContent){
		// With a null context the defaults are returned without reading preferences.
		int flagCount = 1;
		if(mContent != null){
			// Both settings share the "xhrd_sharepre" preferences file.
			SharedPreferences mPreference = mContent.getSharedPreferences("xhrd_sharepre", Context .MODE_PRIVATE);
			flagCount = mPreference.getInt("download_threadnum", 1);		// by default one download thread
		}
		return flagCount;
	}
	
	/**
	 * Returns whether downloads are restricted to WIFI networks (false by default).
	 */
	public static boolean getFlagWifi(Context mContent){
		boolean flag = false;
		if(mContent != null){
			SharedPreferences mPreference = mContent.getSharedPreferences("xhrd_sharepre", Context.MODE_PRIVATE);
			flag = mPreference.getBoolean("onlywifi_download", false);
		}
		return flag;
	}
	
}
