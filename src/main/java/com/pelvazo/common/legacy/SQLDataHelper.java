/*
 * Stores and queries a music library of songs, artists, albums, playlists and lyrics in one SQLite
 * database. The constructor opens it through getDB, whose nested SQLiteOpenHelper builds the
 * schema from the "pelvazo.sql" asset the first time the file is created. addSong resolves or
 * inserts the artist, then the album keyed by name and artist, before inserting the song row.
 * Playlist entries refer to songs by file path rather than id, so they outlive library clears.
 * Scans record found ids with addParsedId, deleteMissingSongs drops type-1 songs not recorded, and
 * pruneLibrary then removes artists and albums no song uses. Methods that return a Cursor leave
 * closing it to the caller.
 */
package com.pelvazo.common.legacy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelvazo.common.Log;
import com.pelvazo.common.model.Song;
import com.pelvazo.common.model.YouTubeVideo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Has methods for playlists, library, and songs.
 */
public class SQLDataHelper
{

    /**
     * Passed to SQLiteOpenHelper; raising it calls onUpgrade, which runs nothing, so an existing
     * database keeps its current tables.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "pelvazo";
    /**
     * The one connection every instance method uses; opened in the constructor and released only
     * by close().
     */
    private SQLiteDatabase db;

    /**
     * Sentinel album id that the song queries turn into an "album_id IS NULL" filter, selecting
     * songs that have no album row.
     */
    public static final int KEY_UNLABELED_ALBUM_ID = -2001;
    public static final int KEY_UNLABELED_ARTIST_ID = -2002;

    /**
     * useReadable picks getReadableDatabase over getWritableDatabase; the writing methods need an
     * instance opened with false.
     */
    public SQLDataHelper(Context ctx, boolean useReadable)
    {
        db = getDB(ctx, useReadable);
    }

    /**
     * Builds a new helper on each call; if the database file does not exist yet, opening it runs
     * DatabaseManager.onCreate to build the tables.
     */
    public static SQLiteDatabase getDB(Context context, boolean useReadable) {
        DatabaseManager dbManager = new DatabaseManager(context, DATABASE_NAME, null, DATABASE_VERSION);
        SQLiteDatabase db = null;
        if (useReadable) {
            db = dbManager.getReadableDatabase();
        } else {
            db = dbManager.getWritableDatabase();
        }
        return db;
    }

    /**
     * Keeps the Context only so onCreate can read the schema script from the app's assets.
     */
    private static class DatabaseManager extends SQLiteOpenHelper
    {

        private Context mCtx;

        protected DatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory,
                                  int version)
        {
            super(context, name, factory, version);

            mCtx = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            try {
                InputStream is = mCtx.getAssets().open("pelvazo.sql");

                // The buffer is sized from available() and filled by a single read(), and the
                // bytes are decoded with the platform default charset.
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();

                String params = new String(buffer);

                // Run each statement of the schema script, skipping empty ones and '#' comments
                String[] sql = params.split(";");
                String line = null;
                for(int i=0;i<sql.length;i++){
                    line = sql[i];
                    // Newlines are removed before the '#' check, so a '#' line must be its own
                    // ';'-terminated chunk or the statement after it in that chunk is skipped too;
                    // the script also cannot hold ';' inside string literals, since the split
                    // would cut the statement.
                    line = line.replace("\n", "");
                    if(line.length()>0 && !line.startsWith("#")){
                        db.execSQL(line);
                    }
                }
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
                // Read errors are logged and onCreate still returns normally, so the database
                // opens without the script's tables.
                Log.e("MediaLibrary", e.toString());
            }

        }

        /**
         * No migration steps; a version change leaves the schema as it is.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
        }
    }

    /**
     * Deletes every lyrics row of the song first, so the song has one row afterwards; the new row
     * gets no language value. Returns the new row id cast to int, or -1 if the insert fails.
     */
    public int addLyricsToDatabase(int songId, String lyrics) {
        db.execSQL("DELETE FROM lyrics WHERE song_id = " + songId);

        ContentValues cv = new ContentValues();
        cv.put("song_id", songId);
        cv.put("lyricXml", lyrics);
        long rowID = db.insert("lyrics", null, cv);

        return (int) rowID;
    }

    /**
     * Marks a song id as found during a scan; deleteMissingSongs keeps only type-1 songs listed
     * here. The bare VALUES list only fits a parsed_files table with exactly one column.
     */
    public void addParsedId(int song_id)
    {
        db.execSQL("INSERT INTO parsed_files values(" + song_id + ")");

        return;
    }

