package com.pelvazo.common.media;

import com.pelvazo.common.Log;

import java.io.Serializable;
import java.util.Vector;

/**
 * An abstraction of a playlist, which can contain media objects.
 * 
 * @param <MediaType>
 *            The media object type to hold
 * @param <IdType>
 *            The id object type within the media
 */
public abstract class AbstractPlaylist<MediaType, IdType> implements Serializable
{
	private static final long serialVersionUID = -2014337473324194162L;
	
	/**
	 * Value returned by getPosition() if no link positions are available or a
	 * link to a position is not available
	 */
	public static final int INVALID_POSITION = -1;
	
	/**
	 * Unbound playlists have their ID set to this value.
	 */
	public static final int INVALID_PLAYLIST_ID = -1;

	/**
	 * Bind modes: Don't load any media on bind.
	 */
	public static final int BIND_MODE_SILENT = 0;

	/**
	 * Bind modes: Load media from storage on bind and replace the in-memory
	 * playlist.
	 */
	public static final int BIND_MODE_REPLACE = 1;

	/**
	 * Fail-safe multiplier to shuffle enough
	 */
	private static final int SHUFFLE_MULTIPLY = 3;
	
	/**
	 * Factory for creating type specific arrays. This is needed since generic
	 * array types can't be instantiated directly.
	 */
	protected interface Factory<MediaType, IdType>
	{
		MediaType[] createMediaTypeArray(int size);
		
		IdType[] createIdTypeArray(int size);
	}

	/** Abstract media type to hold */
	private Factory<MediaType, IdType> mFactory = null;
	
	/** The ID of this playlist */
	private int mId = INVALID_PLAYLIST_ID;

	/** Shuffle flag */
	private boolean mShuffleFlag = false;

	public static final int REPEAT_FLAG_NONE = 0;
	
	public static final int REPEAT_FLAG_MEDIA = 1;

	public static final int REPEAT_FLAG_PLAYLIST = 2;

	/** Repeat flag */
	private int mRepeatFlag = REPEAT_FLAG_NONE;

	/** Current link position */
	private int mLinkPosition = INVALID_POSITION;

	/**
	 * Link positions, or original positions. Link positions pos is the original
	 * pos.
	 */
	private int[] mLinkPositions = new int[0];

	/** Media is stored here */
	private Vector<MediaType> mMediaObjects = new Vector<MediaType>();

	/**
	 * The playlist listener is notified when the playlist is changed.
	 */
	public static interface Listener
	{
		/**
		 * Called when the playlist is changed. This includes adding/removing
		 * media as well as shuffle changes.
		 */
		public void onPlaylistContentChanged();
	}

	/** Listener */
	private Listener mListener = null;

	/**
	 * Construct a new playlist and optionally populate it with media
	 * 
	 * @param media
	 *            Media to initially add to the playlist
	 */
	protected AbstractPlaylist(Factory<MediaType, IdType> _factory, MediaType[] media)
	{
		mFactory = _factory;
		
		if (media != null)
		{
			addMedia(media);
		}
	}

	/**
	 * Get the associated playlist ID
	 */
	public final int getId()
	{
		return mId;
	}

	/**
	 * Get playlist size
	 */
	public final int getSize()
	{
		return mMediaObjects.size();
	}

	/**
	 * Get media at a specific position
	 * 
	 * @return Media object or NULL if the position is not valid
	 */
	public final MediaType getMediaAtPosition(int position)
	{
		// Only INVALID_POSITION maps to null; any other out-of-range value makes elementAt throw.
		return (position != INVALID_POSITION) ? mMediaObjects.elementAt(position) : null;
	}

	/**
	 * Get media at the current position
	 * 
	 * @return Media object or NULL if there is no position or the link position
	 *         is not present
	 */
	public final MediaType getCurrentMedia()
	{
		int position = getPosition();
		return (position != INVALID_POSITION) ? mMediaObjects.elementAt(position) : null;
	}

