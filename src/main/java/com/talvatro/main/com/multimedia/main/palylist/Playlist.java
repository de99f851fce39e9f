package com.talvatro.main.com.multimedia.main.palylist;

import java.util.Collection;

/** Intrface to hold playlists. */
public interface Playlist {
	/**
	 * Append a new Playlistitem.
	 * 
	 * @param item
	 *            Playlistitem to append.
	 */
	public void appendItem(PlaylistItem item);

	/**
	 * Insert a Playlistitem at the given index.
	 */
	public void addItemAt(PlaylistItem item,int index);
	/**
	 * Remove a Playlistitem from the Playlist.
	 * 
	 * @param item
	 *            Playlistitem to remove.
	 */
	public void removeItem(PlaylistItem item);
	/**
	 * Remove a Playlistitem at index of the Playlist.
	 * @param index
	 *            Index of the Playlistitem to remove.
	 */
	public void removeItemAt(int index);
	/** Clear all Playlistitems. */
	public void removeAllItems();

	/** Retrieve all Playlistitems for a Playlist. */
	public Collection<PlaylistItem> getAllItems();

	/**
	 * Number of Playlistitems currently held.
	 */
	public int getPlaylistsize() ;
	/**
	 * Return the Playlistitem at the given index.
	 */
	public PlaylistItem getItemAt(int index) ; 
	
	
	/** Sort Playlistitems. */
	public void sortItems(int sort);

	/** Save a Playlist. */
	public boolean save(String filename);

	/** Load a playlist. */
	public boolean load(String filename);

}
