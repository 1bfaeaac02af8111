package com.pelvazo.common.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import com.pelvazo.common.Log;
import com.pelvazo.common.StringUtils;
import com.pelvazo.common.db.SQLUtils;
import com.pelvazo.common.model.Song;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A collection of useful static methods for Android's integrated MediaStore
 */
public class MediaStoreUtils {

	/**
	 * Add multiple audio files to a given playlist
	 * @param context
	 * @param mediaIds array of audio._id elements to add
	 * @param playlistid id of the playlist to add to
	 */
	public static void addSongsToPlaylist(Context context, int[] mediaIds, long playlistid) {
		// A null array does nothing. An empty array still reaches bulkInsert, with zero rows.
		if (mediaIds != null) {
			final int lSize = mediaIds.length;
			ContentValues lValues[] = new ContentValues[lSize];
			ContentResolver lResolver = context.getContentResolver();

			// Only the current member count is read. New entries are numbered after it, so
			// existing play orders are kept.
			final String[] cols = new String[]{"count(*)"};
			final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistid);

			int base = 0;
			Cursor lCur = null;
			try {
				lCur = lResolver.query(uri, cols, null, null, null);
				if ((lCur != null) && (lCur.moveToFirst())) {
					base = lCur.getInt(0);
				}
			} finally {
				if (lCur != null) lCur.close();
			}

			// Play orders continue from the count. For example, with 3 members and ids {7, 9},
			// song 7 gets play order 3 and song 9 gets 4. Duplicate ids are inserted as separate
			// entries.
			for (int i = 0; i < lSize; i++) {
				lValues[i] = new ContentValues();
				lValues[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, Integer.valueOf(base + i));
				lValues[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, Integer.valueOf(mediaIds[i]));
			}
			lResolver.bulkInsert(uri, lValues);
		}
	}

	/**
	 * Remove all members of the playlist with a given id
	 * @param context Android context
	 * @param playlistid Database id of the Android playlist
	 */
	public static void clearPlaylist(Context context, long playlistid) {
		// Deletes only the member rows. The playlist row itself stays, so the id can be filled
		// again.
		final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistid);
		context.getContentResolver().delete(uri, null, null);	
	}
	
	/**
	 * Add all songs from a given artist to a playlist
	 * @param context Android Context
	 * @param artistId Database id of the artist
	 * @param playlistId database id of the playlist
	 */
	public static void addArtistToPlaylist(Context context, int artistId, int playlistId) {
		// No songs found means no insert at all. The cursor is closed whether or not adding
		// throws.
		Cursor lPlaylistCursor = MediaCursorFetcher.getSongIDs(context, 0, artistId, 0, null, false);
		if (lPlaylistCursor != null) {
			try {
				final int[] lPlaylistSongIds = SQLUtils.getAllIds(lPlaylistCursor);
				if (lPlaylistSongIds != null && lPlaylistSongIds.length > 0) {
					addSongsToPlaylist(context, lPlaylistSongIds, playlistId);
				}
			} finally {
				lPlaylistCursor.close();
			}
		}
	}
	
	/**
	 * Add all songs from a given album to a playlist
	 * @param context Android Context
	 * @param albumId Database id of the album
	 * @param playlistId database id of the playlist
	 */
	public static void addAlbumToPlaylist(Context context, int albumId, int playlistId) {
		// Same as addArtistToPlaylist, but keyed by album. An empty result leaves the playlist
		// untouched.
		Cursor lPlaylistCursor = MediaCursorFetcher.getSongIDs(context, albumId, 0, 0, null, false);
		if (lPlaylistCursor != null) {
			try {
				final int[] lPlaylistSongIds = SQLUtils.getAllIds(lPlaylistCursor);
				if (lPlaylistSongIds != null && lPlaylistSongIds.length > 0) {
					addSongsToPlaylist(context, lPlaylistSongIds, playlistId);
				}
			} finally {
				lPlaylistCursor.close();
			}
		}
	}

	/**
	 * Remove multiple audio records from a playlist using their id
	 * @param context Android context
	 * @param audioIds array of audio._id elements to remove
	 * @param playlistid id of the playlist to remove from
	 * @return number of songs removed, 0 if playlist could not be found
	 */
	public static int removeSongsFromPlaylist(Context context, int[] audioIds, long playlistid) {
		// Matches on the audio id. If a song appears several times in the playlist, every
		// occurrence is removed.
		if (audioIds == null) {
			return 0;
		}
		int lSize = 0;
		ContentResolver lResolver = context.getContentResolver();
		Uri lUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistid);
		lSize = lResolver.delete(lUri, MediaStore.Audio.Playlists.Members.AUDIO_ID + makeINFromIDs(audioIds), null);
		return lSize;
	}
	
	/**
	 * Remove multiple items from a playlist using their play order
	 * @param context Android context
	 * @param playlistItemIds array of play_order values of the items to remove
	 * @param playlistid id in playlists DB of the playlist to remove from
	 * @return number of songs removed, 0 if playlist could not be found
	 */
	public static int removeItemsFromPlaylist(Context context, int[] playlistItemIds, long playlistid) {
		// Matches on play order instead of audio id, so a single slot can be removed while other
		// copies of the same song stay.
		if (playlistItemIds == null) {
			return 0;
		}
		int lSize = 0;
		ContentResolver lResolver = context.getContentResolver();
		Uri lUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistid);
		lSize = lResolver.delete(lUri, MediaStore.Audio.Playlists.Members.PLAY_ORDER + makeINFromIDs(playlistItemIds), null);
		return lSize;
	}

	/**
	 * Remove a playlist from the database
	 * @param context Android context
	 * @param playlistid playlists._id of the playlist
	 * @return number of removed rows
	 */
	public static int removePlaylist(Context context, long playlistid) {
	    // Removes the playlist row itself, unlike clearPlaylist, which only removes its members.
	    final Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistid);
	    int lSize = context.getContentResolver().delete(uri, null, null);
	    return lSize;
	}	
	
	/**
	 * Remove a set of songs from storage
	 * @param context Android context
	 * @param storageIds array of android audio.id fields of the songs
	 */
	public static void removeSongsFromStorage(Context context, int[] storageIds) {
		if (storageIds == null) {
			return;
		}
		
		// Only column 1 (DATA, the file path) is read below.
		final String[] cols = new String[]{
				MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.ALBUM_ID
		};

		// The paths are queried before the media rows are deleted, so the files can still be
		// located afterwards.
		final String lWhere = MediaStore.Audio.Media._ID + " " + makeINFromIDs(storageIds);
		Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols, lWhere, null, null);
		if (c != null){
			try {
				// first remove from media db
				context.getContentResolver().delete(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
						lWhere,
						null);
				// then from storage
				c.moveToFirst();
				// Every row advances even when delete fails or is refused, so one bad file cannot
				// stall the loop.
				while (!c.isAfterLast()){
					String name = c.getString(1);
					File f = new File(name);
					try {
						if (f.delete() == false) {
							Log.e("PelvaZo", "Failed to delete file " + name);
						}
						c.moveToNext();
					} catch (SecurityException ex) {
						// if no permission, just ignore
						c.moveToNext();
					}
				}
			} finally {
				c.close();
			}
		}
		// Observers of the whole media authority are notified even when the query returned no
		// cursor.
		context.getContentResolver().notifyChange(Uri.parse("content://media"), null);		
	}
	
	/**
	 * Remove all songs associated with an android album from storage
	 * and the MediaStore.
	 * @param context Android Context
	 * @param albumId Id of the album in the DB
	 */
	public static void removeAlbumFromStorage(Context context, int albumId) {
		// Collects the album's song ids and passes them to removeSongsFromStorage, which deletes
		// both the rows and the files.
		Cursor lPlaylistCursor = MediaCursorFetcher.getSongs(context, albumId, 0, 0, null);
		if (lPlaylistCursor != null) {
			try {
				final int[] lPlaylistSongIds = SQLUtils.getAllIds(lPlaylistCursor);
				if (lPlaylistSongIds != null && lPlaylistSongIds.length > 0) {
					removeSongsFromStorage(context, lPlaylistSongIds);
				}
			} finally {
				lPlaylistCursor.close();
			}
		}
	}
	
	/**
	 * Remove all songs associated with an android artist from storage
	 * and the MediaStore.
	 * @param context Android Context
	 * @param artistId Id of the artist in the DB
	 */
	public static void removeArtistFromStorage(Context context, int artistId) {
		Cursor lPlaylistCursor = MediaCursorFetcher.getSongs(context, 0, artistId, 0, null);
		if (lPlaylistCursor != null) {
			try {
				final int[] lPlaylistSongIds = SQLUtils.getAllIds(lPlaylistCursor);
				if (lPlaylistSongIds != null && lPlaylistSongIds.length > 0) {
					removeSongsFromStorage(context, lPlaylistSongIds);
				}
			} finally {
				lPlaylistCursor.close();
			}
		}
	}
	
	/**
	 * Remove an array of video ids from the MediaStore
	 * @param context Android Context
	 * @param ids int array of video ids in the DB
	 */
	public static void removeLocalVideoFromStorage(Context context, int[] ids) {
		if (ids == null) {
			return;
		}
		
		// Only the MediaStore rows are deleted here. Unlike audio, no files are removed.
		final String where = MediaStore.Video.Media._ID + " " + makeINFromIDs(ids);
		context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
				where, null);
		context.getContentResolver().notifyChange(Uri.parse("content://media"), null);
	}

	/**
	 * Utility method to build an SQL " IN " statement from an array
	 * of database ids.
	 * @param list array of IDs, e.g. [1, 5, 10] would create the result
	 * " IN (1,5,10)" 
	 */
	private static String makeINFromIDs(final int[] list) {
		// Produces a leading-space fragment that is appended directly after a column name, e.g.
		// [1, 5, 10] gives " IN (1,5,10)". An empty array gives " IN ()".
		StringBuilder where = new StringBuilder();
		where.append(" IN (");
		for (int i = 0; i < list.length; i++) {
			where.append(list[i]);
			if (i < list.length - 1) {
				where.append(",");
			}
		}
		where.append(")");
		return where.toString();
	}
	
	/**
	 * Creates a new playlist with given name
	 * @param context Android Context
	 * @param name name of the playlist, not null
	 * @return 0 on failure, otherwise new playlist id
	 */
	public static int createPlaylist(Context context, final String name) {
		int id = 0;
		// A name without characters skips the insert, and 0 is returned.
		if (StringUtils.hasChars(name)) {
			final ContentResolver resolver = context.getContentResolver();

			ContentValues values = new ContentValues(1);
			values.put(MediaStore.Audio.Playlists.NAME, name);
			final Uri result = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
			if (result == null) {
				return id;
			}
			
			try {
				// The new id is the last path segment of the inserted row's URI. A non-numeric
				// segment falls through to 0.
				return (int)Integer.parseInt(result.getLastPathSegment());
			} catch (NumberFormatException ex) {
				
			}
		}
		return id;
	}

   /**
     * Rename a playlist
	 * @param context Android Context
     * @param name new name of the playlist, not null
     * @return the given playlist id
     */
	public static int renamePlaylist(Context context, final String name, final int newPlaylistId) {
		// The given id is returned whether or not any row was renamed or the name was accepted.
		if (StringUtils.hasChars(name)) {
			final ContentResolver resolver = context.getContentResolver();
			
			ContentValues values = new ContentValues(1);
			values.put(MediaStore.Audio.Playlists.NAME, name);
			try {
				resolver.update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, 
						values, 
						"_id = ?", 
						new String[] { String.valueOf(newPlaylistId)});
				return newPlaylistId;
			} catch (NumberFormatException ex) {
				// fall through
			}
		}
		return newPlaylistId;
	}

	/**
	 * Generate a unique new name for a standard PelvaZo playlist
	 * @param context Android context
	 */
	public static String getDefaultPlaylistName(Context context) {
		final String[] cols = new String[]{ 
				MediaStore.Audio.Playlists.NAME };
		final ContentResolver res = context.getContentResolver();	

		Cursor c = null;
		int highest = 0;
		try {
			c = res.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, cols, null, null, null);
			// find() matches anywhere in the name, so "My Playlist 7" also counts. "\\d*" can
			// match no digits; parseInt then fails, value stays 0, and the match is ignored.
			final Pattern p = Pattern.compile("Playlist\\s+(\\d*)");

			while (c != null && c.moveToNext()) {
				String name = c.getString( c.getColumnIndexOrThrow(
						MediaStore.Audio.Playlists.NAME));
				Matcher m = p.matcher(name);					
				while (m.find()) {
					final String number = m.group(1);
					int value = 0;
					try {
						value = Integer.parseInt(number);
					} catch (Exception ex) {}
					if (value > highest) {
						highest = value;
					}
				}
			}
		} finally {
			if (c != null) c.close();
		}

		// One past the highest number found. For example, "Playlist 4" and "Playlist 12" give
		// "Playlist 13". With no matches the result is "Playlist 1".
		final int next = highest + 1;
		final String playlist = "Playlist " + next;
		return playlist;
	}

	/**
	 * Easy access to a song of one given playlist by a specific position.
	 * @param pls_id of the playlist
	 * @param pos position of the song
	 * @return the song or null of not found
	 */
	public static Song getSongAtPlaylistPos(Context ctx, int pls_id, int pos) {
		Cursor cursor = MediaCursorFetcher.getSongs(ctx,
				-1, -1, pls_id, "");
		if (cursor == null) {
			return null;
		}

		// pos is a zero-based cursor row. The cursor is closed on every path, including when Song
		// construction fails.
		if (cursor.moveToPosition(pos)) {
			try {
				Song s = new Song(ctx, cursor);
				return s;
			} catch (Song.SongNotFoundException ex) {
				// song was not found
			} finally {
				cursor.close();
			}
		} else {
			cursor.close();
		}
		return null;
	}
	
	/**
	 * Try to get the ID of a playlist from its name
	 * @param context Android Context
	 * @param name name of the playlist
	 * @return id in database or null if not found
	 */
	public static Integer getPlaylistId(Context context, String name) {
		final String[] cols = new String[]{ 
				MediaStore.Audio.Playlists._ID };
		final ContentResolver res = context.getContentResolver();
		final Cursor c = res.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, 
				cols, 
				"name = ?",
				new String[]{name},
				null);
		if (c != null) {
			try {
				c.moveToFirst();
				// With several playlists of the same name, the first row returned wins.
				if (!c.isAfterLast()){
					return c.getInt(c.getColumnIndexOrThrow(
							MediaStore.Audio.Playlists._ID));
				}
			} finally {
				c.close();
			}
		}	
		return null;
	}
	
	/**
	 * Determines the current number of songs in the Android music
	 * media database.
	 * @param ctx Android Context
	 * @return number of songs in native database
	 */
	public static int getSongCount(Context ctx) {
		Cursor ret = MediaCursorFetcher.getSongCount(ctx);
		int count = 0;
		if (ret != null) {
			try {
				if (ret.moveToFirst()) {
					count = ret.getInt(0);
				}
			} finally {
				if (ret != null) {
					ret.close();
				}
			}
		}
		return count;
	}

	/**
	 * Set the ringtone on a song
	 * @param id
	 * @return title of the ringtone
	 */
    public static String setRingtone(Context context, long id) {
        // Save the name of the ringtone
        String ringtoneName = null;
        final ContentResolver resolver = context.getContentResolver();
        // Set the flag in the database to mark this as a ringtone
        final Uri ringUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        try {
            final ContentValues values = new ContentValues(2);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, "1");
            values.put(MediaStore.Audio.Media.IS_ALARM, "1");
            resolver.update(ringUri, values, null, null);
        } catch (UnsupportedOperationException ex) {
            return null;
        }

        // Get the display name of the ringtone, based on the id
        Cursor cursor = resolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE},
                MediaStore.Audio.Media._ID + "=" + id,
                null,
                null);
    
        if (cursor != null){
	        try {
			    // The system ringtone is set only when exactly one row has this id. The
			    // IS_RINGTONE and IS_ALARM flags have already been written by then.
			    if (cursor.getCount() == 1) {
			        // Set the system setting to make this the current ringtone
			        cursor.moveToFirst();
			        // Stores the content URI of the song, not its title or file path.
			        Settings.System.putString(resolver, Settings.System.RINGTONE, ringUri.toString());
			        // Save the name of the ringtone
			        ringtoneName = cursor.getString(2);			
			    } else {
			    	return null;
			    }
	        } finally {
	            cursor.close();
	        }
		}
	    return ringtoneName;
    }

    /**
     * Get the name of a playlist based on the ID
     * @param ctx Context
     * @param currentPlaylistId
     * @return name of playlist, null if not found
     */
	public static String getPlaylistName(Context ctx, int currentPlaylistId) {
		final String[] cols = new String[]{ 
				MediaStore.Audio.Playlists.NAME };
		final ContentResolver res = ctx.getContentResolver();
		final Cursor c = res.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, cols, 
				"_id = ?",
				new String[]{String.valueOf(currentPlaylistId)},
				null);
		if (c != null) {
			try {
				c.moveToFirst();
				if (!c.isAfterLast()){
					String name = c.getString(c.getColumnIndexOrThrow(
							MediaStore.Audio.Playlists.NAME));
					return name;
				}
			} finally {
				c.close();
			}
		}
		return null;
	}

	/**
	 * Determines whether or not the MediaStore is currently scanning for new media
	 * @param context Android Context
	 */
	public static boolean isMediaScannerScanning(Context context) {
		boolean result = false;
		final ContentResolver res = context.getContentResolver();
		Cursor cursor = null;
		try {
			cursor = res.query(MediaStore.getMediaScannerUri(), new String[] { MediaStore.MEDIA_SCANNER_VOLUME }, null, null, null);
			if (cursor != null && cursor.getCount() == 1) {
				cursor.moveToFirst();
				// True only while the external volume is being scanned. Scans of other volumes
				// report false.
				result = "external".equals(cursor.getString(0));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

    /**
     * Try to find a matching media item in the android DB based on the filename
     * @param ctx Android Context
     * @param filename media._data field
     * @return id value of the item or 0 if not found
     */
	public static int getSongIdFromPath(Context ctx, final String filename) {
		int id = 0;
		// Only rows flagged IS_MUSIC match. If several rows share the path, the first in TITLE_KEY
		// order is used.
		final String sortOrder = MediaStore.Audio.Media.TITLE_KEY;
		StringBuilder where = new StringBuilder();
		where.append(MediaStore.Audio.Media.DATA + " = ?");
		
		final ContentResolver res = ctx.getContentResolver();
		final String[] cols = new String[]{ MediaStore.Audio.Media._ID };

		where.append(" AND " + MediaStore.Audio.Media.IS_MUSIC + "=1");
		
		final Cursor ret = res.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
				cols, where.toString(), new String[]{filename}, sortOrder);

		if (ret != null) {
			try {
				if (ret.moveToFirst()) {
					id = ret.getInt(0);
				}
			} catch (Exception e) {
			} finally {
			    if(ret != null)
			    {
			        ret.close();
			    }
			}
		}
		return id;
	}
	
	/**
	 * Determine whether Android media store provides a valid artist and title for the song
	 * @param s the song to check
	 * @return true if Song is non-null and valid title/artist data is contained, false otherwise
	 */
	public static boolean songHasArtistTitle(Song s) {
		return (s == null) ? false : (isStringValidMetaData(s.artist) 
				&& isStringValidMetaData(s.title));
	}
	
	/**
	 * MediaStore fills missing tags with "<unknown>", so that value counts as absent, as do null
	 * and empty strings.
	 */
	public static boolean isStringValidMetaData(String s) {
		return StringUtils.hasChars(s) && !"<unknown>".equals(s);
	}
}
