/*
 * Holds a playlist of songs drawn from one of several sources chosen by the constructor: a fetched
 * top-50 list, a media store playlist read as song ids, a video array, a song array or a raw id
 * array. mType selects which backing field getSongID, getSong and invalidateCount read. getCount
 * prefers mSongs when it is non-empty and otherwise fills mCount lazily through invalidateCount.
 * The add methods write ids to the media store playlist named by mPlaylist_id and only adjust
 * mCount, leaving mSongIds unchanged.
 */
package com.pelvazo.common.media;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.pelvazo.common.Log;
import com.pelvazo.common.model.Song;
import com.pelvazo.common.model.Video;
import com.pelvazo.common.model.YouTubeVideo;
import com.pelvazo.common.twapi.YouTubeSearch;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Playlist implements Serializable {

    private static final long serialVersionUID = 591875754127152552L;
	private static final String[] cSongIDColumn = new String[] { BaseColumns._ID };

	private int mType;
	private String mName;
	/**
	 * A value of -1 means the count has not been computed yet; getCount and addSongs call
	 * invalidateCount when it is negative.
	 */
	private int mCount = -1;
		
	private int[] mSongIds;
	private Video mVideos[];
	private List<Song> mSongs = new ArrayList<Song>();
	
	private int mPlaylist_id;
	
	// Types
	public final static int TYPE_TEMPORARY 	= 1;
	public final static int TYPE_PERMANENT 	= 2;
	public final static int TYPE_FILE		= 4;
	public final static int TYPE_TOP50		= 16;
	public final static int TYPE_VIDEO_ARRAY		= 32;
	public final static int TYPE_SONG_ARRAY		= 128;
	public final static int TYPE_SONG_ID_ARRAY		= 256;
    public static final int TYPE_LAST_FM = 512;

	private static final String LAST_FM_PLAYER_NAME = "pelvazo";
	private static final int LAST_FM_SONG_PADDING = 3;
	
	// Top 50 Playlist Ids
	public static final int TOP50_PLAYLIST_ID 		= -10;
	public static final int TOP50_PLAYLIST_WEEK_ID 	= -11;
	public static final int TOP50_PLAYLIST_MONTH_ID = -12;
	
	private final char[] HEXDIGITS = {
	        '0', '1', '2', '3', '4', '5', '6', '7',
	        '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
	    };
	
	public Playlist(Context context, int playlist_id)
	{
		
		mPlaylist_id = playlist_id;
		
		// Is it one of the pseudo playlist's / media store playlist
		if (mPlaylist_id < 0) {
			
			// Any id at or below -10 is treated as top 50; a negative id above it, such as -1,
			// leaves name, type and contents unset, so mType stays 0 and the count is 0.
			if (mPlaylist_id <= TOP50_PLAYLIST_ID) {
				mName 	= "Top 50 Songs";
				mType 	= TYPE_TOP50;
				try {
					// On IOException mSongs stays the empty list, so the playlist has type
					// TYPE_TOP50 but zero songs.
					mSongs 	= YouTubeSearch.getTop50Songs(context, getTop50Days(playlist_id));
				}
				catch (IOException e) {
					Log.e("PelvaZo", "Could not create top 50 playlist");
				}
			}
			
		} 
		else {
			
			// Load Real Media Store playlist
			Cursor cur = MediaCursorFetcher.getSongIDs(context, 0, 0, mPlaylist_id, null, false);
			// A null or empty cursor leaves mSongIds null, which invalidateCount reports as a
			// count of 0.
			if (cur != null && cur.moveToFirst()) {
				mSongIds 	= new int[cur.getCount()];
				int i = 0;
				do {
					mSongIds[i++] 	= cur.getInt(0);
				} while(cur.moveToNext());
			}
			
			if (cur != null)
				cur.close();
			
			// The type is set even when no ids were read.
			mType 	= TYPE_SONG_ID_ARRAY;
		}
	}
	
	public Playlist(Context context, Video[] videos) {
		mType 	= TYPE_VIDEO_ARRAY;
		mVideos	= videos;
		mName = "Video Playlist";
	}
	
	public Playlist(Context context, Song[] songs) {
		mType 	= TYPE_SONG_ARRAY;
		mName = "Personal Radio Playlist";
		
		mSongs.clear();
		
		for (Song song : songs) {
			mSongs.add(song);
		}
	}
	
	/**
	 * Linear search that calls getSongID at each position and returns the first match; for video
	 * playlists each call builds a new Song.
	 */
	public int getPositionSongId(Context context, int songId) {
		// Loop through playlist songs to find position
		for (int p = 0; p < getCount(); p++) {
			if (getSongID(context, p) == songId)
				return p;
		}
		
		// If can't be found
		return -1;
	}
		
    /**
     * Name stays null and mPlaylist_id stays 0 here.
     */
    public Playlist(Context context, int[] songIds) {
    	mSongIds = songIds;
		mType 	= TYPE_SONG_ID_ARRAY;
	}
    
	/**
	 * For example, getTop50Id(7) returns -11 and getTop50Days(-11) returns 7, so 7 and 31
	 * round-trip, while 30 becomes -10 and then 1.
	 */
	public static int getTop50Id(int days) {
		int day_arg = TOP50_PLAYLIST_ID;
		switch (days) {
			case 31:
				day_arg = TOP50_PLAYLIST_MONTH_ID;
				break;
			case 7:
				day_arg = TOP50_PLAYLIST_WEEK_ID;
				break;
			default:
				break;
		}
		return day_arg;
	}
	
	public static int getTop50Days(int playlist_id) {
		int day_arg = 1;
		switch (playlist_id) {
			case TOP50_PLAYLIST_MONTH_ID:
				day_arg = 31;
				break;
			case TOP50_PLAYLIST_WEEK_ID:
				day_arg = 7;
				break;
			default:
				break;
		}
		return day_arg;
	}
	
	
	public int getId() {
		return mPlaylist_id;
	}
	
	/**
	 * Sets the playlist id.
	 * @param id
	 */
	public void setId(int id) {
		mPlaylist_id = id;
	}
	
	public static Playlist createFromPrefs(Context context) {
		// The cast picks the int[] constructor, giving a TYPE_SONG_ID_ARRAY playlist with null ids
		// before reloadFromPrefs runs.
		Playlist playlist = new Playlist(context, (int[]) null);
		playlist.reloadFromPrefs(); 
		return playlist;
	}
	
	
	/**
	 * Song ids are not read from any storage, so this currently loads nothing.
	 */
	private void reloadFromPrefs() {
    	// Load in the data to the playlist
		String s1 	= null;
		boolean hexIds = false;
		
		if ( s1 != null && s1.length() > 1) {
			// Loop through sid array
			String[] sids = s1.split(";");
			int c = sids.length;
			mSongIds = new int[c];
			
			for (int i = 0 ; i < c; i++) {
				if (hexIds) {
					// Convert hex to int
					String tmp = sids[i];
					int sid = 0;
					// Characters are read from last to first, shifting four bits each step, so
					// "a1" yields 0x1a = 26: the last character becomes the most significant
					// digit.
					for (int p = tmp.length() - 1; p >= 0; p--) {
						sid <<= 4;
						int c1 = tmp.charAt(p);
						if (c1 >= '0' && c1 <= '9')
							sid += c1 - '0';
						else if (c1 >= 'a' && c1 <= 'f')
							sid += c1 - 'a' + 10;
						// Error - break
						else {
							// Setting c to 0 also ends the outer loop after this id, and mCount is
							// then set to 0.
							c = 0;
							break;
						}
					}
					mSongIds[i] = sid; 
				} else {
					mSongIds[i] = Integer.parseInt(sids[i]);
				}
			}
			mCount = c;
			
		}
		
	}
	
	public static Playlist create(Context context, String name) {
		throw new RuntimeException("doh, still need to implement this");
	}
	
	public int getCount() {
		int count = 0;
		
		// A non-empty mSongs wins regardless of type, so songs appended through extendPlaylist are
		// counted directly.
		if (mSongs.size() > 0) {
			count = mSongs.size();
		}
		else {
			if (mCount < 0)
				invalidateCount();
			count = mCount;
		}
		
		return count;
	}
	
	public String getName() { return mName; }
	
	/**
	 * Items can be Song IDs or objects which can be used to create songs
	 * 
	 * @param position
	 */
	public int getSongID(Context context, int position) {
		int song_id = -1;
		
		// Returns -1 for a video that is not a YouTubeVideo and for any type not handled here; an
		// out-of-range position throws from the list or array.
		if (mType == TYPE_TOP50) {
			song_id = mSongs.get(position).song_id;
		} else if (mType == TYPE_VIDEO_ARRAY && mVideos[position] instanceof YouTubeVideo) {
			Song song = new Song(mVideos[position]);
			song_id = song.song_id;
		} else if (mType == TYPE_SONG_ARRAY) {
			song_id = mSongs.get(position).song_id;
		}
		else if (mType == TYPE_SONG_ID_ARRAY) {
			song_id = mSongIds[position];
		}
		return song_id;
	}
	
    public int[] getSongIds() {
        return (mSongIds);
    }
	
	public synchronized Song getSong(Context context, int position) {
		Song song = null;

		if (mType == TYPE_TOP50) {
			song = mSongs.get(position);
		} else if (mType == TYPE_VIDEO_ARRAY && mVideos[position] instanceof YouTubeVideo) {
			try {
				song = new Song(mVideos[position]);
			}
			catch (Exception e) {
				Log.e("PelvaZo", "Exception instantiating song", e);
			}
		} else if (mType == TYPE_SONG_ARRAY) {
			song = ((Song) mSongs.get(position));
		} else if (mType == TYPE_SONG_ID_ARRAY) {
			try {
				// A position past the end of mSongIds falls back to the first id; a song missing
				// from the store yields null.
				song = new Song(context, mSongIds[mSongIds.length > position ? position : 0]);
			} catch (Song.SongNotFoundException e) {
			}
		}
		
		return song;
	}

	/**
	 * The finally block closes the cursor even if adding fails.
	 */
	public void addSongs(Context context, int artist_id, int album_id) {
		Cursor cur = MediaCursorFetcher.getSongIDs(context, album_id, artist_id, 0, null, false);
		try {
			addSongs(context, cur);
		}
		finally {
			if (cur != null)
				cur.close();
		}
	}

	public void addByAlbum(Context context, int album_id) {
		Cursor cur = MediaCursorFetcher.getSongIDs(context, album_id, 0, 0, null, false);
		try {
			addSongs(context, cur);
		}
		finally {
			if (cur != null)
				cur.close();
		}
	}

	public void addByArtist(Context context, int artist_id) {
		Cursor cur = MediaCursorFetcher.getSongIDs(context, 0, artist_id, 0, null, false);
		try {
			addSongs(context, cur);
		}
		finally {
			if (cur != null)
				cur.close();
		}
	}

	public void addSongs(Context context, Cursor cur) {
		if (cur.moveToFirst()) {
			int[] songIds = new int[cur.getCount()];
			int i = 0;
			do {
				// The id column is looked up by name here, whereas the constructor reads column 0
				// positionally.
				songIds[i++] = cur.getInt(cur.getColumnIndex(BaseColumns._ID));
			} while (cur.moveToNext());
			MediaStoreUtils.addSongsToPlaylist(context, songIds, mPlaylist_id);
			// Computing the real count first matters: adding i to -1 would be one short. With 3
			// existing ids and 2 added, mCount becomes 5.
			if (mCount < 0)
				invalidateCount();
			mCount += i;
		}
	}
	
	public void addSong(Context context, int id) {
		// mCount is not adjusted here.
		MediaStoreUtils.addSongsToPlaylist(context, new int[] {id}, mPlaylist_id);
	}

	/**
	 * Removes the given song ids from the playlist.
	 * 
	 * @param song_ids
	 */
	public synchronized void delete(int[] song_ids) {
		
		// Delete matching songs from mSongs
		if (mSongs != null && mSongs.size() > 0) {
			// Each requested id removes only the first matching song, so a song listed twice in
			// mSongs survives once per occurrence beyond the first.
			for (int i = 0; i < song_ids.length; i++) {
    			// Loop through playlist
    			for (int s = 0; s < mSongs.size(); s++) {
    				Song song = mSongs.get(s);
    				if (song_ids[i] == song.song_id) {
    					// Delete this entry from Playlist array
    					mSongs.remove(s);
    					break;
    				}
    			}
			}
		}
		
		// Every occurrence is removed here; for example, ids {4,7,4,9} minus {4} become {7,9}.
		if (mSongIds != null && mSongIds.length > 0) {
			// Create new array of songs ids excluding deleted
			List<Integer> newSongIds = new ArrayList<Integer>(mSongIds.length);
			for (int i = 0; i < mSongIds.length; i++ ) {
				int songId = mSongIds[i];
				boolean isDeleted = false;
				for (int s = 0; s < song_ids.length; s++) {
					if (songId == song_ids[s]) {
						isDeleted = true;
						break;
					}
				}
				if (!isDeleted)
					newSongIds.add(songId);
			}
			
			// Convert back to primitive type
			mSongIds = new int[newSongIds.size()];
			for (int i = 0; i < newSongIds.size(); i++) {
				mSongIds[i] = newSongIds.get(i);
			}
		}
		
		
		// Invalidate playlist count
		invalidateCount();
	}
	
	/**
	 * Should call this whenever mSongIds data is changed
	 */
	public void invalidateCount() {

		// Types not listed below, such as 0 or TYPE_TEMPORARY, end with a count of 0.
		mCount = 0;
		if (mType == TYPE_TOP50 || mType == TYPE_SONG_ARRAY) {
			mCount = mSongs.size();
		} else if (mType == TYPE_VIDEO_ARRAY) {
			mCount = mVideos.length;
		} else if (mType == TYPE_SONG_ID_ARRAY){
			if (mSongIds == null)
				mCount = 0;
			else
				mCount = mSongIds.length;
		}	
	}
	
	public int getType() {
		return mType;
	}

	public synchronized Video getVideo(int i) {
		return mVideos[i];
	}
	
	/**
	 * Appends already constructed songs to the playlist.
	 * @param songs
	 */
	public void extendPlaylist(Song[] songs) {
		// mCount is not reset, but getCount reads the mSongs size directly whenever the list is
		// non-empty.
		for (Song song : songs) {
			mSongs.add(song);
		}
	}
	
	
}