	/**
	 * Add media to the end of the playlist
	 * 
	 * @param objs
	 *            Media objects
	 */
	public final void addMedia(MediaType[] objs)
	{
		// Allow custom pre-processing
		onMediaAdded(objs);
		
		// Add the media
		for (int i = 0; i < objs.length; i++)
		{
			if (objs[i] != null)
			{
				mMediaObjects.add(objs[i]);
			}
			else
			{
				throw new IllegalArgumentException("Passing NULL media object");
			}
		}
		
		// Update the positions
		updateLinkPositions();
		
		// Notify listeners
		notifyListeners();
	}
	
	/**
	 * Extensions may use this method to handle pre-processing for added media.
	 * The media IS NOT added to the to the playlist until the method returns.
	 * 
	 * By default this method does nothing.
	 * 
	 * @param objs
	 *            Media objects to be added
	 */
	protected void onMediaAdded(MediaType[] objs)
	{
	}

	/**
	 * Add a media object to the end of the playlist
	 * 
	 * @param obj
	 *            Media object
	 */
	public final void addMedia(MediaType obj)
	{
		MediaType[] objs = mFactory.createMediaTypeArray(1);
		objs[0] = obj;
		addMedia(objs);
	}

	/**
	 * Merge new media into the playlist, adding only media whose IDs are not
	 * already present. If any media should be added regardless of its ID, use
	 * addMedia(), not merge.
	 * 
	 * @param media
	 *            Media items you wish to add
	 */
	public final void mergeMedia(MediaType[] media)
	{
		final MediaType[] TMP = mFactory.createMediaTypeArray(media.length);

		// Find all the unique media
		int unique_length = 0;

		// Each item is compared only with media already in the playlist, not with earlier items of
		// the same array, so a repeated ID within the array is added more than once.
		for (int i = 0; i < media.length; i++)
		{
			// Is media[i] unique?
			boolean unique = true;
			for (int j = 0; j < mMediaObjects.size(); j++)
			{
				if (getMediaId(media[i]).equals(getMediaId(mMediaObjects.elementAt(j))))
				{
					unique = false;
					break;
				}
			}

			// Add it only if unique
			if (unique)
			{
				TMP[unique_length] = media[i];
				unique_length++;
			}
		}

		// Merge and add the unique ones
		MediaType[] merged = mFactory.createMediaTypeArray(unique_length);
		System.arraycopy(TMP, 0, merged, 0, unique_length);
		addMedia(merged);
	}

	/**
	 * Merge media with a list that has unique media IDs. IMPORTANT: see above
	 * 
	 * @param obj
	 *            Media item you wish to add
	 */
	public final void mergeMedia(MediaType obj)
	{
		final MediaType[] OBJS = mFactory.createMediaTypeArray(1);
		OBJS[0] = obj;
		mergeMedia(OBJS);
	}

	/**
	 * Clear the playlist
	 */
	public final void clear()
	{
		// Remove all elements of the playlist
		int[] positions = new int[mMediaObjects.size()];
		for (int i = 0; i < positions.length; i++)
		{
			positions[i] = i;
		}
		// Going through removeMedia means onMediaRemoved and the listener still fire, and the link
		// array shrinks to zero.
		removeMedia(positions);
	}

	/**
	 * Remove media at several positions.
	 * 
	 * @param indices
	 *            Positions of media removed from the playlist
	 */
	public final void removeMedia(int[] indices)
	{
		// Allow custom pre-processing
		onMediaRemoved(indices);
		
		// Remove all elements at the specified positions
		for (int i = 0; i < indices.length; i++)
		{
			mMediaObjects.setElementAt(null, indices[i]);
		}

		// Track where the current media lands once the removed ones are gone
		int cur_position = getPosition();
		int new_position = INVALID_POSITION;
		if (cur_position != INVALID_POSITION && mMediaObjects.elementAt(cur_position) != null)
		{
			new_position = cur_position;
			for (int i = 0; i < cur_position; i++)
			{
				if (mMediaObjects.elementAt(i) == null)
				{
					new_position--;
				}
			}
		}
		
		// NULL elements are removed on second pass
		for (int i = mMediaObjects.size() - 1; i >= 0; i--)
		{
			if (mMediaObjects.elementAt(i) == null)
			{
				mMediaObjects.remove(i);
			}
		}

		// The link positions need some work here
		updateLinkPositions();
		if (new_position != INVALID_POSITION)
		{
			mLinkPosition = findLinkPosition(new_position);
		}

		// Notify listeners
		notifyListeners();
	}
	
