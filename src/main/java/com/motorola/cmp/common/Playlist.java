/*
 * Holds an ordered list of songs that comes from one of four sources, chosen by mType: a Top 50
 * list fetched through YouTubeSearch, a Song array, a Video array, or an array of media-store song
 * ids. Position lookups such as getSong and getSongID branch on mType to reach the matching
 * backing store. getCount returns the size of mSongs when that list is non-empty, and otherwise a
 * cached mCount that invalidateCount rebuilds. The add methods write ids to the stored playlist
 * through MediaStoreUtils and keep mSongIds or mCount in step. delete trims both mSongs and
 * mSongIds, and persistPlaylist encodes the ids into shared preferences.
 */
package com.motorola.cmp.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.MediaStore;

import com.motorola.cmp.R;
import com.pelvazo.common.media.MediaCursorFetcher;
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
	
    /**
     * mType holds exactly one of these values and is compared with ==, never masked, so the bit
     * spacing does not allow combined types in the shown code.
     */
    public static final int TYPE_TEMPORARY   =                 0x00000001;
    public static final int TYPE_PERMANENT   =                 0x00000002;
    public static final int TYPE_FILE   	 =                 0x00000004;
    public static final int TYPE_TOP50       =                 0x00000010;
    public static final int TYPE_VIDEO_ARRAY =                 0x00000020;
    public static final int TYPE_SONG_ARRAY  =                 0x00000080;
    public static final int TYPE_SONG_ID_ARRAY =               0x00000100;
    
	/**
	 * Negative ids mark Top 50 playlists, and getTop50Days maps -10, -11 and -12 to 1, 7 and 31
	 * days.
	 */
	public static final int TOP50_PLAYLIST_ID = -10;
	public static final int TOP50_PLAYLIST_WEEK_ID = -11;
	public static final int TOP50_PLAYLIST_MONTH_ID = -12;
	
	private int mStartedFrom;
	
	/**
	 * -1 means the count has not been computed yet. getCount and addSongs call invalidateCount
	 * before they use the value.
	 */
	private int mCount = -1;
	
	private static final String[] cSongIDColumn = { MediaStore.Audio.Media._ID };
	
	private static final String LAST_FM_PLAYER_NAME = "pelvazo";
	private static final int LAST_FM_SONG_PADDING = 3;
	
	private List<Song> mSongs = new ArrayList<Song> ();
	private Video[] mVideos;
	
	private int mPlaylist_id;
	private int mSongIds[];
	private int mType;

	private String mName;
	
	/**
	 * Maps a 4-bit value from 0 to 15 to its lowercase hex character, for persistPlaylist.
	 */
	private final char[] HEXDIGITS = {'0', '1', '2', '3', '4', '5', '6', '7',
									  '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
	
	
	public Playlist(Context ctx, int playlist_id) {
		
		mPlaylist_id = playlist_id;
		
		if(mPlaylist_id >= 0) {
			// @TODO implement
			throw new RuntimeException("doh, still need to implement this");
		}
		else if(mPlaylist_id <= TOP50_PLAYLIST_ID) {
			// Any id at or below -10 takes this branch. An id that getTop50Days does not list,
			// such as -13, falls back to 1 day.
			mName = "Top 50 Songs";
			mType = TYPE_TOP50;
			
			try {
				// If the fetch throws, mSongs stays the initial empty list, so getCount falls
				// through to invalidateCount and returns 0.
				mSongs = YouTubeSearch.getTop50Songs(ctx, getTop50Days(playlist_id));
			} catch (IOException e) {
				android.util.Log.e("PelvaZo", "Could not create top 50 playlist");
			}
		}
	}
	
	public Playlist(int[] song_ids, int playlist_id) {
		// The caller's array is kept by reference. addSongs and delete later replace it with new
		// arrays rather than writing into it.
		mSongIds = song_ids;
		mPlaylist_id = playlist_id;
		
		mType = TYPE_SONG_ID_ARRAY;
	}
	
	public Playlist(Song[] songs) {
		mType = TYPE_SONG_ARRAY;
		mName = "Personal Radio Playlist";
		
		mSongs.clear();
		// Copies each element into the list, so later changes to the array do not change the order
		// here, though the Song objects are shared.
		for(Song s : songs) {
			mSongs.add(s);
		}
	}
	
	public Playlist(Video[] videos) {
		mType = TYPE_VIDEO_ARRAY;
		mVideos = videos;
		mName = "Video Playlist";
	}
	
	public static Playlist create(Context ctx, String name) {
		throw new RuntimeException("doh, still need to implement this");
	}
	
	public static Playlist createFromPrefs() {
		// A null id array with playlist id 0 gives an empty song-id playlist, because
		// invalidateCount counts null ids as 0.
		Playlist pls = new Playlist((int[]) null, 0);
		pls.reloadFromPrefs();
		
		return pls;
	}
	
	/**
	 * Inverse of getTop50Days for 1, 7 and 31. Any other day count, such as 30, yields
	 * TOP50_PLAYLIST_ID (-10).
	 */
	public static int getTop50Id(int days) {
		int id = TOP50_PLAYLIST_ID;
		switch(days) {
		case 1: id = TOP50_PLAYLIST_ID; break;
		case 7: id = TOP50_PLAYLIST_WEEK_ID; break;
		case 31: id = TOP50_PLAYLIST_MONTH_ID; break;
		}
		
		return id;
	}
	
	public static int getTop50Days(int playlist_id) {
		int days = 1;
		switch(playlist_id) {
		case TOP50_PLAYLIST_ID: days = 1; break;
		case TOP50_PLAYLIST_WEEK_ID: days = 7; break;
		case TOP50_PLAYLIST_MONTH_ID: days = 31; break;
		}
		
		return days;
	}

	public int getId() {
		return mPlaylist_id;
	}
	
	public String getName() {
		return mName;
	}
	
	/**
	 * Scans positions 0 to getCount()-1 through getSongID and returns the first index whose id
	 * matches, or -1. The scan is linear in the playlist size.
	 */
	public int getPositionSongId(int song_id) {
		int pos = -1;
		for(int i=0; i<getCount(); i++) {
			if(getSongID(i) == song_id) {
				pos = i;
				break;
			}
		}
		
		return pos;
	}
	
	/**
	 * Returns -1 for a type not handled here or for a video that is not a YouTubeVideo. An
	 * out-of-range pos throws from the list or array access.
	 */
	private int getSongID(int pos) {
		int id = -1;
		if(mType == TYPE_TOP50) {
			id = mSongs.get(pos).song_id;
		}
		else if(mType == TYPE_VIDEO_ARRAY && mVideos[pos] instanceof YouTubeVideo) {
			// Builds a temporary Song from the video only to read its id.
			id = new Song(mVideos[pos]).song_id;
		}
		else if (mType == TYPE_SONG_ARRAY) {
			id = mSongs.get(pos).song_id;
		}
		else if(mType == TYPE_SONG_ID_ARRAY) {
			id = mSongIds[pos];
		}
		
		return id;
	}
	
	/**
	 * Returns null when a song id is not found in the media store, when the video is not a
	 * YouTubeVideo, or when building the Song throws. Top 50 and song-array playlists return their
	 * stored Song objects. For song ids, a new Song is built on each call and given mStartedFrom.
	 */
	public synchronized Song getSong(Context ctx, int pos) {
		Song song = null;
		if(mType == TYPE_TOP50) {
			song = mSongs.get(pos);
		}
		else if(mType == TYPE_VIDEO_ARRAY && mVideos[pos] instanceof YouTubeVideo) {
			try {
				song = new Song(mVideos[pos]);
			} catch (Exception e) {
				android.util.Log.e(ctx.getString(R.string.app_name), "Exception instantiating song", e);
			}
		}
		else if (mType == TYPE_SONG_ARRAY) {
			song = mSongs.get(pos);
		}
		else if(mType == TYPE_SONG_ID_ARRAY) {
    		try {
				song = new Song(ctx, mSongIds[pos]);
				song.startedFrom = mStartedFrom;
			} catch (Song.SongNotFoundException e) {
				song = null;
			}
		}
		
		return song;
	}
	
	public synchronized Video getVideo(int pos) {
		return mVideos[pos];
	}
	
	public int getType() {
		return mType;
	}
	
	public int getCount() {
	    int count = 0;
	    // A non-empty mSongs wins over mCount, so the list size is read directly for Top 50 and
	    // song-array playlists.
	    if(mSongs.size() > 0) {
	        count = mSongs.size();
	    }
	    else {
	        if(mCount < 0) {
	            invalidateCount();
	        }
	        count = mCount;
	    }
		return count;
	}
	
	/**
	 * Rebuilds the count from the backing store of the current type. A type not listed here leaves
	 * the count at 0.
	 */
	public void invalidateCount() {
	    mCount = 0;
		if(mType == TYPE_TOP50 || mType == TYPE_SONG_ARRAY) { 
			mCount = mSongs.size();
		}
		else if(mType == TYPE_VIDEO_ARRAY) {
			mCount = mVideos.length;
		}
		else if(mType == TYPE_SONG_ID_ARRAY) {
		    if(mSongIds == null) {
		        mCount = 0;
		    }
		    else {
		        mCount = mSongIds.length;
		    }
		}
	}
	
	public void addByArtist(Context ctx, int artist_id) {
		addSongs(ctx, MediaCursorFetcher.getSongIDs(ctx, 0, artist_id, 0, null, false));
	}
	
	public void addByAlbum(Context ctx, int album_id) {
		addSongs(ctx, MediaCursorFetcher.getSongIDs(ctx, album_id, 0, 0, null, false));
	}
	
	
	/**
	 * getSongIDs takes the album id before the artist id, as addByAlbum and addByArtist also show.
	 */
	public void addSongs(Context ctx, int artist_id, int album_id) {
		addSongs(ctx, MediaCursorFetcher.getSongIDs(ctx, album_id, artist_id, 0, null, false));
	}
	
	/**
	 * Writes only to the stored playlist. mSongIds and mCount are left as they are.
	 */
	public void addSong(Context ctx, int song_id) {
		MediaStoreUtils.addToPlaylist(ctx, new int[] {song_id}, mPlaylist_id);
	}
	
	
	/**
	 * Reads _ID from every row and adds those ids to the stored playlist. A song id playlist also
	 * appends them to mSongIds; other types raise mCount by the row count. The finally block
	 * closes the cursor, including on the early return for an empty cursor.
	 */
	private void addSongs(Context ctx, Cursor c) {

	    // A null cursor is ignored, and there is nothing to close.
	    if(c == null) {
	        return;
	    }
	
	    try {
    		if(!c.moveToFirst()) {
    			return;
    		}
    		
    		// The array is sized from the row count and filled in cursor order. lCnt1 ends equal
    		// to the number of rows read.
    		int[] lSongIds = new int[c.getCount()];
    		int lCnt1 = 0;
    		do {
    			lSongIds[lCnt1] = c.getInt(c.getColumnIndex(MediaStore.Audio.Media._ID));
    			lCnt1++;
    		} while(c.moveToNext());
    
    		MediaStoreUtils.addToPlaylist(ctx, lSongIds, mPlaylist_id);
    		
    		if(mType == TYPE_SONG_ID_ARRAY) {
    			// Appends after the existing ids: 3 old ids plus 2 new ones give a 5-element array
    			// with the old ids first.
    			int lOldLen = (mSongIds == null) ? 0 : mSongIds.length;
    			int[] lAll = new int[lOldLen + lCnt1];
    			if(lOldLen > 0) {
    				System.arraycopy(mSongIds, 0, lAll, 0, lOldLen);
    			}
    			System.arraycopy(lSongIds, 0, lAll, lOldLen, lCnt1);
    			mSongIds = lAll;
    			invalidateCount();
    		}
    		else {
    			// Other types compute the count lazily first and then add the rows: a count of 4
    			// plus 2 new rows gives 6.
    			if(mCount < 0) {
    				invalidateCount();
    			}
    			mCount += lCnt1;
    		}
	    }
	    catch(Exception ex) {
	    	ex.printStackTrace();
	    }
	    finally {
	    	c.close();
	    }
	}
	
	/**
	 * Writes ids as lowercase hex, least significant digit first, with each id ending in ';'. For
	 * example, 300 (0x12C) becomes "c21;" and 0 becomes "0;". Runs only for TYPE_SONG_ID_ARRAY
	 * with a positive count, and returns whether the commit succeeded.
	 */
	public boolean persistPlaylist(Context ctx) {
		boolean ok = false;
		if(mType == TYPE_SONG_ID_ARRAY && getCount() > 0) {
			SharedPreferences pref = ctx.getSharedPreferences("PelvaZoPrefsFile", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = pref.edit();
			StringBuilder q = new StringBuilder();
			int len = getCount();
			for (int i = 0; i < len; i++) {
				// For a song-id playlist mSongs is empty, so getCount here returns mCount, which
				// invalidateCount set to mSongIds.length.
				int n = mSongIds[i];
				if (n == 0)
					q.append("0;");
				else {
					// hex digits, least significant first
					int d;
					// Each pass takes the low 4 bits and then shifts right by 4: 26 (0x1A) appends
					// 'a' and then '1', giving "a1;".
					while (n != 0) {
						d = (n & 0xF);
						n = (n >> 4);
						q.append(HEXDIGITS[d]);
					}
					q.append(";");
				}
			}
			ed.putString("queue", q.toString());
			// commit writes synchronously and returns false when the write fails, and that result
			// is what the method returns.
			ok = ed.commit();
		}
		
		return ok;
	}
	
	private void reloadFromPrefs() {
	}
	
	/**
	 * In mSongs, each id removes only the first matching Song, so removing {5} from songs [5, 5]
	 * leaves [5]. In mSongIds every occurrence goes, so [5, 7, 5] minus {5} becomes [7]. The count
	 * is then rebuilt.
	 */
	public synchronized void delete(int[] pIds2Remove) {
		if (mSongs != null && mSongs.size() > 0) {
			for (int lCnt1 = 0; lCnt1 < pIds2Remove.length; lCnt1++) {
				// remove the id from the list
				for (int lCnt2 = 0; lCnt2 < mSongs.size(); lCnt2++) {
					Song lSong = (Song) mSongs.get(lCnt2);
					if (pIds2Remove[lCnt1] == lSong.song_id) {
						mSongs.remove(lCnt2);
						break;
					}
				}
			}
		}
		
		if (mSongIds != null && mSongIds.length > 0) {

			List<Integer> lNew = new ArrayList<Integer>(mSongIds.length);
			
			for (int lCnt1 = 0; lCnt1 < mSongIds.length; lCnt1++) {
				int lIdCheck = mSongIds[lCnt1];
				boolean lFlag = false;
				for (int lCnt2 = 0; lCnt2 < pIds2Remove.length; lCnt2++) {
					if (lIdCheck == pIds2Remove[lCnt2]) {
						lFlag = true;
						break;
					}
				}
				if (!lFlag) {
					lNew.add(lIdCheck);
				}
			}

			mSongIds = new int[lNew.size()]; 
			for (int lCnt1 = 0; lCnt1 < lNew.size(); lCnt1++) {
				mSongIds[lCnt1] = lNew.get(lCnt1);
			}

		}
	
		invalidateCount();
	}
	
	/**
	 * Updates Songs already held in mSongs. Songs built later from ids pick up the value in
	 * getSong.
	 */
	public void setStartedFrom(int _startedFrom) {
		mStartedFrom = _startedFrom;
		if(mSongs != null) {
			for(Song s : mSongs) {
				s.startedFrom = _startedFrom;
			}
		}
	}
	
}
