/*
 * Caches each song's parsed lyric lines in a SQLite table. Each entry is keyed by a hash built
 * from the song's YouTube video id, its file path or its numeric id, and is stored as a Freezer
 * blob together with a version, a group id and a last_used time. storeLyrics replaces the entry
 * for a song, getLyrics reads it back and refreshes last_used, and cleanLyrics runs after every
 * lookup to drop entries unused for 21 days. The public operations all synchronize on one lock, so
 * they do not interleave within the process.
 */
package com.pelvazo.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvazo.common.Freezer;
import com.pelvazo.common.Log;
import com.pelvazo.common.StringUtils;
import com.pelvazo.common.model.LyricLine;
import com.pelvazo.common.model.Song;

import java.io.IOException;
import java.util.ArrayList;

public class LyricsCache {

    private static final String DATABASE_NAME = "lyrics_cache";

    private static final int DATABASE_VERSION = 6;

    private static final Object LOCK_OBJECT = new Object();

    /**
     * Each call builds a new DatabaseManager backed by classpath scripts, so each caller gets a
     * separate connection it must close. A null result means the database could not be opened.
     */
    private static SQLiteDatabase getDB(Context ctx, boolean readonly) {

        DatabaseManager dbMgmt = new DatabaseManager(ctx, DATABASE_NAME, null, DATABASE_VERSION, new JarResDBManagerHelper());

        return dbMgmt.getDatabase(readonly);
    }

    /**
     * creates a lyrics hash for db storage
     */
    private static String getLyricsHash(Song song) {
        // The video id wins over the path, so a song that has both is keyed as youtube- plus the
        // MD5 of the video id. If hashing throws, or neither field passes hasChars, the key falls
        // back to old- plus song_id.
        try {
            if (StringUtils.hasChars(song.youtubeVideoId)) {
                return "youtube-" + StringUtils.md5String(song.youtubeVideoId);
            } else if (StringUtils.hasChars(song.path)) {
                return "path-" + StringUtils.md5String(song.path);
            }
        } catch (Exception e) {
            // nothing we can do; -> fall through
        }
        return "old-" + song.song_id;
    }

    public static void emptyCache(Context ctx) {
        synchronized (LOCK_OBJECT) {
            SQLiteDatabase db = LyricsCache.getDB(ctx, true);
            if (db != null) {
                try {
                    db.delete("lyrics", null, null);
                } finally {
                    db.close();
                }
            }
        }
    }

    /**
     * Returns null when no entry exists, the database cannot be opened, or thawing fails. On a
     * hit, it also copies the stored version and group id into the song and sets last_used to the
     * current time in epoch seconds.
     */
    public static ArrayList<LyricLine> getLyrics(Context ctx, Song s) {

        synchronized (LOCK_OBJECT) {
            ArrayList<LyricLine> lyrics = null;

            SQLiteDatabase db = LyricsCache.getDB(ctx, true);
            if (db == null) {
                return null;
            }

            try {
                String song_hash = getLyricsHash(s);
                Freezer<ArrayList<LyricLine>> f = new Freezer<ArrayList<LyricLine>>();
                String sql = "SELECT _id, version, group_id, data from lyrics where hash='" + song_hash + "'";
                int lyrId = -1;
                Log.d("", "looking for hash = '" + song_hash );
                Cursor c = db.rawQuery(sql, null);
                if ((c != null) && (c.moveToFirst())) {
                    try {
                        Log.d("LyricsCache", String.format("found lyr for hash [%1$s]", new Object[] {
                            song_hash
                        }));
                        // found in DB
                        lyrId = c.getInt(0);
                        s.current_db_lyric_version = c.getInt(1);
                        s.lyrics_groupId = c.getInt(2);
                        lyrics = f.thaw(c.getBlob(3));
                    } catch (Exception e) {
                        Log.e("PelvaZo", "error thawing lyrics from db");
                    }
                }
                c.close();

                // lyrId stays -1 only when no row matched; a row whose blob failed to thaw still
                // has its last_used refreshed.
                if (-1 != lyrId) {
                    db.execSQL("update lyrics set last_used = strftime('%s', 'now') where _id = ?",
                            new Integer[] {
                                lyrId
                            });
                }
            } finally {
                db.close();
            }

            // Runs after this method's connection is closed. The nested synchronized block
            // succeeds because Java monitors are reentrant.
            LyricsCache.cleanLyrics(ctx);

            return lyrics;
        }
    }

    /**
     * Logs every cached hash with its last_used value for debugging. Unlike the public operations,
     * it does not take the lock.
     */
    protected static void dumpLyricsHashes(Context ctx, String currentHash) {
        SQLiteDatabase db = LyricsCache.getDB(ctx, true);
        if (db == null) {
            Log.e("PelvaZo", "Can not dump lyrics");
            return;
        }

        Log.d("PelvaZo", "dumping lyrics cache hashes for " + currentHash);
        try {
            String sql = "SELECT hash, last_used from lyrics";
            Cursor c = db.rawQuery(sql, null);
            if (c != null) {
                while (c.moveToNext()) {
                    Log.d("LyricsCache", String.format("hash " + c.getString(0) + "  "
                            + c.getLong(1)));
                }
            }
            c.close();

        } finally {
            db.close();
        }
    }

    public static void cleanLyrics(Context ctx) {

        synchronized (LOCK_OBJECT) {

            SQLiteDatabase db = LyricsCache.getDB(ctx, true);
            if (db == null) {
                Log.e("PelvaZo", "Can not remove old lyrics");
                return;
            }

            try {
                // last_used holds epoch seconds, so this removes rows that have not been read or
                // stored in the last 21 days.
                db.delete("lyrics", "last_used < strftime('%s', 'now', '-21 day')", new String[0]);
            } catch (Exception e) {
                Log.e("PelvaZo", "Can not clean the lyrics table", e);
            } finally {
                db.close();
            }
        }
    }

    /**
     * Stores the lyrics under the song's hash with currentVersion and the song's group id, after
     * first deleting any earlier entry for that hash.
     */
    public static void storeLyrics(Context ctx, Song s, ArrayList<LyricLine> lyrics, int currentVersion) {

        synchronized (LOCK_OBJECT) {
            SQLiteDatabase db = LyricsCache.getDB(ctx, false);
            if (db != null) {
                try {
                    String song_hash = getLyricsHash(s);

                    Log.d("LyricsCache", String.format("save lyr for hash [%1$s]", new Object[] {
                        song_hash
                    }));

                    // make sure that only one entry exists for each hash
                    db.delete("lyrics", "hash = '" + song_hash + "'", null);

                    Freezer<ArrayList<LyricLine>> f = new Freezer<ArrayList<LyricLine>>();

                    ContentValues data = new ContentValues();
                    try {
                        data.put("hash", song_hash);
                        data.put("version", currentVersion);
                        data.put("group_id", s.lyrics_groupId);
                        data.put("data", f.freeze(lyrics));
                        // Seconds, not milliseconds, so that the cleanup and the update in
                        // getLyrics compare it against strftime('%s').
                        data.put("last_used", System.currentTimeMillis() / 1000);

                        db.insert("lyrics", null, data);
                    } catch (IOException e) {
                    }
                } finally {
                    db.close();
                }
            }
        }
    }

}
