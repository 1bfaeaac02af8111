/*
 * Cursor-backed list adapter that shows audio tracks from one source: an album, artist or playlist
 * query, or the recently added or most played query. Filtering reruns the same query with the text
 * constraint. The caller pushes playback state through setNowplayingInfo and setStartedFrom.
 * setNowplayingInfo works out which cursor row holds the playing playlist track. bindView combines
 * that row index with file-path comparison to show or hide each row's now-playing icon, reading
 * the child views newView cached in a ViewHolder.
 */
package com.motorola.cmp.adapters;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.cmp.R;
import com.motorola.cmp.common.Log;
import com.motorola.cmp.common.MTPUtils;
import com.motorola.cmp.common.MediaCursorFetcher;
import com.pelvazo.common.StringUtils;
import com.pelvazo.common.media.MPDStatus;

public class SongListAdapter extends ScrollableCursorAdapter {

	public final static int COLUMN_SONG_ID = 3;

	protected final LayoutInflater mInflator;
	private MPDStatus mStatus;
	/**
	 * Source ids fixed at construction; all three zero means an unfiltered song list, which
	 * bindView handles as a special case.
	 */
	private int mAlbum_id=0, mArtist_id=0, mPlaylist_id=0;
	/**
	 * Source kind the list was opened from, compared with MPDStatus.startedFrom in bindView; it
	 * stays 0 until setStartedFrom is called.
	 */
	private int mStartFrom;
	
	protected String mNowPlayingPath;
	/**
	 * Cursor row of the playing playlist track, or -1; computed by setNowplayingInfo and read by
	 * bindView for playlist matches.
	 */
	private int mPlayListPosition;
	
	/**
	 * Constraint text of the most recent filter query, null until the list has been filtered once.
	 */
	private String mLastFilter=null;
	
	/**
	 * Constructor
	 */
	public SongListAdapter(Context ctx, int album_id,
			int artist_id, int playlist_id,
			boolean show_drm) {
		// Starts with no cursor; the query result is attached by changeCursor once the source has
		// been chosen below.
		super(ctx, null, true, android.provider.MediaStore.Audio.Media.TITLE);
		// Save data
		mInflator = LayoutInflater.from(ctx);		
		mAlbum_id = album_id;
		mArtist_id = artist_id;
		mPlaylist_id = playlist_id;

		// Prepare the cursor: -542546 is "recently added", -5786 is "most played"
		Cursor c = null;
		if (mPlaylist_id == -542546) {
			Log.d("PelvaZo", "Getting recently added songs");
			c = MediaCursorFetcher.getRecentlyAdded(ctx, null);
		} else if (mPlaylist_id == -5786) {
			try {
				c = MTPUtils.getMostPlayedSongs(ctx, null);
			} catch (Exception e1) {
				// If the most-played query throws, c stays null and changeCursor receives null.
				Log.e("PelvaZo", "MTPUtils.getMostPlayedSongs failed.", e1);
			}
		} else {
			c = MediaCursorFetcher.getSongs(ctx, album_id, artist_id, playlist_id, show_drm,
				null);
		}
		changeCursor(c);
 
		// Filtering runs the same queries with the constraint applied
		setFilterQueryProvider(new FilterQueryProvider() {
			
			@Override
			public Cursor runQuery(CharSequence constraint) {
				// Recorded before querying, so getLastFilter reports the constraint even when the
				// query below fails.
				setLastFilter(constraint.toString());
				Cursor c = null;
				if (mPlaylist_id == -542546) {
					c = MediaCursorFetcher.getRecentlyAdded(ctx, constraint.toString());
				} else if (mPlaylist_id == -5786) {
					c = null;
					try {
						c = MTPUtils.getMostPlayedSongs(ctx, constraint.toString());
					} catch (Exception e) {
						Log.e("PelvaZo", "MTPUtils.getMostPlayedSongs failed.", e);
					}
				} else {
					// Uses the stored ids, so the filtered result is the unfiltered source
					// narrowed by the constraint.
					c = MediaCursorFetcher.getSongs(ctx, mAlbum_id,
						mArtist_id, mPlaylist_id, show_drm, constraint.toString());
				}
				return c;
			}
		});
	}
	
