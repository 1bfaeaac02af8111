/*
 * Holds Song objects as their own media, keyed by song_id. Reading a song near the end of the list
 * starts a background thread that asks the PlaylistManager to top off this playlist. SongFactory
 * supplies the typed arrays the base class needs.
 */
package com.pelvazo.common.media;

import android.content.Context;

import com.pelvazo.common.Log;
import com.pelvazo.common.lastfm.PlaylistManager;
import com.pelvazo.common.model.Song;

public class LastFmPlaylist extends AbstractSongPlaylist<Song>
{

	private static final SongFactory FACTORY = new SongFactory();
	private static final long serialVersionUID = 6089827206379919143L;
	/**
	 * Example: with 10 songs, reading position 6 leaves 10 - 7 = 3 songs after it, which is within
	 * this padding, so a fetch starts.
	 */
	private static final int LAST_FM_SONG_PADDING = 3;
	private Context mContext = null;
	private PlaylistManager mPlaylistManager = null;

	public LastFmPlaylist(Context context, PlaylistManager playlist_manager, Song[] media)
	{
		super(FACTORY, media);
		mContext = context;
		mPlaylistManager = playlist_manager;
	}

	@Override
	protected final Song mediaTypeToSong(Song obj)
	{
		return obj;
	}

	@Override
	protected final Integer getMediaId(Song obj)
	{
		return obj.song_id;
	}

	@Override
	public synchronized Song getSongAtPosition(int position)
	{
		// Fetch more songs in the background when close to the end
		if(getSize() - (position + 1) <= LAST_FM_SONG_PADDING)
		{
			new Thread(new Runnable()
			{
				
				public void run()
				{
					try
					{
						// Any exception is only logged, so the playlist keeps the songs it already
						// has.
						mPlaylistManager.topOff(mContext,LastFmPlaylist.this);
					}
					catch(Exception e)
					{
						Log.v("PelvaZo","couldn't fetch more songs ",e);
					}
					
				}
			}
			).start();
		}
		// Returns at once from the songs present now, without waiting for the fetch to finish.
		return super.getSongAtPosition(position);
	}

	private static class SongFactory implements Factory<Song, Integer>
	{
		
		public Song[] createMediaTypeArray(int size)
		{
			return new Song[size];
		}

		public Integer[] createIdTypeArray(int size)
		{
			return new Integer[size];
		}
	}


}
