/*
 * Fills a playlist of songs with top 50 lists. Each list type constant is mapped to a day count,
 * the songs are fetched through YouTubeSearch.getTop50Songs, and addMedia appends them. The
 * OrThrow variants log a failure and rethrow it, while the others hide it.
 */
package com.pelvazo.common.media;

import android.content.Context;

import com.pelvazo.common.Log;
import com.pelvazo.common.model.Song;
import com.pelvazo.common.twapi.YouTubeSearch;

import java.util.List;

public class SongPlaylist extends AbstractSongPlaylist<Song> {
	
	/**
	 * Defines the constants for the different top 50 playlist types.
	 */
	public static final int TOP50_PLAYLIST_DAY = 0;
	public static final int TOP50_PLAYLIST_WEEK = 1;
	public static final int TOP50_PLAYLIST_MONTH = 2;
	
	private static final long serialVersionUID = -9067696092024767812L;
	
	
	/**
	 * Lets the generic base class create correctly typed Song and Integer arrays, which it cannot
	 * do from its type parameters alone.
	 */
	private static final class SongFactory implements AbstractPlaylist.Factory<Song, Integer> {
		
		@Override
		public Song[] createMediaTypeArray(int size) {
			return new Song[size];
		}
		
		@Override
		public Integer[] createIdTypeArray(int size) {
			return new Integer[size];
		}
	}
	
	
	private static final SongFactory FACTORY = new SongFactory();
	
	
	public SongPlaylist() {
		this(null);
	}
	
	
	public SongPlaylist(Song[] songs) {
		super(FACTORY, songs);
	}
	
	
	@Override
	protected final Integer getMediaId(Song song) {
		// Songs are identified in the playlist by song_id.
		return song.song_id;
	}
	
	
	@Override
	protected Song mediaTypeToSong(Song song) {
		return song;
	}
	
	
	public final void addSongsByTop50TypeOrThrow(Context context, int type)
		throws Exception {
		try {
			// For example, TOP50_PLAYLIST_WEEK asks for 7 days. An unknown type throws
			// IllegalArgumentException inside this try, so it is logged and rethrown like a fetch
			// error.
			List<Song> songs = YouTubeSearch.getTop50Songs(context, getTop50Days(type));
			// A null list adds nothing and is not treated as an error.
			if (songs != null) {
				addMedia(songs.toArray(new Song[songs.size()]));
			}
		} catch (Exception e) {
			Log.e("PelvaZo", "Failed to fetch top 50 playlist");
			throw e;
		}
	}


	public final boolean addSongsByTop50Type(Context context, int type) {
		try {
			addSongsByTop50TypeOrThrow(context, type);
			return true;
		} catch (Exception e) {}
		return false;
	}
	
	
	public static SongPlaylist createForTop50OrThrow(Context context, int type)
		throws Exception {
		SongPlaylist playlist = new SongPlaylist();
		playlist.addSongsByTop50TypeOrThrow(context, type);
		return playlist;
	}


	public static SongPlaylist createForTop50(Context context, int type) {
		SongPlaylist playlist = new SongPlaylist();
		// The boolean is ignored, so a failed fetch still returns the new playlist rather than
		// throwing.
		playlist.addSongsByTop50Type(context, type);
		return playlist;
	}
	
	
	/**
	 * Maps the type constants to 1, 7 or 31 days.
	 */
	private static int getTop50Days(int type) {
		switch(type) {
		case TOP50_PLAYLIST_DAY: return 1;
		case TOP50_PLAYLIST_WEEK: return 7;
		case TOP50_PLAYLIST_MONTH: return 31;
		}
		throw new IllegalArgumentException("Invalid Top50 playlist type:" + type);
	}
	
}