	/**
	 * Stores the status and, only when playback started from this same playlist, finds the cursor
	 * row that is playing.
	 */
	public void setNowplayingInfo(MPDStatus status) {
		mStatus = status;
		if (mStatus != null) {
			mNowPlayingPath = mStatus.path;
		} else {
			mNowPlayingPath = null;
		}
		// Reset on every call so a row index from an earlier status never survives a change.
		mPlayListPosition = -1; // invalid
		// if MPDService is playing one of the songs
		final Cursor cursor = getCursor();
		if (null != cursor) {
			int pos = cursor.getPosition();
			try {
				if (mStatus != null && StringUtils.hasChars(mNowPlayingPath)) {
					// 4: started from a playlist
					if (4 == mStatus.startedFrom && mStatus.playlist_id == mPlaylist_id) {
						// set mPlayListPosition
						final int pathColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
		                // First trusts the index reported by the player; moveToPosition returns
		                // false when that index lies outside the cursor, which forces the scan.
		                final boolean validPosition = cursor.moveToPosition(mStatus.playlist_position);
		                String pathToFile = validPosition ? cursor.getString(pathColumn) : null;
		                if (StringUtils.hasChars(pathToFile) && mNowPlayingPath.equals(pathToFile)) {
		                	// if the playlist didn't change, just use the mStatus.playlist_position
		                	mPlayListPosition = mStatus.playlist_position;
		                } else {
		                	// Fallback full scan: if the reported position 5 holds a different
		                	// path and the playing path sits at row 7, the result is 7. The loop
		                	// never stops early, so with duplicate paths the last match wins.
		                	cursor.moveToFirst();
		                    while (!cursor.isAfterLast()) {
		        				pathToFile = cursor.getString(pathColumn);
		        				if (StringUtils.hasChars(pathToFile) && mNowPlayingPath.equals(pathToFile)) {
		        					mPlayListPosition = cursor.getPosition();
		        				}
		        				cursor.moveToNext();
		        			}
		                }
					}
				}
			} finally {
				// Restores the caller's cursor position even if a lookup throws, because bindView
				// and the list rely on that position.
				cursor.moveToPosition(pos);
			}
		}
	}
	
	/**
	 * Moves the shared cursor to position and leaves it there, then compares that row's file path
	 * with the playing path.
	 */
	public boolean isItemPlaying(int position) {
		final Cursor cursor = getCursor();
		cursor.moveToPosition(position);
		final int pathColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
		String pathToFile = cursor.getString(pathColumn);
		return pathToFile.equals(mNowPlayingPath);
	}

	public SongListAdapter(Context ctx, int album_id, int artist_id,
			int playlist_id) {
		this(ctx, album_id, artist_id, playlist_id, true);
	}


	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final ViewHolder holder = (ViewHolder)view.getTag();
		
		final String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
		final String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
		final String pathToFile = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));

		holder.t1.setText("<unknown>".equals(title) ? context.getString(R.string.unknown_track) : title);
		
		// True when this row's file is the playing file; empty paths never count as a match.
		final boolean isPlayingAlbumSong = StringUtils.hasChars(pathToFile) && StringUtils.hasChars(mNowPlayingPath) && mNowPlayingPath.equals(pathToFile);
		
		// startedFrom: 2 = album, 3 = artist, 4 = playlist
		if (mStatus != null) {
			// An unfiltered list (all ids zero) marks the playing file regardless of where
			// playback started.
			if (mArtist_id == 0 && mAlbum_id == 0 && mPlaylist_id == 0 && isPlayingAlbumSong){
				holder.v1.setVisibility(View.VISIBLE);
			} else if (mStatus.startedFrom != mStartFrom) {
				holder.v1.setVisibility(View.GONE);
			} else if (2 == mStatus.startedFrom && mStatus.album_id == mAlbum_id && isPlayingAlbumSong) {
				holder.v1.setVisibility(View.VISIBLE);
			} else if (4 == mStatus.startedFrom && mStatus.playlist_id == mPlaylist_id && mPlayListPosition == cursor.getPosition()) {
				holder.v1.setVisibility(View.VISIBLE);
			} else if (3 == mStatus.startedFrom && mStatus.artist_id == mArtist_id && isPlayingAlbumSong) {
				holder.v1.setVisibility(View.VISIBLE);
			} else {
				holder.v1.setVisibility(View.GONE);
			}
		} else {
			holder.v1.setVisibility(View.GONE);
		}
		
		// Artist text is written only when the holder has a t2 view; newView here leaves it null.
		if (holder.t2 != null) {
			holder.t2.setText("<unknown>".equals(artist) ? context.getString(R.string.unknown_artist) : artist);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		
		// The holder stored as the view's tag lets bindView reach the child views without
		// repeating findViewById.
		final View v = mInflator.inflate(R.layout.song_item, parent, false);
		
		final ViewHolder h = new ViewHolder();
        h.t1 = (TextView) v.findViewById(R.id.text1);
        h.v1 = (ImageView) v.findViewById(R.id.now_playing_icon);

        v.setTag(h);

		return v;
	}
	
	//*********************************************************************************************
	// View Holder
	//***********************************************************************************************
	protected class ViewHolder {
		TextView t1;
		ImageView v1;
		TextView t2;
	}	

	public void setLastFilter(String filter){
		mLastFilter = filter;
	}
	
	public String getLastFilter(){
		return mLastFilter;
	}
	
	public void setStartedFrom(int startFrom) {
		mStartFrom = startFrom;
	}
}
