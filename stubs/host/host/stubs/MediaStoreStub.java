// Stands in for the phone's media store: the system's media provider (authority "media") with the
// audio tables, views and URIs the app reads and writes, holding the songs and playlists listed
// in stubs/host/media/library.txt, their files copied to a memory card folder of its own. The host
// registers it (Robolectric.setupContentProvider). It is also the phone's media scanner: a file
// handed to MediaScannerConnection.scanFile is read here (ID3v2 title, artist and album, else the
// file name as title; an MP3's length) and gets its row. The phone's media player plays each file
// that has a row here, for the length in it (Host.playable).
package host.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.motorola.cmp.host.Host;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class MediaStoreStub extends ContentProvider {

    /** Folder of library.txt and the audio files it names. */
    public static final File MEDIA_DIR = new File("stubs/host/media").getAbsoluteFile();

    /** The phone's memory card: each app process gets its own copy of the song files, which the app may delete. */
    private File mCard;

    private static final String AUDIO_COLUMNS = "_data, title, title_key, duration, track, year, date_added,"
            + " is_music, is_ringtone, is_alarm, is_notification, is_podcast, artist_id, artist, artist_key,"
            + " album_id, album, album_key";

    private static final String[] SCHEMA = {
        "CREATE TABLE artists (_id INTEGER PRIMARY KEY, artist TEXT, artist_key TEXT)",
        "CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT, album_key TEXT, artist_id INTEGER, album_art TEXT)",
        "CREATE TABLE audio_meta (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, title_key TEXT,"
            + " duration INTEGER, track INTEGER, year INTEGER, date_added INTEGER, artist_id INTEGER,"
            + " album_id INTEGER, is_music INTEGER DEFAULT 1, is_ringtone INTEGER DEFAULT 0,"
            + " is_alarm INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0, is_podcast INTEGER DEFAULT 0)",
        "CREATE TABLE audio_playlists (_id INTEGER PRIMARY KEY, name TEXT, date_added INTEGER)",
        "CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY, audio_id INTEGER, playlist_id INTEGER,"
            + " play_order INTEGER)",
        "CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, artist TEXT, duration INTEGER)",
        "CREATE TRIGGER audio_cleanup AFTER DELETE ON audio_meta"
            + " BEGIN DELETE FROM audio_playlists_map WHERE audio_id = old._id; END",
        "CREATE TRIGGER playlists_cleanup AFTER DELETE ON audio_playlists"
            + " BEGIN DELETE FROM audio_playlists_map WHERE playlist_id = old._id; END",
        "CREATE VIEW audio AS SELECT audio_meta.*, artists.artist, artists.artist_key, albums.album,"
            + " albums.album_key FROM audio_meta LEFT JOIN artists ON artists._id = audio_meta.artist_id"
            + " LEFT JOIN albums ON albums._id = audio_meta.album_id",
        "CREATE VIEW artist_info AS SELECT artist_id AS _id, artist, artist_key,"
            + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks"
            + " FROM audio WHERE is_music = 1 GROUP BY artist_id",
        "CREATE VIEW album_info AS SELECT albums._id AS _id, albums.album, albums.album_key,"
            + " artists.artist AS artist, artists.artist_key AS artist_key, albums.artist_id AS artist_id, albums.album_art,"
            + " MIN(year) AS minyear, MAX(year) AS maxyear, COUNT(*) AS numsongs FROM albums"
            + " JOIN audio_meta ON audio_meta.album_id = albums._id LEFT JOIN artists"
            + " ON artists._id = albums.artist_id WHERE is_music = 1 GROUP BY albums._id",
        "CREATE VIEW artist_albums AS SELECT album_info.*, audio_meta.artist_id AS by_artist,"
            + " COUNT(*) AS numsongs_by_artist FROM album_info JOIN audio_meta"
            + " ON audio_meta.album_id = album_info._id WHERE is_music = 1"
            + " GROUP BY album_info._id, audio_meta.artist_id",
        "CREATE VIEW members AS SELECT audio_playlists_map._id AS _id, audio_id, playlist_id, play_order, "
            + AUDIO_COLUMNS + " FROM audio_playlists_map JOIN audio ON audio._id = audio_playlists_map.audio_id",
    };

    /** Per URI pattern: the table or view read, the table written, the column the number in the path selects. */
    private static final String[][] ROUTES = {
        {"external/audio/media", "audio", "audio_meta", null},
        {"external/audio/media/#", "audio", "audio_meta", "_id"},
        {"external/audio/albums", "album_info", "albums", null},
        {"external/audio/albums/#", "album_info", "albums", "_id"},
        {"external/audio/artists", "artist_info", "artists", null},
        {"external/audio/artists/#", "artist_info", "artists", "_id"},
        {"external/audio/artists/#/albums", "artist_albums", null, "by_artist"},
        {"external/audio/playlists", "audio_playlists", "audio_playlists", null},
        {"external/audio/playlists/#", "audio_playlists", "audio_playlists", "_id"},
        {"external/audio/playlists/#/members", "members", "audio_playlists_map", "playlist_id"},
        {"external/video/media", "video", "video", null},
        {"external/video/media/#", "video", "video", "_id"},
        {"none/media_scanner", null, null, null}, // no scan is running
    };

    private final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private final Map<String, Long> mIds = new HashMap<>(); // "artist:", "album:", "file:" + name -> row id
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        for (int i = 0; i < ROUTES.length; i++) mMatcher.addURI(MediaStore.AUTHORITY, ROUTES[i][0], i);
        // The tables live in an in-memory database that each onCreate builds anew from
        // library.txt, so nothing the app writes outlasts the provider, unlike the phone's media
        // store, which keeps its database across runs.
        mDb = SQLiteDatabase.create(null);
        for (String sql : SCHEMA) mDb.execSQL(sql);
        try {
            mCard = Files.createTempDirectory("sdcard").toFile();
            mCard.deleteOnExit();
            load(new File(MEDIA_DIR, "library.txt"));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the media library", e);
        }
        return true;
    }

    /** Fills the tables from the data file, as the phone's media scanner would from the files' tags. */
    private void load(File list) throws IOException {
        Map<String, Long> ids = mIds;
        long now = System.currentTimeMillis() / 1000;
        int songs = 0;
        try (BufferedReader in = new BufferedReader(new FileReader(list))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] f = line.split("\t");
                if (f[0].equals("song")) {
                    File file = new File(mCard, f[1]);
                    Files.copy(new File(MEDIA_DIR, f[1]).toPath(), file.toPath());
                    file.deleteOnExit();
                    ContentValues v = new ContentValues();
                    v.put("_data", file.getPath());
                    v.put("title", f[2]);
                    v.put("title_key", MediaStore.Audio.keyFor(f[2]));
                    v.put("artist_id", id(ids, "artists", "artist", f[3], null));
                    v.put("album_id", id(ids, "albums", "album", f[4], ids.get("artist:" + f[3])));
                    v.put("track", Integer.parseInt(f[5]));
                    v.put("year", Integer.parseInt(f[6]));
                    long duration = durationOf(file);
                    v.put("duration", duration);
                    Host.playable(file.getPath(), (int) duration);
                    v.put("date_added", now - 86400L * songs++); // scanned a day apart
                    ids.put("file:" + f[1], mDb.insert("audio_meta", null, v));
                } else if (f[0].equals("playlist")) {
                    ContentValues v = new ContentValues();
                    v.put("name", f[1]);
                    v.put("date_added", now);
                    long playlist = mDb.insert("audio_playlists", null, v);
                    for (int i = 2; i < f.length; i++) {
                        v = new ContentValues();
                        v.put("playlist_id", playlist);
                        v.put("audio_id", ids.get("file:" + f[i]));
                        v.put("play_order", i - 2);
                        mDb.insert("audio_playlists_map", null, v);
                    }
                }
            }
        }
    }

    private long id(Map<String, Long> ids, String table, String column, String name, Long artistId) {
        Long id = ids.get(column + ":" + name);
        if (id == null) {
            ContentValues v = new ContentValues();
            v.put(column, name);
            v.put(column + "_key", MediaStore.Audio.keyFor(name));
            if (artistId != null) v.put("artist_id", artistId);
            id = mDb.insert(table, null, v);
            ids.put(column + ":" + name, id);
        }
        return id;
    }

    /** Length in ms of a PCM WAV file: data bytes over the header's byte rate. */
    private static long durationOf(File wav) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(wav, "r")) {
            f.seek(28);
            // Every song file is taken as a PCM WAV with a fixed 44-byte header and its byte rate
            // read at offset 28, whereas the phone's scanner reads the length from the stream of
            // any format it supports; for example, 441,044 bytes at 176,400 bytes a second give
            // (441,044 - 44) * 1000 / 176,400 = 2,500 ms.
            return (f.length() - 44) * 1000 / Integer.reverseBytes(f.readInt());
        }
    }

    /** The media scanner's call (MediaStore.scanFile, "scan_file"): the file's row, added or read again. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) return super.call(method, arg, extras);
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, scan(new File(arg)));
        return out;
    }

    private Uri scan(File file) {
        byte[] b;
        try {
            b = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return null; // no such file: nothing to add
        }
        Map<String, String> tags = new HashMap<>();
        int audio = id3(b, tags);
        String name = file.getName();
        String title = tags.getOrDefault("TIT2", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        String artist = tags.getOrDefault("TPE1", MediaStore.UNKNOWN_STRING);
        ContentValues v = new ContentValues();
        v.put("_data", file.getPath());
        v.put("title", title);
        v.put("title_key", MediaStore.Audio.keyFor(title));
        v.put("artist_id", id(mIds, "artists", "artist", artist, null));
        v.put("album_id", id(mIds, "albums", "album", tags.getOrDefault("TALB", MediaStore.UNKNOWN_STRING), mIds.get("artist:" + artist)));
        long duration = mp3Duration(b, audio);
        v.put("duration", duration);
        Host.playable(file.getPath(), (int) duration);
        String[] path = {file.getPath()};
        long id;
        try (Cursor c = mDb.query("audio_meta", new String[] {"_id"}, "_data = ?", path, null, null, null)) {
            id = c.moveToFirst() ? c.getLong(0) : -1;
        }
        if (id < 0) {
            v.put("date_added", System.currentTimeMillis() / 1000);
            id = mDb.insert("audio_meta", null, v);
        } else {
            mDb.update("audio_meta", v, "_data = ?", path); // scanned again: read anew
        }
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        getContext().getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
        return uri;
    }

    /** Puts the text frames of an ID3v2.3/2.4 tag at the file's start into tags; returns where the audio starts. */
    private static int id3(byte[] b, Map<String, String> tags) {
        if (b.length < 10 || b[0] != 'I' || b[1] != 'D' || b[2] != '3') return 0;
        Charset[] encodings = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16, StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};
        int end = Math.min(b.length, 10 + syncsafe(b, 6));
        for (int i = 10; i + 10 <= end && b[i] != 0; ) {
            int size = b[3] == 4 ? syncsafe(b, i + 4) : ByteBuffer.wrap(b, i + 4, 4).getInt();
            if (size < 0 || i + 10 + size > end) break;
            if (b[i] == 'T' && size > 1 && b[i + 10] >= 0 && b[i + 10] < encodings.length) {
                tags.put(new String(b, i, 4, StandardCharsets.ISO_8859_1),
                        new String(b, i + 11, size - 1, encodings[b[i + 10]]).replace("\0", "").trim());
            }
            i += 10 + size;
        }
        return end;
    }

    private static int syncsafe(byte[] b, int at) {
        return (b[at] & 0x7f) << 21 | (b[at + 1] & 0x7f) << 14 | (b[at + 2] & 0x7f) << 7 | (b[at + 3] & 0x7f);
    }

    /** Length in ms of constant-bitrate MPEG-1 Layer III audio: its bytes over the first frame's bit rate; 0 if none. */
    private static long mp3Duration(byte[] b, int start) {
        int[] kbps = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
        for (int i = start; i + 2 < b.length; i++) {
            if ((b[i] & 0xff) == 0xff && (b[i + 1] & 0xfe) == 0xfa && kbps[(b[i + 2] >> 4) & 0x0f] > 0) {
                // Only MPEG-1 Layer III frames are recognized, and the first frame's bit rate
                // stands for the whole file, so a variable-bitrate or MPEG-2 file gets a length
                // other than the phone's scanner would find; for example, 160,000 bytes from a 128
                // kbps frame on give 160,000 * 8 / 128 = 10,000 ms.
                return (b.length - i) * 8L / kbps[(b[i + 2] >> 4) & 0x0f];
            }
        }
        return 0;
    }

    private String[] route(Uri uri) {
        int match = mMatcher.match(uri);
        if (match < 0) throw new IllegalArgumentException("Unknown URI " + uri);
        return ROUTES[match];
    }

    /** The caller's selection, narrowed to the row or owner the URI's number names. */
    private static String where(String[] route, String selection) {
        if (route[3] == null) return selection;
        return route[3] + " = ?" + (selection == null || selection.isEmpty() ? "" : " AND (" + selection + ")");
    }

    private static String[] args(String[] route, Uri uri, String[] selectionArgs) {
        if (route[3] == null) return selectionArgs;
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] a = new String[n + 1];
        a[0] = uri.getPathSegments().get(3);
        if (n > 0) System.arraycopy(selectionArgs, 0, a, 1, n);
        return a;
    }

    private String[] writable(Uri uri) {
        String[] r = route(uri);
        if (r[2] == null) throw new UnsupportedOperationException("read-only URI " + uri);
        return r;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] r = route(uri);
        if (r[1] == null) return new MatrixCursor(projection == null ? new String[] {"volume"} : projection);
        Cursor c = mDb.query(r[1], projection, where(r, selection), args(r, uri, selectionArgs), null, null, sortOrder);
        c.getCount(); // the rows are read now, as the platform does before handing a cursor to another process
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] r = writable(uri);
        ContentValues v = new ContentValues(values);
        if (r[3] != null) v.put(r[3], Long.parseLong(uri.getPathSegments().get(3)));
        if (r[2].equals("audio_playlists") && !v.containsKey("date_added")) {
            v.put("date_added", System.currentTimeMillis() / 1000);
        }
        long id = mDb.insert(r[2], null, v);
        if (id < 0) return null;
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] r = writable(uri);
        int n = mDb.update(r[2], values, where(r, selection), args(r, uri, selectionArgs));
        if (n > 0) getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] r = writable(uri);
        int n = mDb.delete(r[2], where(r, selection), args(r, uri, selectionArgs));
        if (n > 0) getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gets a null type in this stub, while the phone's media provider answers with
        // the MIME types of its audio directories and items.
        return null;
    }
}