	/**
	 * Extensions may use this method to handle pre-processing for removed
	 * media. The media IS NOT removed from the playlist until the method
	 * returns.
	 * 
	 * By default this method does nothing.
	 * 
	 * @param positions
	 *            Positions to be removed
	 */
	protected void onMediaRemoved(int[] positions)
	{
		// Nothing by default. Extensions may override.
	}
	
	/**
	 * Remove media at a specific position
	 * 
	 * @param position
	 *            Position of the media
	 */
	public final void removeMedia(int position)
	{
		int[] POSITIONS =
		{ position };
		removeMedia(POSITIONS);
	}

	/**
	 * Remove media by IDs. If more than one media with the same ID exists, the
	 * media is removed from all positions.
	 * 
	 * @param media_ids
	 *            IDs of the media in the playlist
	 */
	public final void removeMediaByIds(IdType[] media_ids)
	{
		removeMedia(getMediaPositionsByIds(media_ids));
	}

	/**
	 * Remove all media with this ID from the playlist.
	 * 
	 * @param media_id
	 *            ID of media
	 */
	public final void removeMediaById(IdType media_id)
	{
		IdType[] OBJS = mFactory.createIdTypeArray(1);
		OBJS[0] = media_id;
		removeMediaByIds(OBJS);
	}

	/**
	 * Find the positions for media IDs.
	 * 
	 * @return Returns all positions for all IDs.
	 */
	public final int[] getMediaPositionsByIds(IdType[] media_ids)
	{
		// We don't know in advance how many positions will be found...
		int[] positions = new int[mMediaObjects.size()];
		int n = 0;

		// Iterate through playlist looking for media with any of the IDs
		for (int i = 0; i < mMediaObjects.size(); i++)
		{
			IdType id = getMediaId(mMediaObjects.elementAt(i));

			for (int j = 0; j < media_ids.length; j++)
			{
				if (media_ids[j].equals(id))
				{
					positions[n] = i;
					n++;
					break;
				}
			}
		}

		// Wrap the found
		int[] ret_poses = new int[n];
		System.arraycopy(positions, 0, ret_poses, 0, n);
		return ret_poses;
	}

	/**
	 * Find the positions of media with this ID in the playlist
	 * 
	 * @return All positions where the media was found. If not found, the
	 *         array is empty.
	 */
	public final int[] getMediaPositionsById(IdType media_id)
	{
		IdType[] MEDIA_IDS = mFactory.createIdTypeArray(1);
		MEDIA_IDS[0] = media_id;

		return getMediaPositionsByIds(MEDIA_IDS);
	}

	/**
	 * Get media ID at a specific position.
	 * 
	 * @return Media ID at that position
	 */
	public final IdType getMediaIdByPosition(int position)
	{
		return getMediaId(mMediaObjects.elementAt(position));
	}

	/**
	 * Get all media IDs id at any position.
	 * 
	 * Return array ID is the same as the position corresponding to the media ID
	 */
	public final IdType[] getMediaIds()
	{
		IdType[] media_ids = mFactory.createIdTypeArray(mMediaObjects.size());

		for (int i = 0; i < mMediaObjects.size(); i++)
		{
			media_ids[i] = getMediaId(mMediaObjects.elementAt(i));
		}

		return media_ids;
	}
	