    /**
     * Same filters as getRandomSongs, but an INSERT ... SELECT copies the chosen file paths
     * straight into the playlist. Example: pl_id 5, artist 3, album 0, type 1, 10 tracks, exclude
     * {7} gives "... WHERE 1=1 AND artists.artist_id=3 AND songs.song_type=1 AND songs.song_id !=
     * 7 ORDER BY random() LIMIT 10".
     */
    public void addRandomSongsToPlaylist(int pl_id, int artistId, int albumId, int type, int numberOfTracks, int[] excludeSongIds)
    {
        String query = "INSERT INTO playlist_songs (playlist_id, song_path) select " + pl_id
                + ", file_path from songs left outer join artists on artists.artist_id = songs.artist_id"
                + " left outer join albums on albums.album_id = songs.album_id WHERE 1=1";

        if (albumId > 0) {
            query += " AND albums.album_id=" + albumId;
        } else if (albumId == KEY_UNLABELED_ALBUM_ID) {
            query += " AND songs.album_id IS NULL ";
        }
        // For the unlabeled album the artist filter is added even when artistId is not positive,
        // so album-less songs are always narrowed to that artist value.
        if (artistId > 0 || albumId == KEY_UNLABELED_ALBUM_ID) {
            query += " AND artists.artist_id=" + artistId;
        }
        // A type of zero or less applies no type filter; numberOfTracks of zero or less below
        // leaves out LIMIT, inserting every match.
        if (type > 0) {
            query += " AND songs.song_type=" + type;
        }
        if (excludeSongIds != null && excludeSongIds.length > 0) {
            for (int i = 0; i < excludeSongIds.length; i++) {
                query += " AND songs.song_id != " + excludeSongIds[i] + " ";
            }
        }

        query += " ORDER BY random()";
        if (numberOfTracks > 0) {
            query += " LIMIT " + numberOfTracks;
        }
        Log.d("MediaLibrary", query);
        db.execSQL(query);
    }

    public int addSong(Song song)
    {
        // The track number is turned into a string so the shared overload parses it; zero or
        // negative values end up not stored.
        return this.addSong(song.path, song.title, song.artist, song.album, String.valueOf(song.track_num), song.song_type);
    }

    /**
     * The video id is stored as file_path and is the duplicate check: returns 0 if a song with
     * that path exists, otherwise the new row id. With no album it has no album_id, so it shows up
     * under KEY_UNLABELED_ALBUM_ID queries.
     */
    public int addSong(YouTubeVideo youTubeVideo)
    {
        Cursor cursor = this.getSongByPath(youTubeVideo.video_id);
        int count = 0;

        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        if (count == 0) {
            return this.addSong(youTubeVideo.video_id, youTubeVideo.song_title, youTubeVideo.artist, null, null, 4);
        } else {
            return 0;
        }
    }

    /**
     * Resolves ids in order: artist by name, inserted if getArtistId returns 0; then album by name
     * and artist id, looked up only when an artist was resolved and the name is non-empty, so the
     * same album name under two artists makes two album rows. Returns the songs row id or -1.
     */
    public int addSong(String fp, String title, String artist, String album, String track_num, int song_type)
    {
        int artistId = 0;
        ContentValues cv = new ContentValues();
        if (artist != null) {
            artistId = this.getArtistId(artist);
            if (artistId == 0) {
                artistId = this.insertArtist(artist);
            }
        }

        int albumId = 0;
        if (artistId != 0 && album != null && album.length() > 0) {
            albumId = this.getAlbumId(album, artistId);
            if (albumId == 0) {
                albumId = this.insertAlbum(album, artistId);
            }
        }

        int tnum = 0;
        try {
            if (track_num != null && track_num.length() > 0) {
                // "07" parses to 7; a value such as "3/12" throws NumberFormatException, leaving
                // tnum 0 so no track_num is stored.
                tnum = Integer.valueOf(track_num);
            }
        } catch (NumberFormatException e) {
        }
        if (tnum > 0) {
            cv.put("track_num", tnum);
        }
        cv.put("file_path", fp);
        cv.put("title", title);
        // Only positive ids are written, so a -1 from a failed artist or album insert leaves the
        // column unset.
        if (artistId > 0) {
            cv.put("artist_id", artistId);
        }
        if (albumId > 0) {
            cv.put("album_id", albumId);
        }
        cv.put("song_type", song_type);
        long rowID = this.db.insert("songs", null, cv);

        return (int) rowID;
    }

