/*
 * Builds MediaStore queries against external storage for artists, albums, songs, playlists and
 * videos, mostly handing the open cursor back to the caller. Most query methods follow one
 * pattern: a base "column != ''" condition, an optional filter split on spaces into one LIKE
 * clause per word, ids inlined as integers, then appendHiddenWhere to exclude fixed values. Where
 * SORT_TEMPLATE's computed column is projected, ORDER BY uses it so rows tagged UNKNOWN_STRING
 * sort after named ones. getNativeSongIds, getArtistById and fetchLocalVideos read rows
 * themselves. setSongTypeBySongId writes back a song's type flags.
 */
package com.pelvazo.common.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.pelvazo.common.Log;
import com.pelvazo.common.StringUtils;
import com.pelvazo.common.model.Song;
import com.pelvazo.common.model.Video;

import java.text.Collator;

public class MediaCursorFetcher {

	/**
	 * Tag value compared against in SORT_TEMPLATE's CASE expression and replaced by a resource
	 * string in formatString.
	 */
	public static final String UNKNOWN_STRING = "<unknown>";
	private static final String SORT_COLUMN = "sort_column";
	/**
	 * Formatted with a column name, e.g. artist, it yields "case when [artist]='<unknown>' then
	 * '1' else '0' end 'sort_column'"; an unknown artist gets '1' and sorts after every '0' row
	 * when ORDER BY starts with SORT_COLUMN.
	 */
	private static final String SORT_TEMPLATE = "case when [%s]='" + UNKNOWN_STRING
	  + "' then '1' else '0' end '" + SORT_COLUMN + "'";
	
