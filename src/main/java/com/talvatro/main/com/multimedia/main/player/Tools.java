package com.talvatro.main.com.multimedia.main.player;

import java.util.HashMap;

public class Tools {

	public SongsSdListActivity songsSdListActivity;

	public Tools() {

	}

	/**
	 * Appends the song to the shared static SongsSdListActivity.sdlist only when no entry has the
	 * same "Name" value. Returns true if it was added and false for a duplicate.
	 */
	public boolean addSong(HashMap<String, String> song) {
		boolean flag = false;
		HashMap<String, String> sdlistSong;
		String newname = song.get("Name");
		String sname;
		int flg = 0;
		for (int i = 0; i < SongsSdListActivity.sdlist.size(); i++) {
			sdlistSong = SongsSdListActivity.sdlist.get(i);
			sname = sdlistSong.get("Name");
			if (newname.equals(sname)) {
				flg = 1;
				break;
			}

		}

		if (flg == 0) {
			SongsSdListActivity.sdlist.add(song);

			flag = true;
		}


		return flag;

	}
}