    /**
     * Entries hold the path, not the song id; their playlist_song_id order is the play order used
     * by getSongsFromPlaylist and getSongIdFromPlaylistPosition.
     */
    public int addSongToPlaylist(int pl_id, String fp)
    {
        ContentValues cv = new ContentValues();
        cv.put("playlist_id", pl_id);
        cv.put("song_path", fp);
        long rowID = db.insert("playlist_songs", null, cv);

        return (int) rowID;
    }

    /**
     * Leaves playlists and playlist_songs in place; since entries match songs by file_path, they
     * reattach once songs with the same paths are added again.
     */
    public void clearLibraryKeepPlaylists()
    {
        db.execSQL("DELETE FROM songs");
        db.execSQL("DELETE FROM albums");
        db.execSQL("DELETE FROM artists");

        return;
    }

    public void clearParsedTable()
    {
        db.execSQL("DELETE FROM parsed_files");
        return;
    }

    public void close()
    {
        if (db != null) {
            db.close();
        }
    }

    /**
     * playlist_type is treated as a bit set by getPlaylists and deletePlaylistsByType; a null name
     * leaves the column to the schema default. Returns the row id or -1.
     */
    public int createPlaylist(String plName, int plType)
    {
        ContentValues cv = new ContentValues();

        cv.put("playlist_type", plType);

        if (plName != null) {
            cv.put("playlist_name", plName);
        }

        long rowID = db.insert("playlists", null, cv);
        return (int) rowID;
    }

    /**
     * Same as the two-argument form but also stores the path that getPlaylistFile reads back.
     */
    public int createPlaylist(String plName, int plType, String plPath)
    {
        ContentValues cv = new ContentValues();

        cv.put("playlist_type", plType);

        if (plName != null) {
            cv.put("playlist_name", plName);
        }

        cv.put("playlist_path", plPath);


        long rowID = db.insert("playlists", null, cv);
        return (int) rowID;
    }

    /**
     * Removes every type-1 song, then prunes artists and albums left without songs.
     */
    public void deleteLocalSongs()
    {
        db.execSQL("DELETE FROM songs WHERE song_type = 1");
        pruneLibrary();
        return;
    }

    /**
     * If parsed_files is empty every type-1 song is removed, so the scan must record found ids
     * first. Returns the number of songs deleted; it does not prune, so pruneLibrary is a separate
     * call.
     */
    public int deleteMissingSongs()
    {
        int result = this.db.delete("songs", "song_id not in (SELECT * FROM parsed_files) AND song_type = 1", null);
        return result;
    }

    /**
     * Entries go first, then the playlist row; returns how many playlist rows were deleted.
     */
    public int deletePlaylistsById(int id)
    {
        this.db.delete("playlist_songs", "playlist_id=" + id, null);
        return this.db.delete("playlists", "playlist_id=" + id, null);
    }

    public int deletePlaylistsByType(int type)
    {
        // Entries are deleted while their playlists still exist, because the subquery finds them
        // through the playlists table.
        this.db.execSQL("DELETE FROM playlist_songs " +
                "WHERE playlist_id in (SELECT playlist_id " +
                "FROM playlists WHERE playlist_type & " + type + " > 0)");
        // Bitwise match: type 2 deletes a playlist of type 6, since 6 & 2 = 2 > 0, while a type 1
        // playlist stays.
        return this.db.delete("playlists", "playlist_type & " + type + " > 0", null);
    }

    /**
     * Removes only the songs row; playlist entries and now-unused artists or albums stay until
     * pruneLibrary runs.
     */
    public void deleteSongFromLibrary(int song_id)
    {
        db.execSQL("DELETE FROM songs WHERE song_id = " + song_id);
        return;
    }

    public int deleteSongFromPlaylist(int pl_id, int song_id)
    {
        // Playlist rows store paths, so the id is mapped to its path first; an unknown id yields
        // "", which matches only entries with an empty path. Every entry of that path in the
        // playlist is removed, duplicates included.
        String fp = this.getSongPathById(song_id);
        return db.delete("playlist_songs", "playlist_id = ? AND song_path = ?",
                new String[]{String.valueOf(pl_id), fp});
    }

    public void dropTable(String table)
    {
        db.execSQL("DROP table " + table);
        return;
    }

    public Cursor getAlbum(int id)
    {
        // Inner join with artists, so an album whose artist row is gone returns no row.
        return db.rawQuery("SELECT album_id as _id, * FROM albums a, artists b "
                + "WHERE b.artist_id = a.artist_id AND a.album_id =" + id, null);
    }

