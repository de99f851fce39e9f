package com.talvatro.main.com.multimedia.main.palylist;

/** An entry of a Playlist. */
public class PlaylistItem {

}
