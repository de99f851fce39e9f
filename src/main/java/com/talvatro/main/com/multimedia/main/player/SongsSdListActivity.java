package com.talvatro.main.com.multimedia.main.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SongsSdListActivity extends Activity {
	/** Songs found on the SD card, one map per song (key "Name", ...); filled through Tools.addSong. */
	public static List<HashMap<String, String>> sdlist = new ArrayList<HashMap<String, String>>();

}