    /**
     * Counts distinct album_id values among the artist's songs; songs with no album form one NULL
     * value, so they add one to the count.
     */
    public int getAlbumCount(int mArtistId)
    {
        Cursor cursor = null;
        int result = 0;
        String query = "SELECT DISTINCT album_id FROM songs WHERE artist_id = " + mArtistId;
        cursor = db.rawQuery(query, null);
        result = cursor.getCount();
        cursor.close();

        return result;
    }

    /**
     * Returns 0 when no album matches or the query throws; addSong reads 0 as "insert a new
     * album". Column 0 is the _id alias, which equals album_id.
     */
    public int getAlbumId(String album_name, int artist_id)
    {
        Cursor cursor = null;
        int album_id = 0;
        try {
            cursor = db.rawQuery("SELECT album_id as _id, album_id FROM albums WHERE album_name=? AND artist_id=?",
                    new String[]{album_name, String.valueOf(artist_id)});
            if (cursor.moveToFirst()) {
                album_id = cursor.getInt(0);
            }
            cursor.close();
        } catch (RuntimeException e) {
        }
        return album_id;
    }

    public Cursor getAlbums(int art_id)
    {
        // A positive art_id restricts to that artist; otherwise all albums. Both forms inner-join
        // artists and sort case-insensitively by name.
        if (art_id > 0) {
            return db.rawQuery("SELECT al.album_id as _id, al.album_name as album_name,"
                    + " al.*, ar.artist_name as artist_name FROM albums al, artists ar"
                    + " WHERE ar.artist_id=al.artist_id AND al.artist_id=" + art_id + " ORDER BY lower(al.album_name) ASC", null);
        }
        return db.rawQuery("SELECT al.album_id as _id, al.album_name as album_name,"
                + " al.*, ar.artist_name as artist_name FROM albums al, artists ar"
                + " WHERE ar.artist_id=al.artist_id ORDER BY lower(album_name) ASC", null);
    }

    public Cursor getArtist(int id)
    {
        return db.rawQuery("SELECT artist_id as _id, * FROM artists WHERE artist_id = " + id, null);
    }

    /**
     * Exact match on artist_name; returns 0 when none is found or the query throws, which addSong
     * reads as "insert a new artist".
     */
    public int getArtistId(String artist_name)
    {
        Cursor cursor = null;
        int artist_id = 0;
        try {
            cursor = db.rawQuery("SELECT artist_id as _id, artist_id FROM artists WHERE artist_name=?",
                    new String[]{artist_name});
            if (cursor.moveToFirst()) {
                artist_id = cursor.getInt(0);
            }
            cursor.close();
        } catch (RuntimeException e) {
        }

        return artist_id;
    }

    public Cursor getArtists()
    {
        return db.rawQuery("SELECT artist_id as _id, * FROM artists order by lower(artist_name) ASC", null);
    }

    public Cursor getArtists(String filter)
    {
        // The filter is wrapped as "%filter%", so any '%' or '_' it holds also act as wildcards; a
        // null filter becomes the pattern "%null%".
        return db.rawQuery("SELECT artist_id as _id, * FROM artists WHERE lower(artist_name)"
                + " like ? order by lower(artist_name) ASC", new String[]{"%" + filter + "%"});
    }

    /**
     * Lists only artists with at least one song of the given type.
     */
    public Cursor getArtistsByType(int type)
    {
        return db.rawQuery("SELECT artist_id as _id, * FROM artists WHERE artist_id in"
                + " (SELECT DISTINCT artist_id FROM songs WHERE song_type=" + type + ") order by lower(artist_name) ASC",
                null);
    }

    /**
     * Like getAlbums, but drops albums literally named "<unknown>".
     */
    public Cursor getKnownAlbums(int art_id)
    {

        if (art_id > 0) {
            return db.rawQuery("SELECT al.album_id as _id, al.album_name as album_name,"
                    + " al.*, ar.artist_name as artist_name FROM albums al, artists ar"
                    + " WHERE ar.artist_id=al.artist_id AND al.artist_id=" + art_id
                    + " AND album_name <> '<unknown>' ORDER BY lower(al.album_name) ASC", null);
        }
        return db.rawQuery("SELECT al.album_id as _id, al.album_name as album_name,"
                + " al.*, ar.artist_name as artist_name FROM albums al, artists ar"
                + " WHERE ar.artist_id=al.artist_id AND album_name <> '<unknown>'"
                + " ORDER BY lower(album_name) ASC", null);
    }

