/*
 * Caches parsed lyric lines for each song in the lyrics table of the lyrics_cache database,
 * serialized with Freezer. getLyricsHash builds each song's key. getLyrics returns the cached
 * list, or null, and copies the stored version onto the song. storeLyrics removes any row with
 * that key before inserting the new one. Every method opens its own database handle and closes it.
 */
package com.motorola.cmp.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.motorola.cmp.R;
import com.motorola.cmp.common.Log;
import com.motorola.cmp.common.StringUtilsExtended;
import com.motorola.cmp.common.model.LyricLine;
import com.pelvazo.common.Freezer;
import com.pelvazo.common.db.DatabaseManager;
import com.pelvazo.common.model.Song;

import java.io.IOException;
import java.util.ArrayList;

public class LyricsCache {

	private static final int DATABASE_VERSION = 4;
	private static final String DATABASE_NAME = "lyrics_cache";
	
	static public SQLiteDatabase getDB(Context ctx, boolean readonly) {
        DatabaseManager dbMgmt = new DatabaseManager(ctx,
                DATABASE_NAME,
                null, 
								DATABASE_VERSION, 
								new AndroidDBManagerHelper(ctx));

        SQLiteDatabase db;
		if (readonly)
			db = dbMgmt.getReadableDatabase();
		else
			db = dbMgmt.getWritableDatabase();

		return db;
	}
	
	/**
	 * Key preference is the YouTube id, then the path, then song_id. For example, a song that has
	 * no YouTube id and has path /music/a.mp3 gets "path-" followed by the MD5 of that path. Any
	 * exception while hashing falls through to the "old-" key.
	 */
	static private String getLyricsHash(Song s)
	{
		try {
			if (StringUtilsExtended.hasChars(s.youtubeVideoId)) {
				return "youtube-" + StringUtilsExtended.md5String(s.youtubeVideoId); 
			} else if (StringUtilsExtended.hasChars(s.path)) {
				return "path-" + StringUtilsExtended.md5String(s.path); 
			}
		} catch (Exception ignored) { }
		return "old-" + s.song_id;
	}
	
	static public void emptyCache(Context ctx)
	{
		SQLiteDatabase db = null;
		try
		{
			db = getDB(ctx, true);
			// A null where clause removes every row.
			db.delete("lyrics", null, null);
		}
		finally
		{
			if (db != null)
				db.close();
		}
	}
	
	static public ArrayList<LyricLine> getLyrics(Context ctx, Song s) {
		SQLiteDatabase db = getDB(ctx, true);
		String song_hash = getLyricsHash(s);
		Freezer<ArrayList<LyricLine>> freezer = new Freezer<ArrayList<LyricLine>>();
		Cursor c = db.rawQuery("SELECT _id, version, data from lyrics where hash=?", new String[] { song_hash });
		ArrayList<LyricLine> list = null;
		// Only the first matching row is read, and a missing row leaves the result null.
		if (c != null && c.moveToFirst()) {
			try {
				// The version is set before the thaw, so the song's version is updated even when
				// the thaw fails and null is returned.
				s.current_db_lyric_version = c.getInt(1);
				list = freezer.thaw(c.getBlob(2));
			} catch (Exception e) {
				Log.e(ctx.getString(R.string.app_name), "error thawing lyrics from db");
			}
		}
		c.close();
		db.close();
		return list;
	}
	
	static public void storeLyrics(Context ctx, Song song, ArrayList<LyricLine> lyrics, int version)
	{
		SQLiteDatabase db = getDB(ctx, false);
		String song_hash = getLyricsHash(song);
		// Deleting first keeps at most one row per key from this method.
		db.delete("lyrics", "hash = ?", new String[] { song_hash });
    Freezer<ArrayList<LyricLine>> freezer = new Freezer<ArrayList<LyricLine>>();
		ContentValues data = new ContentValues();
		try {
			data.put("hash", song_hash);
			data.put("version", version);
		  data.put("data", freezer.freeze(lyrics));
			// If freezing throws, nothing is inserted, and because the old row is already gone,
			// the song is left with no cached lyrics.
			db.insert("lyrics", null, data);
		} catch (IOException io) {
		}
		db.close();	
	}
}