	/**
	 * Bind with an externally managed playlist and load the media into the
	 * playlist.
	 * 
	 * This method may throw an exception if an error occurred during binding.
	 * 
	 * @param bind_mode
	 *            Specify how to load media
	 */
	public final void bindOrThrow(int playlist_id, int bind_mode) throws Exception
	{
		// Bind only to another ID
		if (mId != playlist_id)
		{
			// The ID is stored before onBind, so getId() works inside it. If onBind throws, the
			// playlist is left unbound.
			mId = playlist_id;

			// Bind and load the media
			if (mId != INVALID_PLAYLIST_ID)
			{
				try
				{
					onBind(bind_mode);
				}
				catch (Exception e)
				{
					Log.e("PelvaZo", "Failed to bind playlist, ID: " + mId);
					mId = INVALID_PLAYLIST_ID;
					throw e;
				}
			}
		}
	}
	
	/**
	 * Bind to an externally managed playlist and load the media.
	 * 
	 * @param bind_mode
	 *            Specify how to load media
	 * @return TRUE if bind succeeds, else FALSE
	 */
	public final boolean bind(int playlist_id, int bind_mode)
	{
		try
		{
			bindOrThrow(playlist_id, bind_mode);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Unbind from a playlist. No data is saved.
	 */
	public final void unbind()
	{
		bind(INVALID_PLAYLIST_ID, BIND_MODE_SILENT);
	}

	/**
	 * Commit the current set of media to storage.
	 * 
	 * @throws Exception
	 *             If the commit fails
	 */
	public final void commitOrThrow() throws Exception
	{
		// An unbound playlist commits nothing and counts as success.
		if (mId != INVALID_PLAYLIST_ID)
		{
			try
			{
				onCommit();
			}
			catch (Exception e)
			{
				Log.e("PelvaZo", "Failed to commit playlist, ID: " + mId);
				throw e;
			}
		}
	}
	
	/**
	 * Ask the playlist to commit, but return success/fail.
	 * 
	 * @return TRUE if committed successfully, else FALSE
	 */
	public final boolean commit()
	{
		try
		{
			commitOrThrow();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	/**
	 * This method is called when the playlist is binded to media storage. You
	 * may grab the ID of the playlist using getId(). Override this method for
	 * different ways of loading media.
	 * 
	 * @throws Exception
	 *             Any failure during the loading of media will result in an
	 *             exception, which is rethrown by bindOrThrow(...).
	 */
	protected void onBind(int bind_mode) throws Exception
	{
		switch (bind_mode)
		{
			case BIND_MODE_SILENT:
			{
				break;
			}

			case BIND_MODE_REPLACE:
			{
				// Clearing first lets the restored media replace the current list instead of being
				// appended to it.
				clear();
				addMedia(restorePlaylistMedia());
				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid bind mode: " + bind_mode);
			}
		}
	}

	/**
	 * Override this method when your playlist is bound to storage. By default
	 * this method will simply call storePlaylistMedia().
	 * 
	 * @throws Exception
	 *             Any failure during the commit of media will result in an
	 *             exception. All exceptions will be caught and returned as a
	 *             value in commit().
	 */
	protected void onCommit() throws Exception
	{
		storePlaylistMedia();
	}

	/**
	 * Load the media when a playlist is binding.
	 * 
	 * @throws Exception
	 *             If the media cannot be restored
	 */
	protected MediaType[] restorePlaylistMedia() throws Exception
	{
		// Just create an empty media array
		return mFactory.createMediaTypeArray(0);
	}

	/**
	 * Store the media when a playlist is committed.
	 */
	protected void storePlaylistMedia()
	{
		// Not implemented
	}

	/**
	 * ADVANCED Set the shuffle mode state, recalculating the link positions.
	 * 
	 * @param is_enabled
	 *            TRUE if shuffle should be enabled, else FALSE
	 */
	public final void setShuffleFlag(boolean is_enabled)
	{
		if (mShuffleFlag != is_enabled)
		{
			mShuffleFlag = is_enabled;
			
			// Shuffle actions
			sortLinkPositions();
			topCurrentPosition();
			
			// Notify listeners
			notifyListeners();
		}
	}
	
	/**
	 * Get the shuffle mode state
	 * 
	 * @return TRUE if shuffle is enabled, else FALSE
	 */
	public final boolean getShuffleFlag()
	{
		return mShuffleFlag;
	}
	
	/**
	 * Set a repeat mode.
	 * 
	 * @param flag
	 *            An integer mode specifying the repeat mode
	 */
	public final void setRepeatFlag(int flag)
	{
		if (mRepeatFlag != flag)
		{
			// Repeat only changes how moveToNext/PrevPosition step, so no listener call is needed.
			mRepeatFlag = flag;
			
			// Repeat has nothing to do with listeners
		}
	}

	/**
	 * Get the current repeat mode.
	 * 
	 * @return Repeat mode
	 */
	public final int getRepeatFlag()
	{
		return mRepeatFlag;
	}

	/**
	 * Reset the link positions and reshuffle them when shuffle is enabled.
	 */
	private final void sortLinkPositions()
	{
		// Remember current position
		int cur_position = INVALID_POSITION;
		// The media position is captured before the reset, because resetting changes what the
		// current slot points at.
		if (mLinkPosition != INVALID_POSITION)
		{
			cur_position = mLinkPositions[mLinkPosition];
		}
		
		// Reset the links
		for (int i = 0; i < mLinkPositions.length; i++)
		{
			mLinkPositions[i] = i;
		}
		
		// Execute the shuffle
		if (mShuffleFlag)
		{
			// Random swaps, three per entry. Math.min clamps the index to the last slot.
			for (int i = 0; i < (mLinkPositions.length * SHUFFLE_MULTIPLY); i++)
			{
				int pos1 = Math.min((int)(Math.random() * mLinkPositions.length),
						mLinkPositions.length - 1);
				int pos2 = Math.min((int)(Math.random() * mLinkPositions.length),
						mLinkPositions.length - 1);
				
				swapLinkPositions(pos1, pos2);
			}
		}
		
		// Transfer the current position
		mLinkPosition = findLinkPosition(cur_position);
	}

	/**
	 * Top the current position.
	 */
	private final void topCurrentPosition()
	{
		if (mShuffleFlag && mLinkPosition != INVALID_POSITION && mLinkPosition != 0)
		{
			// Swap positions
			swapLinkPositions(0, mLinkPosition);
			mLinkPosition = 0;
		}
	}
	
	/**
	 * Untop the current position by swapping it with a random position.
	 */
	private final void untopCurrentPosition()
	{
		// rand_pos is any slot from 1 up to the last slot.
		if (mShuffleFlag && mLinkPosition == 0 && mLinkPositions.length > 1)
		{
			// A non-zero position may be useful
			int rand_pos = Math.min((int)(Math.random() * (mLinkPositions.length - 1)) + 1,
					mLinkPositions.length - 1);
			
			// Swap positions
			swapLinkPositions(0, rand_pos);
			mLinkPosition = rand_pos;
		}
	}

	/**
	 * Swap two link positions.
	 */
	private final void swapLinkPositions(int pos1, int pos2)
	{
		if (pos1 != pos2)
		{
			int tmp = mLinkPositions[pos1];

			mLinkPositions[pos1] = mLinkPositions[pos2];
			mLinkPositions[pos2] = tmp;
		}
	}

	/**
	 * Shrink or expand the length of the link position array. If the playlist
	 * is becoming smaller, preserve all position links left in the playlist.
	 * 
	 * If the playlist is becoming larger, the 'missing' links in the link
	 * position chain are inserted at the end of the playlist. If the shuffle
	 * mode is activated, the new positions are inserted in a random order.
	 * 
	 * ADVANCED the mLinkPosition index may also be changed by this method!
	 */
	private final void updateLinkPositions()
	{
		// The playlist is shrinking
		if (mLinkPositions.length > mMediaObjects.size())
		{
			int new_link_position = INVALID_POSITION;

			// Do not discard link positions
			int[] tmp_link_positions = mLinkPositions;

			// Change the position index to the new size
			mLinkPositions = new int[mMediaObjects.size()];

			int links_index = -1;

			// Squash the payload of the link positions
			for (int i = 0; i < mLinkPositions.length; i++)
			{
				// Find a payload for the new element
				boolean payload_found = false;
				while (++links_index < tmp_link_positions.length)
				{
					// The new current slot is the first kept entry at or after the old current
					// slot. For example, links [3,0,2,1] with current slot 0 shrunk to size 2 give
					// [0,1] with current slot 0.
					if (tmp_link_positions[links_index] < mLinkPositions.length)
					{
						// Found it! Payload is a smaller index
						mLinkPositions[i] = tmp_link_positions[links_index];

						// Before finding the link position, copy all
						// preceeding smaller positions
						if (new_link_position == INVALID_POSITION &&
							mLinkPosition != INVALID_POSITION &&
							links_index >= mLinkPosition)
						{
							new_link_position = i;
						}
						
						// Element was successful!
						payload_found = true;
						break;
					}
				}
				
				// If payload was not found, apparently there's a logic
				// error in this filter.
				if (!payload_found)
				{
					throw new AssertionError("mLinkPositions was not filled properly");
				}
			}
			
			// If new position was not found, use the last one
			if (new_link_position == INVALID_POSITION &&
				mLinkPosition != INVALID_POSITION &&
				mLinkPositions.length > 0)
			{
				new_link_position = mLinkPositions.length - 1;
			}
			
			// Transfer the link position
			mLinkPosition = new_link_position;
		}

		// The playlist has becoming larger. Here we're not worried about
		// the effects on mLinkPosition index.
		else if (mLinkPositions.length < mMediaObjects.size())
		{
			// Do not discard link positions
			int[] tmp_link_positions = mLinkPositions;
			
			// Change the position index to the new size
			mLinkPositions = new int[mMediaObjects.size()];
			
			// Copy the old playable links over to the new array
			System.arraycopy(tmp_link_positions, 0, mLinkPositions,
					0, tmp_link_positions.length);
			
			// Append the remaining linear positions
			for (int i = tmp_link_positions.length; i < mLinkPositions.length; i++)
			{
				mLinkPositions[i] = i;
			}
			
			// If we're shuffling, swap the appended
			if (mShuffleFlag)
			{
				int new_positions = mLinkPositions.length - tmp_link_positions.length;
				
				// Swap 3x more times than there are new positions
				for (int i = 0; i < (new_positions * SHUFFLE_MULTIPLY); i++)
				{
					int pos1 = tmp_link_positions.length +
							Math.min((int)(Math.random() * new_positions), new_positions - 1);
					int pos2 = tmp_link_positions.length +
							Math.min((int)(Math.random() * new_positions), new_positions - 1);
					
					swapLinkPositions(pos1, pos2);
				}
			}
		}
	}
	
	/**
	 * ADVANCED Find the index corresponding to the original position
	 */
	private final int findLinkPosition(int position)
	{
		// This is a linear search. It returns INVALID_POSITION if the media position is absent or
		// was INVALID_POSITION.
		if (position != INVALID_POSITION)
		{
			// Find the link position
			for (int i = 0; i < mLinkPositions.length; i++)
			{
				if (mLinkPositions[i] == position)
				{
					return i;
				}
			}
		}
		
		// If we get to this, not found properly
		return INVALID_POSITION;
	}

	/**
	 * Get the position for the track that is currently set to play.
	 * 
	 * @return The position of the track that should be playing now (or paused
	 *         now), or INVALID_POSITION if no such track.
	 */
	public final int getPosition()
	{
		return (mLinkPosition != INVALID_POSITION) ?
				mLinkPositions[mLinkPosition] : INVALID_POSITION;
	}

	/**
	 * Set the position.
	 * 
	 * @param position
	 *            The position
	 */
	public final void setPosition(int position)
	{
		// A position that is not in the playlist leaves the playlist with no current slot.
		moveToPosition(position);
		sortLinkPositions();
		topCurrentPosition();
		
		// Listeners are notified only under shuffle, because only then does sortLinkPositions
		// change the order.
		if (mShuffleFlag)
		{
			notifyListeners();
		}
	}

	/**
	 * Move the playlist index to a specified position
	 * 
	 * @param position
	 *            Move to specified position
	 */
	public final void moveToPosition(int position)
	{
		mLinkPosition = findLinkPosition(position);
	}

	/**
	 * Perform one advance of the list.
	 * 
	 * The shuffle and repeat mode of the playlist are taken into account.
	 */
	public final int moveToNextPosition(boolean force)
	{
		if (mLinkPositions.length == 0)
		{
			// If there are no elements in the list, the link index is 'NA'.
			// When links are looking at an empty list, the position 'NA'.
			mLinkPosition = INVALID_POSITION;
		}
		else if (mLinkPosition == INVALID_POSITION)
		{
			// If there are elements but the media index not correct, get the
			// first one possible.
			mLinkPosition = 0;
		}
		else if (!force && mRepeatFlag == REPEAT_FLAG_MEDIA)
		{
			// If repeat is on, always advance to the same position. No need to
			// do anything here.
		}
		else if (mLinkPosition >= (mLinkPositions.length - 1))
		{
			// At the end of the list, reshuffle when shuffling
			if (mShuffleFlag)
			{
				sortLinkPositions();
				untopCurrentPosition();
				notifyListeners();
			}
			
			// When playlist repeat is enabled, advance to front
			mLinkPosition = (mRepeatFlag == REPEAT_FLAG_PLAYLIST) ?
					0 : INVALID_POSITION;
		}
		else
		{
			mLinkPosition++;
		}

		return getPosition();
	}
	
	/**
	 * Perform one step back of the list.
	 * 
	 * The shuffle and repeat mode of the playlist are taken into account.
	 */
	public final int moveToPrevPosition(boolean force)
	{
		if (mLinkPositions.length == 0)
		{
			mLinkPosition = INVALID_POSITION;
		}
		else if (mLinkPosition == INVALID_POSITION)
		{
			// Start from the end
			mLinkPosition = mLinkPositions.length - 1;
		}
		else if (!force && mRepeatFlag == REPEAT_FLAG_MEDIA)
		{
			// Media repeat mode is always the same position
		}
		else if (mLinkPosition <= 0)
		{
			// Under shuffle, stepping back from slot 0 always lands on slot 0 of a new order,
			// whatever the repeat mode is.
			if (mShuffleFlag)
			{
				// Reshuffle and untop
				sortLinkPositions();
				untopCurrentPosition();
				
				// Go to the front of the reshuffled list
				mLinkPosition = 0;
				
				notifyListeners();
			}
			else
			{
				// Wrap playlist for repeat
				mLinkPosition = (mRepeatFlag == REPEAT_FLAG_PLAYLIST) ?
						(mLinkPositions.length - 1) : 0;
			}
		}
		else
		{
			mLinkPosition--;
		}
		
		return getPosition();
	}

	/**
	 * Reset the playlist.
	 */
	public final int moveToFirstPosition()
	{
		if (mLinkPositions.length == 0)
		{
			mLinkPosition = INVALID_POSITION;
		}
		else
		{
			mLinkPosition = 0;
		}

		return getPosition();
	}

	/**
	 * Get the next media positions, depending on the shuffle mode of the
	 * playlist
	 * 
	 * @param count
	 *            Number of positions to get
	 * @return The array of positions. The array length is never greater than
	 *         the entire playlist, so you can safely call this with very large
	 *         parameters and not just to get the 'next' song.
	 */
	public final int[] getNextPositions(int count)
	{
		int[] position = new int[0];

		// Returns an empty array when the playlist is empty or count < 1.
		if (mLinkPositions.length != 0 && count >= 1)
		{
			// Initialized but not started
			if (mLinkPosition == INVALID_POSITION)
			{
				position = new int[Math.min(mLinkPositions.length, count)];

				System.arraycopy(mLinkPositions, 0, position, 0, position.length);
			}

			// Normal usage
			else
			{
				// Only slots after the current one are returned. For example, with 5 slots,
				// current slot 3 and count 10, the length is min(5-4, 10) = 1.
				position = new int[Math.min(mLinkPositions.length - (mLinkPosition + 1), count)];

				System.arraycopy(mLinkPositions, mLinkPosition + 1, position, 0, position.length);
			}
		}

		return position;
	}

	/**
	 * Get the previous media positions, depending on the shuffle mode of the
	 * playlist
	 * 
	 * @param count
	 *            Number of positions to get
	 * @return The array of positions. The array length is never greater than
	 *         the entire playlist, so you can safely call this with very large
	 *         parameters and not just to get the 'previous' song.
	 */
	public final int[] getPrevPositions(int count)
	{
		int[] position = new int[0];

		// Results are nearest first, in reverse play order. When nothing is current, they start
		// from the last slot.
		if (mLinkPositions.length != 0 && count >= 1)
		{
			// Initialized but not started
			if (mLinkPosition == INVALID_POSITION)
			{
				position = new int[Math.min(mLinkPositions.length, count)];

				for (int i = mLinkPositions.length - 1; i >= mLinkPositions.length - position.length; i--)
				{
					position[mLinkPositions.length - i - 1] = mLinkPositions[i];
				}
			}

			// Normal usage
			else
			{
				// For example, with current slot 3 and count 2, slots 2 then 1 are returned.
				position = new int[Math.min(mLinkPosition, count)];

				for (int i = mLinkPosition - 1; i >= mLinkPosition - position.length; i--)
				{
					position[mLinkPosition - i - 1] = mLinkPositions[i];
				}
			}
		}

		return position;
	}

	/**
	 * Notify the listener that the content has changed.
	 */
	private final void notifyListeners()
	{
		if (mListener != null)
		{
			mListener.onPlaylistContentChanged();
		}
	}

	/**
	 * Set a listener INSTEAD of the previous listener
	 */
	public final void setListener(Listener listener)
	{
		mListener = listener;
	}

	/**
	 * Get a listener
	 */
	public final Listener getListener()
	{
		return mListener;
	}

	/**
	 * Dump the currently active playlist to the log
	 */
	public final void logDump()
	{
		Log.e("PLAYLIST UNIT TEST", "-----------------------------");
		Log.e("PLAYLIST UNIT TEST", "Shuffle: " + ((mShuffleFlag) ? "YES" : "NO"));
		Log.e("PLAYLIST UNIT TEST", "Repeat: " + ((mRepeatFlag == REPEAT_FLAG_NONE) ?
				"NO" : (mRepeatFlag == REPEAT_FLAG_MEDIA) ? "SONG" : "PLAYLIST"));
		Log.e("PLAYLIST UNIT TEST", "Objects: " + getSize() + ", " + "Links: " + mLinkPositions.length);

		// Check integrity
		if (getSize() != mLinkPositions.length)
		{
			Log.e("PLAYLIST UNIT TEST", "INTERNAL ERROR ^^^");
			Log.e("PLAYLIST UNIT TEST", "-----------------------------\n");
			
			return;
		}

		// Dump
		Log.e("PLAYLIST UNIT TEST", "Link Position: " + mLinkPosition);
		Log.e("PLAYLIST UNIT TEST", "Position: " + getPosition());

		for (int i = 0; i < mLinkPositions.length; i++)
		{
			String line = (i == mLinkPosition) ? " > " : "   ";
			
			line += i + "[" + mLinkPositions[i] + "]" + "   ";
			line += (i == getPosition()) ? " > " : "   ";
			line += i + "[" + mMediaObjects.elementAt(i) + "]";
			
			Log.e("PLAYLIST UNIT TEST", line);
		}

		Log.e("PLAYLIST UNIT TEST", "-----------------------------\n");
	}
	
	/**
	 * Get media ID
	 * 
	 * @param obj
	 *            Playable object
	 * @return ID of the playable object
	 */
	protected abstract IdType getMediaId(MediaType obj);
}