    /**
     * Adds a "%filter%" LIKE on album_name to getKnownAlbums.
     */
    public Cursor getKnownAlbums(int art_id, String filter)
    {
        if (art_id > 0) {
            return db.rawQuery("SELECT al.album_id as _id, al.album_name as album_name,"
                    + " al.*, ar.artist_name as artist_name FROM albums al, artists ar"
                    + " WHERE ar.artist_id=al.artist_id AND al.artist_id=" + art_id
                    + " AND album_name <> '<unknown>' AND album_name like ? ORDER BY lower"
                    + "(al.album_name) ASC", new String[]{"%" + filter + "%"});
        }
        return db.rawQuery("SELECT al.album_id as _id, al.album_name as album_name,"
                + " al.*, ar.artist_name as artist_name FROM albums al, artists ar"
                + " WHERE ar.artist_id=al.artist_id AND album_name <> '<unknown>' AND album_name"
                + " like ? ORDER BY lower(album_name) ASC", new String[]{"%" + filter + "%"});
    }

    public String getLyricsFromDatabase(int songId) {
        // A null language selects only the row whose language column is NULL.
        return getLyricsFromDatabase(songId, null);
    }

    /**
     * Gets lyrics from the database for a given song.
     *
     * @param songId   the id of the song
     * @param language the desired lyric language. Pass in null for NO language.
     * @return the lyric string or null
     */
    public String getLyricsFromDatabase(int songId, String language) {
        String sql = "SELECT lyricXml FROM lyrics WHERE song_id = " + songId;
        Cursor cursor = null;
        // A blank or whitespace-only language is treated like null. If several rows match, only
        // the first one read is returned.
        if (language != null && language.trim().length() > 0) {
            sql+= " AND language = ?";
            cursor = db.rawQuery(sql, new String[] {language});
        } else {
            sql+= " AND language IS NULL";
            cursor = db.rawQuery(sql, null);
        }

        String songLyrics = null;
        if (cursor.moveToFirst()) {
            songLyrics = cursor.getString(cursor.getColumnIndexOrThrow("lyricXml"));
        }
        cursor.close();
        return songLyrics;
    }

    /**
     * Returns null when no playlist has this id.
     */
    public File getPlaylistFile(int pl_id)
    {
        File f = null;
        Cursor cur_playlist = db.rawQuery("SELECT playlist_id as _id, playlist_path FROM playlists WHERE playlist_id = " + pl_id, null);

        if (cur_playlist.moveToFirst()) {
            f = new File(cur_playlist.getString(1));
        }

        cur_playlist.close();
        return f;
    }

    public String getPlaylistName(int id)
    {
        String title = null;
        // Returns null when the playlist does not exist or has no name.
        Cursor cur_playlist = db.rawQuery("SELECT playlist_id as _id, playlist_name FROM playlists WHERE playlist_id = " + id, null);

        if (cur_playlist.moveToFirst()) {
            title = cur_playlist.getString(1);
        }

        cur_playlist.close();
        return title;
    }

    public int getPlaylistSongCount(int plID)
    {
        int count = 0;
        // count(*) always yields one row, so an unknown playlist id gives 0.
        Cursor cursor = db.rawQuery("SELECT count(*), 1 as _id FROM playlist_songs WHERE playlist_id=" + plID, null);

        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();

        return count;
    }

    /**
     * -1 means no playlist with this id exists.
     */
    public int getPlaylistType(int pl_id)
    {
        int pl_type = -1;
        Cursor cur_playlist = db.rawQuery("SELECT playlist_id as _id, playlist_type FROM playlists WHERE playlist_id = " + pl_id, null);

        if (cur_playlist.moveToFirst()) {
            pl_type = cur_playlist.getInt(1);
        }

        cur_playlist.close();
        return pl_type;
    }

    /**
     * Any set bit in common selects a playlist: type 3 matches types 1, 2 and 3. A value of zero
     * or less returns all playlists.
     */
    public Cursor getPlaylists(int playlistType)
    {
        String query;

        if (playlistType > 0) {
            query = "SELECT playlist_id as _id, * from playlists WHERE (playlist_type & " + playlistType + ") > 0";
        } else {
            query = "SELECT playlist_id as _id, * from playlists";
        }

        query += " ORDER BY lower(playlist_name)";

        Cursor cur_playlists = db.rawQuery(query, null);
        return cur_playlists;
    }

