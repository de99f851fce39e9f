/*
 * Static fields hold app-wide settings and playback state: title height, current playlist,
 * progress, flags, speed, file path and a change counter.
 */
package com.talvatro.main;

import java.util.HashMap;
import java.util.List;

public class Const {
	
	public static final int TITLE_HEIGHT = 24;
	
	public static List<HashMap<String, String>> playlist ;
	
	public static String progress;
	
	public static boolean isCode=true;
	
	public static Boolean isPotrait =true;

	public static int speed =10;

	public static String filePath = "";
	
	public static int listchange = 0;
	
	public static int setPlayList(List<HashMap<String, String>> arraylist){
		playlist = arraylist;
		// A null list makes this call throw NullPointerException.
		return playlist.size();
	}
	public static void changelistchange(){
		 listchange++;
	}
	
}
