package com.pelvazo.common.media;

import com.pelvazo.common.model.Song;

public abstract class AbstractSongPlaylist<MediaType> extends AbstractPlaylist<MediaType, Integer>
{
	private static final long serialVersionUID = 9110130180379958321L;
	
	/**
	 * Construct a new playlist and optionally populate it with media
	 *
	 * @param media Media to initially add to the playlist
	 */
	protected AbstractSongPlaylist(Factory<MediaType, Integer> _factory, MediaType[] media)
	{
		super(_factory, media);
	}

	public Song getSongAtPosition(int position)
	{
		MediaType mt = getMediaAtPosition(position);
		return (mt != null) ? mediaTypeToSong(mt) : null;
	}
	
	/**
	 * Get song at the current position
	 * @return Song object or NULL if there is no position or the link position is not present
	 */
	public Song getCurrentSong()
	{
		int position = getPosition();
		return (position != INVALID_POSITION) ? getSongAtPosition(position) : null;
	}

	/**
	 * Get mediaType as a Song object
	 *
	 * @param obj Playable object
	 * @return Song corresponding to the playable object
	 */
	protected abstract Song mediaTypeToSong(MediaType obj);

	/**
	 * Null input returns null. Each int is autoboxed.
	 */
	public static Integer[] intIdsToIntegerIds(int song_ids[])
	{
		Integer[] int_ids = null;

		if (song_ids == null)
		{
			return null;
		}
		else
		{
			int_ids = new Integer[song_ids.length];
			for (int i = 0; i < int_ids.length; i++)
			{
				int_ids[i] = song_ids[i];
			}
		}

		return int_ids;
	}

	/**
	 * Null input returns null. Each element is unboxed, so a null element throws
	 * NullPointerException.
	 */
	public static int[] integerIdsToIntIds(Integer song_ids[])
	{
		int[] int_ids = null;

		if (song_ids == null)
		{
			return null;
		}
		else
		{
			int_ids = new int[song_ids.length];
			for (int i = 0; i < int_ids.length; i++)
			{
				int_ids[i] = song_ids[i];
			}
		}

		return int_ids;
	}
}