    /**
     * numberOfTracks 0 means no LIMIT, so every matching song comes back shuffled.
     */
    public Cursor getRandomSongs(int art_id, int al_id, int type)
    {
        return getRandomSongs(art_id, al_id, type, 0);
    }

    public Cursor getRandomSongs(int artistId, int al_id, int type, int numberOfTracks) {
        return getRandomSongs(artistId, al_id, type, numberOfTracks, null);
    }

    /**
     * Same filters as addRandomSongsToPlaylist, returning full joined rows; the unlabeled-album
     * branch also forces the artist filter on artistId.
     */
    public Cursor getRandomSongs(int artistId, int al_id, int type, int numberOfTracks, int[] excludeSongIds)
    {
        String query = "select song_id as _id, * from songs left outer join artists on artists.artist_id = songs.artist_id"
                + " left outer join albums on albums.album_id = songs.album_id WHERE 1=1";

        if (al_id > 0) {
            query = "select song_id as _id, * from songs left outer join artists on artists.artist_id = songs.artist_id"
                    + " left outer join albums on albums.album_id = songs.album_id WHERE 1=1 AND albums.album_id=" + al_id;
        } else if (al_id == KEY_UNLABELED_ALBUM_ID) {
            query = "select song_id as _id, * from songs left outer join artists on artists.artist_id = songs.artist_id"
                    + " left outer join albums on albums.album_id = songs.album_id WHERE 1=1" + " AND songs.album_id IS NULL ";
        }
        if (artistId > 0 || al_id == KEY_UNLABELED_ALBUM_ID) {
            query += " AND artists.artist_id=" + artistId;
        }
        if (type > 0) {
            query += " AND songs.song_type=" + type;
        }
        if (excludeSongIds != null && excludeSongIds.length > 0) {
            for (int i = 0; i < excludeSongIds.length; i++) {
                query += " AND songs.song_id != " + excludeSongIds[i] + " ";
            }
        }

        query += " ORDER BY random()";
        if (numberOfTracks > 0) {
            query += " LIMIT " + numberOfTracks;
        }
        Cursor cur_songs = db.rawQuery(query, null);
        return cur_songs;
    }

    public Cursor getSongById(int id)
    {
        Cursor cur_song = db.rawQuery("select song_id as _id, * from songs left outer join artists on artists.artist_id = songs.artist_id left outer join albums on albums.album_id = songs.album_id WHERE song_id=?", new String[]{String.valueOf(id)});
        return cur_song;
    }

    public Cursor getSongByPath(String path)
    {
        Cursor cur_song = db.rawQuery("select song_id as _id, * from songs left outer join artists on artists.artist_id = songs.artist_id left outer join albums on albums.album_id = songs.album_id WHERE file_path=?", new String[]{path});
        return cur_song;
    }

    public int getSongCountByType(int type)
    {
        int count = 0;
        Cursor cursor = db.rawQuery("SELECT count(*), 1 as _id FROM songs WHERE song_type=" + type, null);

        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();

        return count;
    }

    /**
     * Returns only ids. Example: getSongIDs(3, KEY_UNLABELED_ALBUM_ID, 0, "love", false) gives
     * "... AND artist_id=3 AND album_id IS NULL AND title like ? ORDER BY artist_id, album_id,
     * track_num" with "%love%".
     */
    public Cursor getSongIDs(int art_id, int album_id, int type, String filter, boolean random)
    {
        String query = "SELECT song_id as _id FROM songs WHERE 1=1 ";
        if (album_id > 0) {
            query = "SELECT song_id as _id FROM songs WHERE 1=1  AND album_id=" + album_id;
        }
        if (art_id > 0) {
            query += " AND artist_id=" + art_id;
        }
        if (album_id == KEY_UNLABELED_ALBUM_ID) {
            query += " AND album_id IS NULL ";
        }
        if (type > 0) {
            query += " AND song_type=" + type;
        }
        if (filter != null) {
            query += " AND title like ?";
        }
        if (random) {
            query += " ORDER BY random()";
        } else {
            // Track order only applies when a real artist or album was chosen; otherwise titles
            // are sorted case-insensitively.
            if (art_id > 0 || album_id > 0) {
                query += " ORDER BY artist_id, album_id, track_num";
            } else {
                query += " ORDER BY lower(title)";
            }
        }
        Cursor cur_song = db.rawQuery(query, filter != null ? new String[]{"%" + filter + "%"} : null);
        return cur_song;
    }