	/**
	 * Unavoidably, some apps get included as songs that shouldn't be.
	 * We'll just hide them from the query and pretend they don't exist
	 */
	private static final String[] HIDDEN_SONG_ARTISTS = new String[] {"www.slotradio.com"};
	/**
	 * Same role as HIDDEN_SONG_ARTISTS, passed to appendHiddenWhere against album names here and
	 * song titles in the next array.
	 */
	private static final String[] HIDDEN_SONG_ALBUMS = new String[] {"SanDisk"};
	private static final String[] HIDDEN_SONG_TITLES = new String[] {"slotRadio+"};
	
	
	/**
	 * Query and return an artist cursor, sorted alphabetically
	 * @param filter if specified, a query string
	 * @param ctx - activity context
	 * @return a cursor over the matching artists
	 */
	public static Cursor getArtists(Context ctx, String filter) {
		// build the filter information
		String where = MediaStore.Audio.Artists.ARTIST + " != ''";
		// Stays null when there is no filter, so the query then has no placeholders to bind.
		String[] whereArgs = null;
		if(filter != null) {
			where += " AND " + MediaStore.Audio.Artists.ARTIST_KEY + " LIKE ?";
			// The filter is converted with MediaStore.Audio.keyFor so it compares against the
			// stored ARTIST_KEY column; the surrounding % lets it match anywhere in the key.
			whereArgs = new String[] { "%" + MediaStore.Audio.keyFor(filter) + "%" };
		}

		// The last entry is the computed SORT_COLUMN expression, which must be projected for the
		// ORDER BY below to reference it.
		String[] projection = new String[] { MediaStore.Audio.Artists._ID,
				MediaStore.Audio.Artists.ARTIST, 
		  		MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
		  		MediaStore.Audio.Artists.NUMBER_OF_TRACKS,
		  		String.format(SORT_TEMPLATE, MediaStore.Audio.Artists.ARTIST) };
		
		ContentResolver res = ctx.getContentResolver();
		where = appendHiddenWhere(where, MediaStore.Audio.Artists.ARTIST, HIDDEN_SONG_ARTISTS);
		// Sorts unknown artists last, then by name with the LOCALIZED collation so the order
		// follows the device locale.
		Cursor ret = res.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, projection, where, whereArgs,
				SORT_COLUMN + ", " + MediaStore.Audio.Artists.ARTIST + " COLLATE LOCALIZED");
		return ret;
	}

	/**
	 * Query and return an album cursor, sorted alphabetically
	 * @param filter if specified, a query string
	 * @param ctx - activity context
	 *
	 * @return a cursor over the matching albums
	 */
	public static Cursor getAlbums(Context ctx, String filter) {
		// build the filter information
		String where = MediaStore.Audio.Albums.ALBUM + " != ''";
		String[] whereArgs = null;
		if(filter != null) {
			where += " AND " + MediaStore.Audio.Albums.ALBUM_KEY + " LIKE ?";
			whereArgs = new String[] { "%" + MediaStore.Audio.keyFor(filter) + "%" };
		}
        // Mirrors getArtists on the albums table, again projecting the sort expression used in
        // ORDER BY.
        String[] projection = new String[] { MediaStore.Audio.Albums._ID,
        		MediaStore.Audio.Albums.ALBUM,
        		String.format(SORT_TEMPLATE, MediaStore.Audio.Albums.ALBUM) };

		ContentResolver res = ctx.getContentResolver();
		where = appendHiddenWhere(where, MediaStore.Audio.Albums.ALBUM, HIDDEN_SONG_ALBUMS);
        Cursor ret = res.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection, where, whereArgs,
        		SORT_COLUMN + ", " + MediaStore.Audio.Albums.ALBUM + " COLLATE LOCALIZED");
        return ret;
	}
	
	/**
	 * Looks up the media-store row id of each song by exact artist, album and title; the result
	 * array is parallel to songs, and any song with no match keeps Java's default 0.
	 */
	public static int[] getNativeSongIds(Context context, Song[] songs) {
		ContentResolver res = context.getContentResolver();
		final String[] projection = new String[] { BaseColumns._ID };
		final int[] songIds = new int[songs.length];
		// Plain equality, so a song only matches when all three strings match the stored values.
		final String selection = MediaStore.Audio.Media.ARTIST
				+ "=? AND " + MediaStore.Audio.Media.ALBUM
				+ "=? AND " + MediaStore.Audio.Media.TITLE + "=?";
		for (int i=0; i < songs.length; i++) {
			Song song = songs[i];
			final String[] selectionArgs = new String[] {
					song.artist, song.album, song.title };
			Cursor cursor = null;
			try {
				cursor = res.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						projection, selection, selectionArgs, null);
				// Only the first matching row is used when several tracks share artist, album and
				// title.
				if (cursor != null && cursor.moveToFirst()) {
					songIds[i] = cursor.getInt(0);
				}
			} finally {
				if (cursor != null) {
					// Each per-song cursor is closed inside the loop so at most one is open at a
					// time.
					cursor.close();
				}
			}
		}
		return songIds;
	}
	
	/**
	 * Passes -1 as album_id, which the album_id > 0 check treats as no album restriction.
	 */
	public static Cursor getAlbums(Context ctx, int artist_id, String filter) {
		return getAlbums(ctx, artist_id, filter, -1);
	}
	
	/**
	 * Query and return an album cursor, sorted alphabetically
	 * @param filter if specified, a query string
	 * @param ctx - activity context
	 * @return a cursor over the matching albums
	 */
	public static Cursor getAlbums(Context ctx, int artist_id, String filter, int album_id) {
		
        // The where clause is built in a StringBuilder because it gains one clause per filter word
        // plus the optional album id clause.
        final StringBuilder where = new StringBuilder();
        where.append(MediaStore.Audio.Media.ALBUM + " != ''");

        // parse the query
        String[] selectionArgs = null;
        if(filter != null) {
	        String[] searchWords = filter.split(" "); 
	        selectionArgs = new String[searchWords.length];
	        Collator col = Collator.getInstance();
	        col.setStrength(Collator.PRIMARY);
	
	        for (int i = 0; i < searchWords.length; i++) {
	            selectionArgs[i] = "%"+MediaStore.Audio.keyFor(searchWords[i])+"%";
	        }
	
	        // Each word adds "artist_key||album_key LIKE ?" joined with AND, matched positionally
	        // with selectionArgs; for "abbey road" both words must appear somewhere in the
	        // concatenated artist and album keys.
	        for (int i = 0; i < searchWords.length; i++) {
	            where.append(" AND ");
	            where.append(MediaStore.Audio.Media.ARTIST_KEY+"||");
	            where.append(MediaStore.Audio.Media.ALBUM_KEY + " LIKE ?");
	        }
        }

        // Inlined as an integer, so a positive album_id narrows the result to that single album
        // row.
        if(album_id > 0) {
        	where.append(" AND ");
        	where.append(BaseColumns._ID + " = " + album_id);
        }
        // Hidden album names are excluded in both branches below because the same whereStr is
        // passed to each query.
        String whereStr = appendHiddenWhere(where.toString(), MediaStore.Audio.Albums.ALBUM, HIDDEN_SONG_ALBUMS);
        ContentResolver res = ctx.getContentResolver();
        Cursor ret;

        // With an artist, the per-artist albums URI is used, which supplies
        // NUMBER_OF_SONGS_FOR_ARTIST; its projection has no sort expression, so ordering is by
        // album name alone.
        if(artist_id > 0) {
	        String[] projection = new String[] { MediaStore.Audio.Albums._ID,
	        		MediaStore.Audio.Albums.ALBUM,
	        		MediaStore.Audio.Albums.ALBUM_KEY,
	        		MediaStore.Audio.Albums.ARTIST,
	        		MediaStore.Audio.Albums.NUMBER_OF_SONGS,
	        		MediaStore.Audio.Albums.NUMBER_OF_SONGS_FOR_ARTIST,
	        		MediaStore.Audio.Albums.ALBUM_ART };
        	// getContentUri("external", artist_id) builds the albums-of-artist URI on external
        	// storage.
        	ret = res.query(MediaStore.Audio.Artists.Albums.getContentUri("external", artist_id), projection, whereStr,
	        		selectionArgs, MediaStore.Audio.Albums.ALBUM + " COLLATE LOCALIZED");
        } else {        
	        String[] projection = new String[] { MediaStore.Audio.Albums._ID,
	        		MediaStore.Audio.Albums.ALBUM,
	        		MediaStore.Audio.Albums.ALBUM_KEY,
	        		MediaStore.Audio.Albums.ARTIST,
	        		MediaStore.Audio.Albums.NUMBER_OF_SONGS,
	        		MediaStore.Audio.Albums.ALBUM_ART,
	        		String.format(SORT_TEMPLATE, MediaStore.Audio.Albums.ALBUM) };
	        ret = res.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection, whereStr,
	        		selectionArgs, SORT_COLUMN + ", " + MediaStore.Audio.Albums.ALBUM + " COLLATE LOCALIZED");
        }
        return ret;
	}
	
	
	/**
	 * Query and return a song cursor, sorted alphabetically
	 * @param filter if specified, a query string
	 * @param ctx - activity context
	 * @return a cursor over the matching songs
	 */
	public static Cursor getSongs(Context ctx, int album_id, int artist_id, int playlist_id, String filter) {
		
        // Without an album, titles are ordered after SORT_COLUMN so unknown titles come last; with
        // an album, track order is used.
        String sortOrder = MediaStore.Audio.Media.TITLE;
        if(album_id > 0) sortOrder = MediaStore.Audio.Media.TRACK;
        else sortOrder = SORT_COLUMN + ", " + sortOrder;

        // build the filter information
        final StringBuilder where = new StringBuilder();
        where.append(MediaStore.Audio.Media.TITLE + " != ''");
        
        String[] selectionArgs = null;
        if(filter != null) {
	        // parse the query
	        String[] searchWords = filter.split(" "); 
	        selectionArgs = new String[searchWords.length];
	        Collator col = Collator.getInstance();
	        col.setStrength(Collator.PRIMARY);
	        for (int i = 0; i < searchWords.length; i++) {
	            selectionArgs[i] = "%"+MediaStore.Audio.keyFor(searchWords[i])+"%";
	        }
	
	        // Same per-word LIKE pattern as getAlbums, but the concatenation also includes
	        // TITLE_KEY, so a word may match the artist, album or title.
	        for (int i = 0; i < searchWords.length; i++) {
	            where.append(" AND ");
	            where.append(MediaStore.Audio.Media.ARTIST_KEY+"||");
	            where.append(MediaStore.Audio.Media.ALBUM_KEY+"||");
	            where.append(MediaStore.Audio.Media.TITLE_KEY + " LIKE ?");
	        }
        }

        // add the playlist filter, if specified
        ContentResolver res = ctx.getContentResolver();
        Cursor ret;
        // The playlist branch queries the playlist members URI and applies only the text filter
        // and hidden titles; album_id, artist_id and the IS_MUSIC condition are used only in the
        // other branch.
        if(playlist_id > 0) {
            // AUDIO_ID is aliased to _ID so code reading the _ID column gets the song's media id
            // rather than the playlist-member id.
            String[] projection = new String[] { MediaStore.Audio.Playlists.Members.AUDIO_ID+" as "+MediaStore.Audio.Media._ID,
            		MediaStore.Audio.Media.TITLE,
            		MediaStore.Audio.Media.TITLE_KEY,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.ALBUM, 
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.ARTIST_ID,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.TRACK,
                    MediaStore.Audio.Playlists.Members.PLAY_ORDER,
                    MediaStore.Audio.Playlists.Members._ID,
                    String.format(SORT_TEMPLATE, MediaStore.Audio.Media.TITLE)};
            
            // Playlist order replaces the title or track order chosen above.
            sortOrder = MediaStore.Audio.Playlists.Members.PLAY_ORDER;
            String whereStr = appendHiddenWhere(where.toString(), MediaStore.Audio.Media.TITLE, HIDDEN_SONG_TITLES);
	        ret = res.query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlist_id),
	                projection, 
	                whereStr, 
	                selectionArgs,
	                sortOrder);
        } else {
	        String[] projection = new String[] {
	        		MediaStore.Audio.Media._ID,
	        		MediaStore.Audio.Media.TITLE,
	        		MediaStore.Audio.Media.TITLE_KEY,
	                MediaStore.Audio.Media.DATA,
	                MediaStore.Audio.Media.ALBUM, 
	                MediaStore.Audio.Media.ARTIST,
	                MediaStore.Audio.Media.ARTIST_ID,
	                MediaStore.Audio.Media.DURATION,
	                String.format(SORT_TEMPLATE, MediaStore.Audio.Media.TITLE)};
	
	
	        // add the album or artist filter, if specified
	        if(album_id > 0) {
	        	where.append(" AND " + MediaStore.Audio.Media.ALBUM_ID + "=" + album_id);
	        	// album_id > 0 already set sortOrder to TRACK above, so this keeps the album's
	        	// tracks in track order.
	        	sortOrder = MediaStore.Audio.Media.TRACK + ", " + sortOrder;
	        }

	        // Artist and album filters combine with AND when both are given.
	        if(artist_id > 0) {
	        	where.append(" AND " + MediaStore.Audio.Media.ARTIST_ID + "=" + artist_id);
	        }
	        
	        // only audio flagged as music
	        where.append(" AND " + MediaStore.Audio.Media.IS_MUSIC + "=1");
	        
	        // execute the query
	        String whereStr = appendHiddenWhere(where.toString(), MediaStore.Audio.Media.TITLE, HIDDEN_SONG_TITLES);
	        ret = res.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, whereStr,
	        		selectionArgs, sortOrder);
        }
        return ret;
	}

	/**
	 * Same selection rules as getSongs, but projects only the id plus the sort expression; random
	 * swaps the ORDER BY for SQLite's random() to give a shuffled id list.
	 */
	public static Cursor getSongIDs(Context ctx, int album_id, int artist_id, int playlist_id, String filter, boolean random) {
        String sortOrder = MediaStore.Audio.Media.TITLE;
        if(album_id > 0) sortOrder = MediaStore.Audio.Media.TRACK;
        else sortOrder = SORT_COLUMN + ", " + sortOrder;
       
        // build the filter information
        final StringBuilder where = new StringBuilder();
        where.append(MediaStore.Audio.Media.TITLE + " != ''");

        String[] selectionArgs = null;
        if(filter != null) {
	        // parse the query
	        String[] searchWords = filter.split(" ");
	        selectionArgs = new String[searchWords.length];
	        Collator col = Collator.getInstance();
	        col.setStrength(Collator.PRIMARY);
	        for (int i = 0; i < searchWords.length; i++) {
	            selectionArgs[i] = "%"+MediaStore.Audio.keyFor(searchWords[i])+"%";
	        }
	
	        for (int i = 0; i < searchWords.length; i++) {
	            where.append(" AND ");
	            where.append(MediaStore.Audio.Media.ARTIST_KEY+"||");
	            where.append(MediaStore.Audio.Media.ALBUM_KEY+"||");
	            where.append(MediaStore.Audio.Media.TITLE_KEY + " LIKE ?");
	        }
        }
        
        // add the playlist filter, if specified
        ContentResolver res = ctx.getContentResolver();
        Cursor ret;
        if(playlist_id > 0) {
            String[] projection = new String[] {
            		MediaStore.Audio.Playlists.Members.AUDIO_ID,
                    String.format(SORT_TEMPLATE, MediaStore.Audio.Media.TITLE)};
            
            // random() is evaluated by SQLite per row, so each query returns a new order.
            if(random) {
            	sortOrder = "random()";
            } else {
                sortOrder = MediaStore.Audio.Playlists.Members.PLAY_ORDER;
            }

            String whereStr = appendHiddenWhere(where.toString(), MediaStore.Audio.Media.TITLE, HIDDEN_SONG_TITLES);
            ret = res.query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlist_id),
	                projection, 
	                whereStr, 
	                selectionArgs,
	                sortOrder);
        } else {
	        // Here the id column is _ID, whereas the playlist branch returns it under the AUDIO_ID
	        // name.
	        String[] projection = new String[] {
	        		MediaStore.Audio.Media._ID,
	                String.format(SORT_TEMPLATE, MediaStore.Audio.Media.TITLE)};
	        
	        // add the album or artist filter, if specified
	        if(album_id > 0) {
	        	where.append(" AND " + MediaStore.Audio.Media.ALBUM_ID + "=" + album_id);
	        	sortOrder = MediaStore.Audio.Media.TRACK + ", " + sortOrder;
	        }
	
	        if(artist_id > 0) {
	        	where.append(" AND " + MediaStore.Audio.Media.ARTIST_ID + "=" + artist_id);
	        }
	        
	        // only audio flagged as music
	        where.append(" AND " + MediaStore.Audio.Media.IS_MUSIC + "=1");
	
	        // execute the query
	        if(random) {
	            // Set after the album branch, so random overrides track order as well.
	            sortOrder = "random()";
	        }

	        String whereStr = appendHiddenWhere(where.toString(), MediaStore.Audio.Media.TITLE, HIDDEN_SONG_TITLES);
	        ret = res.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, whereStr,
	        		selectionArgs, sortOrder);
        }
        return ret;	
	}
	
	/**
	 * Returns a cursor with zero or one row for the id, including the type flags that
	 * setSongTypeBySongId writes; the caller closes it.
	 */
	public static Cursor getSongById(Context ctx, int songId) {
        // build the filter information
        String where = MediaStore.Audio.Media._ID + "=" + songId;

        String[] projection = new String[] {
        		MediaStore.Audio.Media._ID,
        		MediaStore.Audio.Media.TITLE,
        		MediaStore.Audio.Media.TITLE_KEY,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM, 
                MediaStore.Audio.Media.ALBUM_ID, 
                MediaStore.Audio.Media.TRACK, 
                MediaStore.Audio.Media.ARTIST, 
                MediaStore.Audio.Media.ARTIST_ID, 
                MediaStore.Audio.Media.DURATION, 
                MediaStore.Audio.Media.YEAR, 
                MediaStore.Audio.Media.IS_ALARM, 
                MediaStore.Audio.Media.IS_MUSIC, 
                MediaStore.Audio.Media.IS_NOTIFICATION, 
                MediaStore.Audio.Media.IS_PODCAST, 
                MediaStore.Audio.Media.IS_RINGTONE};


        // execute the query
	        ContentResolver res = ctx.getContentResolver();
        Cursor ret = res.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, where, 
        		null, null);

        return ret;
	}
	
	/**
	 * Takes the artist name from the first media row with that artist id; returns null when the
	 * query yields no cursor or no rows.
	 */
	public static String getArtistById(Context ctx, int artistId) {
        // build the filter information
        String where = MediaStore.Audio.Media.ARTIST_ID + "=" + artistId;

        String[] projection = new String[] {
        		MediaStore.Audio.Media.ARTIST
                };


        // execute the query
	        ContentResolver res = ctx.getContentResolver();
        Cursor cursor = res.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, where, 
        		null, null);

        String artist = null;

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // The cursor is closed in finally whether or not a row was read.
                    artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)); 
                }
            } finally {
                cursor.close();
            }
        }
		
		return artist;
	}
	
	/**
	 * Queries the media table, so the cursor has one row per track on the album, each carrying
	 * artist and album; the caller reads the first and closes it.
	 */
	public static Cursor getAlbumAndArtistByAlbumId(Context ctx, int albumId) {
        // build the filter information
        String where = MediaStore.Audio.Media.ALBUM_ID + "=" + albumId;

        String[] projection = new String[] {
        		MediaStore.Audio.Media.ARTIST,
        		MediaStore.Audio.Media.ALBUM
                };


        // execute the query
	        ContentResolver res = ctx.getContentResolver();
        Cursor cursor = res.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, where, 
        		null, null);
		
		return cursor;
	}
	
	/**
	 * Maps the UNKNOWN_STRING tag to the given string resource and passes any other value,
	 * including null, through unchanged.
	 */
	public static String formatString(Context ctx, String str, int res) {
		if(UNKNOWN_STRING.equals(str))
			return ctx.getString(res);
		else
			return str;
	}
	
	/**
	 * Playlists sorted by name; each filter word adds a NAME LIKE clause, so all words must occur
	 * in the name.
	 */
	public static Cursor getPlaylists(Context ctx, String filter) {
        // build the filter information
        final StringBuilder where = new StringBuilder();
        where.append(MediaStore.Audio.Playlists.NAME + " != ''");
        
        String[] searchWords = null;
        String[] projection = new String[] {
        		MediaStore.Audio.Playlists._ID,
        		MediaStore.Audio.Playlists.NAME};
        
        String selectionArgs[] = null;
        if(filter != null) {
        	searchWords = filter.split(" "); 
	        selectionArgs = new String[searchWords.length];
	        Collator col = Collator.getInstance();
	        col.setStrength(Collator.PRIMARY);
	        for (int i = 0; i < searchWords.length; i++) {
	        	// Words are used as typed, not passed through keyFor, because NAME is matched
	        	// directly rather than a key column.
	        	selectionArgs[i] = "%"+searchWords[i]+"%";
	        }
	        for (int i = 0; i < searchWords.length; i++) {
	            where.append(" AND ");
	            where.append(MediaStore.Audio.Playlists.NAME + " LIKE ?");
	        }
        }

        String whereclause = where.toString();

        ContentResolver res = ctx.getContentResolver();
        Cursor ret = res.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, projection, whereclause, selectionArgs,
        		MediaStore.Audio.Playlists.NAME);
        return ret;
	}
	
	/**
	 * Query and return a cursor encompassing all songs added in the past two weeks
	 * @param ctx - activity context
	 * @return a cursor over the matching songs, newest first
	 */
	public static Cursor getRecentlyAdded(Context ctx, String filter) {
		
		Log.d("MediaCursorFetcher", "pulling recently added songs");
		// Track columns for the recently added list, without the sort expression since ordering is
		// by DATE_ADDED.
		String[] projection = new String[] {
        		MediaStore.Audio.Media._ID,
        		MediaStore.Audio.Media.TITLE,
        		MediaStore.Audio.Media.TITLE_KEY,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM, 
                MediaStore.Audio.Media.ALBUM_ID, 
                MediaStore.Audio.Media.TRACK, 
                MediaStore.Audio.Media.ARTIST, 
                MediaStore.Audio.Media.ARTIST_ID, 
                MediaStore.Audio.Media.DURATION};

        // build the filter information
        final StringBuilder where = new StringBuilder();
        where.append(MediaStore.Audio.Media.TITLE + " != ''");

        String[] selectionArgs = null;
        if(filter != null) {
            // parse the query
            String[] searchWords = filter.split(" ");
            selectionArgs = new String[searchWords.length];
            Collator col = Collator.getInstance();
            col.setStrength(Collator.PRIMARY);

            for (int i = 0; i < searchWords.length; i++) {
                selectionArgs[i] = "%"+MediaStore.Audio.keyFor(searchWords[i])+"%";
            }

            // Same per-word filter as getSongs over artist, album and title keys.
            for (int i = 0; i < searchWords.length; i++) {
                where.append(" AND ");
                where.append(MediaStore.Audio.Media.ARTIST_KEY+"||");
                where.append(MediaStore.Audio.Media.ALBUM_KEY+"||");
                where.append(MediaStore.Audio.Media.TITLE_KEY + " LIKE ?");
            }
        }
        
        // filter for date included
        int TWO_WEEKS = 60 * 60 * 24 * 14;
        where.append(" AND " + MediaStore.Audio.Media.DATE_ADDED + ">");
        where.append((System.currentTimeMillis()/1000) - TWO_WEEKS);


        // execute the query
        String whereStr = appendHiddenWhere(where.toString(), MediaStore.Audio.Media.TITLE, HIDDEN_SONG_TITLES);

        // The where clause now keeps rows whose DATE_ADDED, which MediaStore stores in seconds,
        // exceeds currentTimeMillis()/1000 minus 1,209,600 (60*60*24*14); the DESC order then
        // lists the newest first.
        ContentResolver res = ctx.getContentResolver();
        Cursor ret = res.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, whereStr, selectionArgs,
        		MediaStore.Audio.Media.DATE_ADDED + " DESC");
        return ret;
	}
	
	/**
	 * Videos whose title contains every filter word, ordered by title or by random() when random
	 * is set.
	 */
	public static Cursor getLocalVideos(Context ctx, String filter, boolean random) {
        // build the filter information
        final StringBuilder where = new StringBuilder();
        where.append(MediaStore.Video.VideoColumns.TITLE + " != ''");
        
        String[] selectionArgs = null;
        if(filter != null) {
	        // parse the query
	        String[] searchWords = filter.split(" "); 
	        selectionArgs = new String[searchWords.length];
	        Collator col = Collator.getInstance();
	        col.setStrength(Collator.PRIMARY);
	
	        for (int i = 0; i < searchWords.length; i++) {
	            // Raw words rather than keyFor, since TITLE is matched directly.
	            selectionArgs[i] = "%"+searchWords[i]+"%";
	        }
	
	        for (int i = 0; i < searchWords.length; i++) {
	            where.append(" AND ");
	            where.append(MediaStore.Video.VideoColumns.TITLE + " LIKE ?");
	        }
        }
        
        ContentResolver res = ctx.getContentResolver();
        String[] projection = new String[] { MediaStore.Video.VideoColumns._ID,
        		MediaStore.Video.VideoColumns.TITLE,
        		MediaStore.Video.VideoColumns.ARTIST,
                MediaStore.Video.VideoColumns.DATA,
                MediaStore.Video.VideoColumns.DURATION};

        String sortOrder = MediaStore.Video.VideoColumns.TITLE;
        if(random)
        	sortOrder = "random()";
        Cursor ret = res.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, where.toString(), selectionArgs,
        		sortOrder);
        return ret;
	}
	
	/**
	 * Returns a cursor with the same columns as getLocalVideos, holding zero or one row for the
	 * id.
	 */
	public static Cursor getLocalVideoById(Context ctx, int videoId) {
        // build the filter information
        String where = MediaStore.Video.VideoColumns._ID + "=" + videoId;

        ContentResolver res = ctx.getContentResolver();
        String[] projection = new String[] { MediaStore.Video.VideoColumns._ID,
        		MediaStore.Video.VideoColumns.TITLE,
        		MediaStore.Video.VideoColumns.ARTIST,
                MediaStore.Video.VideoColumns.DATA,
                MediaStore.Video.VideoColumns.DURATION};

        Cursor ret = res.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, 
        		where, null, null);
        return ret;
	}
	
	
	/**
	 * Copies every row of a cursor from getLocalVideos or getLocalVideoById into Video objects,
	 * optionally shuffled; returns null for a null or empty cursor and leaves closing the cursor
	 * to the caller.
	 */
	public static Video[] fetchLocalVideos(Cursor cursor, boolean randomize) {
		// moveToFirst is also the first positioning call, so the do-while below starts on row 0.
		if(cursor == null || cursor.getCount() == 0 || !cursor.moveToFirst())
			return null;

		int i = 0;
		Video[] ret = new Video[cursor.getCount()];

		Video tmp;
		do {
			tmp = new Video();
			// The long _ID is narrowed to int to fit mylibrary_id.
			tmp.mylibrary_id = (int)cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID));
			tmp.song_title = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.TITLE));
			tmp.artist = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.ARTIST));
			tmp.hq_url = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
			// Only the file path is available locally, so both quality URLs point to the same DATA
			// path.
			tmp.lq_url = tmp.hq_url;
			ret[i++] = tmp;
		} while(cursor.moveToNext());

		if(randomize && ret.length > 1) {
			int ix;

			// Shuffles in place by swapping each slot i with a random index in i..length-1. It is
			// skipped for 0 or 1 items.
			for(i = 0; i < ret.length; i++) {
				// Math.random() is in [0, 1), so ix falls in i..length-1; with length 5 and i = 2
				// it is 2, 3 or 4.
				ix = i + (int)(Math.random() * (ret.length - i));
				tmp = ret[i];
				ret[i] = ret[ix];
				ret[ix] = tmp;
			}
		}
		
		return ret;
	}
	
	
	/**
	 * Projects count(*) over all media rows except hidden titles; the caller reads the single
	 * value and closes the cursor.
	 */
	public static Cursor getSongCount(Context ctx) {
		
        // build the where argument that excludes the hidden titles
        ContentResolver res = ctx.getContentResolver();
        String[] projection = new String[] { "count(*)" };
        // With a null where, appendHiddenWhere returns just the NOT IN clause without a leading
        // AND.
        String where = appendHiddenWhere(null, MediaStore.Audio.Media.TITLE, HIDDEN_SONG_TITLES);
        Cursor ret = res.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, where, 
        		null, null);
        return ret;
	}

	/**
	 * Appends "(field NOT IN('a', 'b'))" to where, prefixed with " AND " only when where has
	 * characters; with no hidden values it returns where, or "" when where is empty.
	 */
	private static String appendHiddenWhere(String where, String field, String[] hiddenValues) {
		String hiddenWhere = "";
		if(hiddenValues.length > 0) {
			hiddenWhere = (StringUtils.hasChars(where) ? " AND " : "") 
				+ "(" + field + " NOT IN(";
			
	        for(int i=0;i < hiddenValues.length; i++) {
	        	// Values are inlined as single-quoted SQL literals separated by commas rather than
	        	// bound as arguments.
	        	hiddenWhere += (i == 0 ? "" : ", ") + "'" + hiddenValues[i] + "'";
	        }
	        
	        hiddenWhere += "))";
		}
        
        return StringUtils.hasChars(where) ? (where + hiddenWhere) : hiddenWhere;
	}

	/**
	 * Holds one song-count cursor from open until close; close closes it only if still open and
	 * clears the field, so repeated close calls do nothing.
	 */
	public static class KeepAliveBond {
		Cursor mCursor = null;
		public void open(Context ctx) {
			mCursor = MediaCursorFetcher.getSongCount(ctx);
		}
		public void close() {
			if(mCursor != null) {
				if(!mCursor.isClosed()) mCursor.close();
				mCursor = null;
			}
		}
	}

	/**
	 * Artist row by id from the artists table, with id and name only; the caller closes the
	 * cursor.
	 */
	public static Cursor getArtistByIdAsCursor(Context ctx, int artistId) {
		        // build the filter information
		        String where = MediaStore.Audio.Artists._ID + "=" + artistId;
		
		        String[] projection = new String[] {
		        		MediaStore.Audio.Artists._ID,
		        		MediaStore.Audio.Artists.ARTIST
		                };
		
		        ContentResolver res = ctx.getContentResolver();
		        Cursor cursor = res.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, projection, where, 
		        		null, null);
		
		        return cursor;
			}

	/**
	 * Id and file path of each track by the artist, in the provider's default order.
	 */
	public static Cursor getTracksByArtistId(Context ctx, int artistId) {
        // build the filter information
        String where = MediaStore.Audio.Media.ARTIST_ID + "=" + artistId;

        String[] projection = new String[] {
    			MediaStore.Audio.Media._ID,
    			MediaStore.Audio.Media.DATA
                };


        // execute the query
        ContentResolver res = ctx.getContentResolver();
    	Cursor cursor = res.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, where, 
        		null, null);
	
        return cursor;
	}	
	
	/**
	 * Id and file path of each track on the album, in the provider's default order.
	 */
	public static Cursor getTracksByAlbumId(Context ctx, int albumId) {
        // build the filter information
        String where = MediaStore.Audio.Media.ALBUM_ID + "=" + albumId;

        String[] projection = new String[] {
    			MediaStore.Audio.Media._ID,
    			MediaStore.Audio.Media.DATA
                };


        // execute the query
        ContentResolver res = ctx.getContentResolver();
    	Cursor cursor = res.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, where, 
        		null, null);
	
        return cursor;
	}

	/**
	 * Each boolean is stored as 1 or 0 in the matching flag column of that song's row.
	 */
	public static int setSongTypeBySongId(Context ctx, int songId, 
			boolean isAlarm, boolean isMusic, boolean isNotification, 
			boolean isPodcast, boolean isRingtone) {

        ContentResolver res = ctx.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.IS_ALARM, isAlarm?1:0);
        values.put(MediaStore.Audio.Media.IS_MUSIC, isMusic?1:0);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, isNotification?1:0);
        values.put(MediaStore.Audio.Media.IS_PODCAST, isPodcast?1:0);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, isRingtone?1:0);

        // The id is appended to the content URI instead of using a where clause; the return value
        // is the number of rows updated.
        return res.update(
        		ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId), values, null, null);
	}

	/**
	 * Album row by id with name, artist and first year; the caller closes the cursor.
	 */
	public static Cursor getAlbumById(Context ctx, int albumId) {
        // build the filter information
        String where = MediaStore.Audio.Albums._ID + "=" + albumId;

        String[] projection = new String[] {
        		MediaStore.Audio.Albums._ID,
        		MediaStore.Audio.Albums.ALBUM,
        		MediaStore.Audio.Media.ARTIST,
        		MediaStore.Audio.Albums.FIRST_YEAR,
                };

        // execute the query
        ContentResolver res = ctx.getContentResolver();
        Cursor cursor = res.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection, where, 
        		null, null);

        return cursor;
	}
	
}