    /**
     * Returns 0 when no song has this path.
     */
    public int getSongIdByPath(String path)
    {
        Cursor cursor = db.rawQuery("select song_id as _id from songs left outer join artists on artists.artist_id = songs.artist_id left outer join albums on albums.album_id = songs.album_id WHERE file_path=?", new String[]{path});
        int id = 0;
        if (cursor.moveToFirst()) {
            id = cursor.getInt(0);
        }

        cursor.close();
        return id;
    }

    /**
     * pos is a zero-based offset in insertion order: pos 2 gives "LIMIT 2, 1", the third entry.
     * Returns 0 when pos is past the end or the entry's path has no song.
     */
    public int getSongIdFromPlaylistPosition(int p_id, int pos)
    {
        Cursor c = null;
        String query = "SELECT playlist_song_id as _id, playlist_id, song_path FROM playlist_songs WHERE playlist_songs.playlist_id=" + p_id;

        query += " ORDER BY playlist_song_id LIMIT " + pos + ", 1";

        c = db.rawQuery(query, null);
        String path = null;

        if (c.moveToFirst()) {
            path = c.getString(c.getColumnIndexOrThrow("song_path"));
        }

        c.close();

        if (path != null) {
            return getSongIdByPath(path);
        } else {
            return 0;
        }
    }

    /**
     * Uses the same lower(title) order as getSongs with no artist, album or filter, so a position
     * in that list maps to the same song here.
     */
    public int getSongIdFromPosition(int position, int songType)
    {
        Cursor c = null;
        String query = "select song_id as _id, * from songs left outer join artists on artists.artist_id = songs.artist_id left outer join albums on albums.album_id = songs.album_id WHERE 1=1 ";

        if (songType > 0) {
            query += " AND songs.song_type=" + songType;
        }

        query += " ORDER BY lower(title) LIMIT " + position + ", 1";
        c = db.rawQuery(query, null);

        int song_id = 0;
        if (c.moveToFirst()) {
            song_id = c.getInt(0);
        }

        c.close();

        return song_id;
    }

    /**
     * Returns "" rather than null when the id is unknown; deleteSongFromPlaylist relies on getting
     * a string back.
     */
    public String getSongPathById(int song_id)
    {
        Cursor c = null;
        String path = "";

        c = getSongById(song_id);
        if (c.moveToFirst()) {
            path = c.getString(c.getColumnIndexOrThrow("file_path"));
        }
        c.close();

        return path;
    }

    /**
     * Returns 0 when the id is unknown or the query throws.
     */
    public int getSongTypeById(int id)
    {
        int songType = 0;

        Cursor cursor = null;

        try {
            cursor = db.rawQuery("SELECT song_id as _id, song_type FROM songs WHERE song_id=?",
                    new String[]{String.valueOf(id)});

            if (cursor.moveToFirst()) {
                songType = cursor.getInt(cursor.getColumnIndexOrThrow("song_type"));
            }
            cursor.close();
        } catch (RuntimeException e) {
        }
        return songType;
    }

    public Cursor getSongs()
    {
        // Every song, sorted by artist name case-insensitively, then album name, then track
        // number.
        return db.rawQuery("select song_id as _id, * from songs left outer join artists on artists.artist_id = songs.artist_id left outer join albums on albums.album_id = songs.album_id ORDER BY lower(artist_name), album_name, track_num", null);
    }

    public Cursor getSongs(int artId, int alId)
    {
        return getSongs(artId, alId, 0);
    }

    public Cursor getSongs(int artId, int alId, int type)
    {
        return getSongs(artId, alId, type, null, false);
    }

    public Cursor getSongs(int artId, int alId, int type, String filter)
    {
        return getSongs(artId, alId, type, filter, false);
    }

    /**
     * Filters combine with AND; KEY_UNLABELED_ALBUM_ID skips the album_id branch and adds
     * "album_id IS NULL" instead; type zero or less and a null filter add nothing.
     */
    public Cursor getSongs(int artId, int alId, int type, String filter, boolean random)
    {
        String query = "select song_id as _id, * from songs left outer join artists on artists.artist_id = songs.artist_id left outer join albums on albums.album_id = songs.album_id WHERE 1=1 ";
        if (alId > 0) {
            query = "select song_id as _id, * from songs left outer join artists on artists.artist_id = songs.artist_id left outer join albums on albums.album_id = songs.album_id WHERE 1=1  AND albums.album_id=" + alId;
        }
        if (artId > 0) {
            query += " AND artists.artist_id=" + artId;
        }
        if (alId == KEY_UNLABELED_ALBUM_ID) {
            query += " AND songs.album_id IS NULL ";
        }
        if (type > 0) {
            query += " AND songs.song_type=" + type;
        }
        if (filter != null) {
            query += " AND songs.title like ?";
        }

        if (random) {
            query += " ORDER BY random()";
        } else {
            // Track order applies only when an artist or album was chosen; otherwise songs sort by
            // lower-cased title.
            if (artId > 0 || alId > 0) {
                query += " ORDER BY artist_id, album_id, track_num";
            } else {
                query += " ORDER BY lower(title)";
            }
        }

        Cursor cur_songs = db.rawQuery(query, filter != null ? new String[]{"%" + filter + "%"} : null);
        return cur_songs;
    }

    public Cursor getSongsByType(int type)
    {
        // The formatted column reads Artist, "Title"; a song without an artist gets NULL there,
        // because SQLite's || returns NULL when one side is NULL.
        String query = "select song_id as _id, *, artist_name || ', \"' || title || '\"' as formatted from songs left outer join artists on artists.artist_id = songs.artist_id left outer join albums on albums.album_id = songs.album_id WHERE song_type = " + type + " ORDER BY lower(artist_name), title";

        Cursor cur_songs = db.rawQuery(query, null);
        return cur_songs;
    }

    public Cursor getSongsFromPlaylist(int playlistID)
    {
        return getSongsFromPlaylist(playlistID, null, false);
    }

    public Cursor getSongsFromPlaylist(int playlistID, String filter)
    {
        return getSongsFromPlaylist(playlistID, filter, false);
    }

    /**
     * Rows come from matching playlist_songs.song_path to songs.file_path; entries whose path has
     * no song are dropped, and a path listed twice appears twice. Non-random order is
     * playlist_song_id, the insertion order.
     */
    public Cursor getSongsFromPlaylist(int playlistID, String filter, boolean random)
    {
        String query = "SELECT songs.song_id as _id, * from songs left outer join artists on artists.artist_id = songs.artist_id left outer join albums on albums.album_id = songs.album_id left outer join playlist_songs ON playlist_songs.song_path = songs.file_path WHERE playlist_songs.playlist_id=" + playlistID;
        if (filter != null) {
            query = query + " AND songs.title like ?";
        }
        if (random) {
            query += " ORDER BY random()";
        } else {
            query += " ORDER BY playlist_song_id";
        }
        Cursor cur_songs = db.rawQuery(query, filter != null ? new String[]{"%" + filter + "%"} : null);

        return cur_songs;
    }

    /**
     * Only songs with no album; with no positive art_id the rows come back in no set order.
     */
    public Cursor getUnlabledSongs(int art_id)
    {
        String query;

        if (art_id > 0) {
            query = "select song_id as _id, * from songs left outer join artists on artists.artist_id = songs.artist_id WHERE songs.album_id IS NULL AND songs.artist_id = " + art_id + " ORDER BY lower(songs.title)";
        } else {
            query = "select song_id as _id, * from songs left outer join artists on artists.artist_id = songs.artist_id WHERE songs.album_id IS NULL";
        }
        Cursor cur_songs = db.rawQuery(query, null);
        return cur_songs;
    }

    /**
     * Returns the new album row id cast to int, or -1 if the insert fails.
     */
    public int insertAlbum(String album, int art_id)
    {
        ContentValues cv = new ContentValues();
        cv.put("album_name", album);
        cv.put("artist_id", art_id);

        long rowID = db.insert("albums", null, cv);
        return (int) rowID;
    }

    /**
     * Returns the new artist row id cast to int, or -1 if the insert fails.
     */
    public int insertArtist(String artist)
    {
        ContentValues cv = new ContentValues();
        cv.put("artist_name", artist);

        long rowID = db.insert("artists", null, cv);
        return (int) rowID;
    }

    public void pruneLibrary()
    {
        // The IS NOT NULL filters matter: a NULL inside a NOT IN list makes the test never true,
        // so without them nothing would be deleted.
        db.execSQL("DELETE FROM artists WHERE artist_id not in (SELECT DISTINCT artist_id"
                + " FROM songs WHERE artist_id IS NOT NULL)");
        db.execSQL("DELETE FROM albums WHERE album_id not in (SELECT DISTINCT album_id"
                + " FROM songs WHERE album_id IS NOT NULL)");
    }

    /**
     * Runs the given SQL with no bound arguments; the caller closes the returned cursor.
     */
    public Cursor rawQuery(String query)
    {
        return db.rawQuery(query, null);
    }
}
