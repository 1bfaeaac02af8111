/*
 * Locates, downloads, caches and removes album art bitmaps for songs and albums. Lookups go first
 * to the media store, then to PNG files in a fixed cache directory, and finally to a remote
 * service. Cache file names are a hex hash of the normalized artist plus album or title, followed
 * by a size postfix. The remote service returns XML meta info naming small, medium and large image
 * URLs. Static helpers build paths, decode and scale, while each instance carries a song, an
 * optional media store cache path and a retry counter, and is passed around as a Parcelable;
 * nested UserTask subclasses save and retrieve art on a background thread.
 */
package com.pelvazo.common;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.pelvazo.common.concurrent.UserTask;
import com.pelvazo.common.media.MediaCursorFetcher;
import com.pelvazo.common.model.Song;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/*
 * Handles album art from the media store, the server and the file system cache.
 */
public class AlbumArt implements Parcelable {

    /**
     * Postfixes appended to cache file names: PLAIN marks the full-size copy and THUMB the small
     * copy written by putAlbumArtToCache. Within this class, REFLECTED is referenced only through
     * cPostfixes, by the deletion and renaming loops.
     */
    public static final String CACHE_POSTFIX_PLAIN = "plain";
    public static final String CACHE_POSTFIX_THUMB = "thumb";
    public static final String CACHE_POSTFIX_REFLECTED = "refl";

    /**
     * Pixel thresholds used in two places. getAlbumArtUrl uses them to choose the small, medium or
     * large image URL. putAlbumArtToCache uses MED as the limit above which a separate plain copy
     * is stored, and SMALL as the thumbnail size.
     */
    public final static int WEBSIZE_SMALL = 75;
    public final static int WEBSIZE_MED = 160;

    // helper variable to auto-use all post fixes
    protected static String[] cPostfixes = new String[] { null, CACHE_POSTFIX_THUMB, CACHE_POSTFIX_PLAIN, CACHE_POSTFIX_REFLECTED };

    /**
     * Base query of the meta info service; getAlbumArtMetaInfo appends parameters to it and
     * compares the result against it to detect that none were added.
     */
    public static final String URL_GET_ALBUM_ART = "http://lyrics.example/app/services/getAlbumArt?";

    /**
     * Song whose art this instance stands for; it is the only field written to and read from a
     * Parcel.
     */
    private final Song mSong;

    /**
     * Path of a media store cache image for this album, or null. RetrieveMediastoreTask decodes it
     * as a fallback, and getLabel prefers it over the song title.
     */
    private String mMediaStoreCache;

    /**
     * Counter raised through incMediastoreRetryCnt; it starts at 0 and is not parcelled.
     */
    private int mMediaStoreRetyCnt = 0;

    public AlbumArt(Song s, String cache) {
        mSong = s;
        mMediaStoreCache = cache;
    }

    /**
     * Restores only the song from writeToParcel's output, so a recreated instance has a null cache
     * path and a retry count of 0.
     */
    public AlbumArt(Parcel in) {
        mSong = in.readParcelable(Song.class.getClassLoader());
    }

    /**
     * Helper method to normalize a media store property for file names.
     * Entities like <unknown> are treated as missing and give an empty string.
     * This method also lower-cases, trims and removes spaces.
     */
    private static String formatMediaProperty(String in) {

        // Only the exact string <unknown> counts as missing; a padded or differently cased variant
        // passes through and is normalized like any other value.
        if (null != in && "<unknown>".equals(in)) {
            in = null;
        }

        // Example: " Pink Floyd " becomes "pinkfloyd", while null and <unknown> both give the
        // empty string, which getFileName then treats as absent.
        return in != null ? in.toLowerCase().trim().replace(" ", "") : "";
    }

    /**
     * Artist and title or album must be set, otherwise null is returned
     *
     * @deprecated
     */
    private static String __depricatedGetFileName2_02(String artist, String album, String title, String size) {
        String baseName = "";

        if ("<unknown>".equals(artist)) {
            artist = null;
        }
        if ("<unknown>".equals(album)) {
            album = null;
        }
        if ("<unknown>".equals(title)) {
            title = null;
        }

        // Unlike getFileName, this format prefers title over album, joins with a bare comma and
        // keeps case and spaces. It also appends size whenever it is non-null, even if empty, so
        // the two formats usually give different names for the same song.
        if (StringUtils.hasChars(artist)) {

            if (StringUtils.hasChars(title)) {
                baseName = artist + "," + title;
            } else if (StringUtils.hasChars(album)) {
                baseName = artist + "," + album;
            } else {
                baseName = null;
            }
        }

        // A missing artist leaves baseName empty, and an artist with neither title nor album sets
        // it to null; both cases return null.
        if (!StringUtils.hasChars(baseName)){
            return null;
        } else if (size != null) {
            return Integer.toHexString(baseName.hashCode()) + size;
        } else {
            return Integer.toHexString(baseName.hashCode());
        }
    }

    /**
     * Renames cached album art files from the old file name format to the current one.
     *
     * @deprecated
     */
    public static void __depricatedUpdateAlbumArts2_02(Context src) {

        try {
            // Any failure opening or walking the cursor is caught by the outer handler and logged,
            // so this method does not throw to its caller.
            Cursor tracks = MediaCursorFetcher.getSongs(src, 0, 0, 0, null);
            try {
                if (null != tracks && tracks.moveToFirst()) {
                    do {
                        // Each song is tried twice: pass 0 builds keys with the title, and pass 1
                        // with a null title.
                        for (int i = 0; i < 2; i++) {
                            String artist = tracks.getString(tracks
                                    .getColumnIndex(MediaStore.Audio.Media.ARTIST));
                            String album = tracks.getString(tracks
                                    .getColumnIndex(MediaStore.Audio.Media.ALBUM));
                            String title = null;

                            if (i == 0) {
                                title = tracks.getString(tracks
                                        .getColumnIndex(MediaStore.Audio.Media.TITLE));
                            }

                            // Every postfix in cPostfixes gets its own check, including null for
                            // the file without a suffix.
                            for (int n = 0; n < cPostfixes.length; n++) {

                                // old file name format
                                String fileFullPathOld = AlbumArt.getAlbumArtPath()
                                        + AlbumArt.__depricatedGetFileName2_02(artist,
                                                album, title, cPostfixes[n]);

                                // current file name format
                                String fileFullPathNew = AlbumArt.getAlbumArtPath()
                                        + AlbumArt.getFileName(artist,
                                                album, title, cPostfixes[n]);

                                // Equal paths need no work. Otherwise an existing file under the
                                // older-format name is deleted when a file with the getFileName
                                // name already exists, so that file wins; if not, the older file
                                // is renamed to it.
                                if (!fileFullPathOld.equals(fileFullPathNew)) {

                                    try {
                                        File oldArt = new File(fileFullPathOld);
                                        File replacementArt = new File(fileFullPathNew);

                                        if (oldArt.exists()) {

                                            if (replacementArt.exists()) {
                                                oldArt.delete();
                                            } else {
                                                oldArt.renameTo(replacementArt);
                                            }
                                        }
                                    } catch (Exception e2) {
                                        // A failure on one file is logged and the loop moves on to
                                        // the next postfix.
                                        Log.e("LyricsApp", "AlbumArt:Failed to update album art from: "+fileFullPathOld + " to: " + fileFullPathNew, e2);
                                    }
                                }
                            }
                        }
                    } while (tracks.moveToNext());
                }
            } finally {
                // The cursor is closed even when the loop throws; errors from close are ignored.
                if (tracks != null) {
                    try {
                        tracks.close();
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception ee) {
            Log.e("LyricsApp", "AlbumArt:Failed to update album arts", ee);
        }
    }

    /**
     * Returns true when the media store has art for the album. Otherwise it looks up the artist
     * and album for the id and checks the cache file for that pair with the given postfix. An
     * album id with no album info gives false.
     */
    public static boolean albumArtExists(Context context, int albumId, String postfix) {
        boolean ret = false;

        if (MediaStoreAlbumArt.albumArtExists(context, albumId)) {
            ret = true;
        } else {
            AlbumInfo info = loadAlbumInfo(context, albumId);

            if (info != null) {
                ret = albumArtExists(context, info.artist, info.album, postfix);
            }
        }

        return ret;
    }

    public static boolean albumArtExists(Context context, String artistStr, String albumStr, String postfix) {

        // generated path is the cache file path
        String path = getFileName(artistStr, albumStr, null, postfix);

        // The key is built with a null title, so it hashes artist and album; when album normalizes
        // to empty, the key becomes the artist followed by ", " and nothing. A null name means no
        // usable artist and gives false.
        if (StringUtils.hasChars(path)) {
            File picture = new File(AlbumArt.getAlbumArtPath() + path);

            return picture.exists();
        } else {
            return false;
        }
    }

    /**
     * Does nothing when the id has no album info. Otherwise it removes the media store art and
     * then the cached file for each postfix. An exception on one postfix skips the remaining ones
     * and is only logged.
     */
    public static void deleteAlbumArt(Context context, int albumId) {

        AlbumInfo info = loadAlbumInfo(context, albumId);

        if (info != null) {

            MediaStoreAlbumArt.removeAlbumArt(context, albumId);

            try {

                for (int i = 0; i < cPostfixes.length; i++) {
                    removeAlbumArt(info.artist, info.album, null, cPostfixes[i]);
                }
            } catch (Exception e) {
                Log.e("LyricsApp", "can not remove album art for album [" + albumId + "]");
            }
        }
    }

    /**
     * Deletes the cache file for this key and postfix if it exists; the result of delete is not
     * reported.
     */
    private static void removeAlbumArt(String artistStr, String albumStr, String title, String postfix) {

        File picture = new File(AlbumArt.getAlbumArtPath()
                + AlbumArt.getFileName(artistStr, albumStr, title, postfix));

        if (picture.exists())
            picture.delete();
    }

    /**
     * Tries to find album art from local caches.
     */
    public static Bitmap getAlbumArtFromCache(Context context, Song song, String postfix, int reqWidth, int reqHeight) {
        // Passes the song's title as well, but getFileName uses it only when the album is empty.
        return getAlbumArtFromCache(context, song.artist, song.album, song.title,
                postfix, reqWidth, reqHeight);
    }

    public static Bitmap getAlbumArtFromCache(Context context, String artistStr, String albumStr, String title, String postfix) {
        // Passing -1 for both sizes makes getAlbumArtFromPath decode at full resolution.
        return getAlbumArtFromCache(context, artistStr, albumStr, title, postfix, -1, -1);
    }

    public static Bitmap getAlbumArtFromCache(Context context, String artistStr, String albumStr, String title, String postfix, int reqWidth, int reqHeight) {
        String path = getCachedAlbumArtFilePath(artistStr, albumStr, title, postfix);
        Bitmap ret = null;

        // A null path means either no artist to build a key from or no file on disk; both return
        // null without decoding.
        if (path == null) {
            return null;
        } else {
            ret = getAlbumArtFromPath(context, path, reqWidth, reqHeight);
        }

        return ret;
    }

    /**
     * Decodes in two passes when both requested sizes are positive. The first pass reads only the
     * bounds so AndroidUtils.calcBitmapSampleSize can set a sample size on options, and the second
     * decodes pixels with it. Zero or negative sizes lead straight to a single decode.
     */
    public static Bitmap getAlbumArtFromPath(Context context, String path, int reqWidth, int reqHeight) {
        Bitmap ret = null;
        BitmapFactory.Options options = AndroidUtils.getBitmapOptionsDecode();

        if (reqWidth > 0 && reqHeight > 0) {
            options.inJustDecodeBounds = true;
            /* Ensure that decode the bounds *without* allocating the pixel data */
            BitmapFactory.decodeFile(path, options);
            AndroidUtils.calcBitmapSampleSize(options, reqWidth, reqHeight);
            // Must be reset; otherwise the second decode would again read only the bounds and
            // return no bitmap.
            options.inJustDecodeBounds = false;
        }

        ret = BitmapFactory.decodeFile(path, options);

        // If decoding with the prepared options fails, one more attempt uses default options; for
        // a missing or unreadable file this also yields null.
        if (ret == null){
            // we try to load the bitmap with original options
            ret = BitmapFactory.decodeFile(path);
        }

        return ret;
    }

    /**
     * Downloads and decodes one image, allowing 10 seconds to connect and 15 to read. A response
     * that does not decode throws BitmapDecodeException; any other failure, such as a malformed
     * URL or an I/O error, is logged and yields null.
     */
    public static Bitmap getAlbumArtFromUrl(String url) throws BitmapDecodeException {
        Bitmap bmp = null;

        try {
            Log.d("LyricsApp", "fetching album art: " + url);
            URL artUrl = new URL(url);
            URLConnection con = artUrl.openConnection();

            con.setConnectTimeout(10000);
            con.setReadTimeout(15000);

            con.connect();

            InputStream in = con.getInputStream();

            // The stream is closed whether or not decoding succeeds.
            try {
                bmp = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }

            if (bmp == null) {
                throw new BitmapDecodeException("bitmap factory returns null");
            } else {
                Log.d("LyricsApp", "got album art: " + url);
            }
        } catch (BitmapDecodeException bde) {
            // Rethrown on its own so the general handler below does not swallow it.
            throw bde;
        } catch (Exception ex) {
            Log.d("LyricsApp",
                    String.format("Error while downloading album art from [%1$s]", url), ex);
        }

        return bmp;
    }

    /*
     * Retrieves album art from the media store or the local cache, without network access.
     */
    public static Bitmap getAlbumArtLocally(Context context, Song search, String postfix) {
        // Media store art wins; the cache is consulted only when it returns null, and at full
        // size, since -1 disables sampling.
        Bitmap ret = MediaStoreAlbumArt.getAlbumArt(context, search.album_id);

        if (ret == null) {
            ret = getAlbumArtFromCache(context, search, postfix, -1, -1);
        }

        return ret;
    }

    /**
     * Queries the server for album art meta info of the given song.
     */
    public static Element getAlbumArtMetaInfo(Song search) {
        Element artNode = null;

        try {
            // Substitute known data into a search URL.
            String urlStr = URL_GET_ALBUM_ART;
            // Each known field adds one parameter, and fields that are null or exactly <unknown>
            // are left out. When artist is missing, the first parameter still starts with an
            // ampersand, so a song with only a title adds "&title=..." right after the question
            // mark.
            if (search.artist != null && !("<unknown>".equals(search.artist))) {
                urlStr += "artist="
                        + URLEncoder.encode(search.artist, "UTF-8");
            }
            if (search.title != null && !("<unknown>".equals(search.title))) {
                urlStr += "&title="
                        + URLEncoder.encode(search.title, "UTF-8");
            }
            if (search.album != null && !("<unknown>".equals(search.album))) {
                urlStr += "&album="
                        + URLEncoder.encode(search.album, "UTF-8");
            }

            // An unchanged URL means no field was usable, so no request is made.
            if (URL_GET_ALBUM_ART.equals(urlStr)) {
                Log.d("LyricsApp","no song data to query album art meta info");
                return null;
            }

            // Establish the connection.
            URL url = new URL(urlStr);
            URLConnection conn = url.openConnection();
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(10000);

            // Parse the returned data.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // refuse DOCTYPE declarations so no external entities get resolved
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException pce) {
                // parser does not know the feature
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc;
            // getInputStream opens the connection implicitly, so the timeouts set above apply to
            // this request.
            doc = builder.parse(conn.getInputStream());

            // no albumArt element means no art was found
            if (doc.getElementsByTagName("albumArt").getLength() <= 0) {
                Log.d("LyricsApp", "AlbumArt - imageSize was <= 0 ("
                        + url.toString() + ") ");
            } else {
                // Only the first albumArt element is returned; any later ones are ignored.
                artNode = (Element) doc.getElementsByTagName("albumArt")
                        .item(0);
            }
        } catch (Exception e) {
            // In case anything goes wrong, we can safely log the error and move along.
            Log.e("LyricsApp", "Error while retrieving album art meta info from server.", e);
        }
        // Null means one of three things: no usable song data, no albumArt element, or a failure
        // while querying or parsing.
        return (artNode);
    }

    /**
     * Fixed cache directory with a trailing slash; each cache path in this class is this prefix
     * plus a getFileName result.
     */
    public static String getAlbumArtPath() {
        return "/sdcard/albumart/";
    }

    /**
     * Extract album art url from given meta info xml node.
     * Returned URL depends on given size, but it does not ensure, that picture downloaded from URL has this size!
     */
    public static String getAlbumArtUrl(Element metaInfo, int width, int height) {

        if (metaInfo == null) {
            Log.d("LyricsApp", "no meta info about albumart is given!");
            return null;
        }

        String ret = null;

        try {
            String art;

            /* Select URL based on requested size. */
            if (width < 1 || height < 1) {
                // Both sizes must be under a threshold to pick the smaller image. For example,
                // 100x50 fails the small test, passes the medium test and gets mediumImageUrl,
                // while 70x200 gets largeImageUrl, as does any size below 1.
                art = "largeImageUrl";
            } else if (width < WEBSIZE_SMALL && height < WEBSIZE_SMALL) {
                art = "smallImageUrl";
            } else if (width < WEBSIZE_MED && height < WEBSIZE_MED) {
                art = "mediumImageUrl";
            } else {
                art = "largeImageUrl";
            }

            // Takes the text of the first matching element; a missing element or one without text
            // throws, and the handler turns that into a null result.
            ret = metaInfo.getElementsByTagName(art).item(0).
                    getChildNodes().item(0).getNodeValue();
        } catch (Exception ex) {
            Log.d("LyricsApp", "could not parse meta info", ex);
        }

        return ret;
    }

    /**
     * Returns the absolute path only when the cache file for the song's artist, album and title
     * exists, and null otherwise.
     */
    public static String getCachedAlbumArtFilePath(Song song, String postfix) {
        String path = getFileName(song.artist, song.album, song.title, postfix);
        File picture = null;

        if (path == null) {
            return null;
        }

        picture = new File(AlbumArt.getAlbumArtPath() + path);
        return picture.exists() ? picture.getAbsolutePath() : null;
    }

    /**
     * Null when no key can be built from the arguments, or when no file exists at the cache path.
     */
    public static String getCachedAlbumArtFilePath(String artistStr, String albumStr, String title, String postfix) {
        String path = getFileName(artistStr, albumStr, title, postfix);
        File picture = null;

        if (path == null) {
            return null;
        }

        picture = new File(AlbumArt.getAlbumArtPath() + path);
        return picture.exists() ? picture.getAbsolutePath() : null;
    }

    /**
     * Builds a key from three parts in fixed order, joined by StringUtils.implode with a dash:
     * default, the reflection flag and the dimensions. For 100, 100, true the parts are default, r
     * and 100x100.
     */
    public static String getDefaulArtCacheKey(int width, int height, boolean reflected) {
        ArrayList<String> props = new ArrayList<String>(3);

        props.add(0, "default");
        props.add(1, getFlags(reflected));
        props.add(2, getDimens(width, height));

        return StringUtils.implode(props, "-");
    }

    private static String getDimens(int width, int height) {
        // A zero in either dimension means full size, so 0x200 gives fullsize and 120x80 gives
        // 120x80; negative values are kept as numbers.
        return (width == 0 || height == 0 ? "fullsize" : width + "x" + height);
    }

    public static String getFileName(Song song, String size) {
        return getFileName(song.artist, song.album, song.title, size);
    }

    /**
     * @param size
     *            like {@link AlbumArt#CACHE_POSTFIX_THUMB}
     * @return hex hash of artist and album (or title) followed by the size, like 1a2b3c4dthumb
     */
    public static String getFileName(String artistStr, String albumStr, String title, String size) {
        // Only the artist is required, and album is preferred over title. Example: artist "The
        // Band", album <unknown> and title "Song One" normalize to theband, empty and songone. The
        // hash is then taken of "theband, songone", and a THUMB request appends thumb to its hex
        // form.
        String artist = formatMediaProperty(artistStr);
        String album = formatMediaProperty(albumStr);

        String file = formatMediaProperty(title);

        if (StringUtils.hasChars(artist)) {

            // only intclude title if no album is given
            String base = StringUtils.hasChars(album) ? artist + ", " + album : artist + ", " + file;
            // String.hashCode is deterministic, so the same normalized input always maps to the
            // same name; Integer.toHexString gives up to eight lowercase hex digits, negative
            // hashes included.
            String fileName = Integer.toHexString(base.hashCode());

            // A null or empty size leaves the bare hash, which is the name matched by the null
            // entry in cPostfixes.
            if (StringUtils.hasChars(size)) {
                fileName += size;
            }

            return fileName;
        } else {
            return null;
        }
    }

    /**
     * Gives r for reflected and n otherwise; this is the second part of the default art key.
     */
    private static String getFlags(boolean inputReflected) {
        StringBuilder buf = new StringBuilder();

        if (inputReflected) {
            buf.append("r");
        } else {
            buf.append("n");
        }

        return buf.toString();
    }

    public static String getNoArtImagePath(Context context) {
        return AlbumArt.getAlbumArtPath() + "no_art.png";
    }

    /**
     * Scales by the larger of the two ratios, keeping the aspect ratio, so the result covers the
     * requested box and one side may exceed it. Example: 300x200 to 75x75 uses max(0.25, 0.375) =
     * 0.375, giving about 112x75. A null source gives null.
     */
    public static Bitmap getScaledArt(Bitmap srcBmp, int width, int height) {
        if (srcBmp == null) {
            return null;
        }

        Matrix matrix = new Matrix();
        float scale = Math.max(((float)width) / srcBmp.getWidth(), ((float)height) / srcBmp.getHeight());

        matrix.postScale(scale, scale);

        // The filter flag requests bilinear filtering for the scaled copy.
        return Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.getWidth(), srcBmp.getHeight(), matrix, true);
    }

    /**
     * Prefers the album's media store art URI. Otherwise it returns a file URI to the cache path
     * for artist, album and postfix, without checking that the file exists. An id with no album
     * info gives null.
     */
    public static Uri getUri(Context context, int albumId, String postfix) {
        AlbumInfo info = loadAlbumInfo(context, albumId);

        if (info == null) {
            return null;
        }

        Uri ret = null;

        try {
            if (StringUtils.hasChars(info.artURI)) {
                ret = Uri.parse(info.artURI);
            } else {
                ret = Uri.parse("file://" + AlbumArt.getAlbumArtPath()
                        + AlbumArt.getFileName(info.artist, info.album, null,
                                postfix));
            }
        } catch (Exception e) {
            Log.e("LyricsApp", "can not create URI for album [" + albumId + "]");
        }

        return ret;
    }

    /**
     * Queries the album with this id and maps only the first row. The result is null when the
     * cursor is null or empty, and a non-null cursor is closed in the finally block.
     */
    public static AlbumInfo loadAlbumInfo(Context context, int albumId) {
        AlbumInfo ret = null;
        Cursor cursor = MediaCursorFetcher.getAlbums(context, 0, "", albumId);

        if (cursor != null) {
            try {

                if (cursor.moveToFirst()) {
                    ret = new AlbumInfo(cursor);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return ret;
    }

    public static void putAlbumArtToCache(Context context, Song song, Bitmap bmp) {

        // Images larger than WEBSIZE_MED in either dimension are stored twice: as plain at
        // original size and as a thumb scaled to cover 75x75. Smaller images are stored only as
        // the thumb, so 400x300 writes both files and 160x160 writes only the thumb. The boolean
        // results are not used.
        if (bmp.getWidth() > AlbumArt.WEBSIZE_MED
                || bmp.getHeight() > AlbumArt.WEBSIZE_MED) {

            // store the full image and a small thumbnail
            putAlbumArtToCache(context, song, bmp, AlbumArt.CACHE_POSTFIX_PLAIN);

            Bitmap tmpBitmap = AlbumArt.getScaledArt(bmp, AlbumArt.WEBSIZE_SMALL,
                    AlbumArt.WEBSIZE_SMALL);

            putAlbumArtToCache(context, song, tmpBitmap, AlbumArt.CACHE_POSTFIX_THUMB);
        } else {
            putAlbumArtToCache(context, song, bmp, AlbumArt.CACHE_POSTFIX_THUMB);
        }
    }

    /**
     * If the gien Song object information is enough and the system find out a
     * valide file name, the given bitmap will be saved. Return info if caching
     * was successfully or not.
     */
    public static boolean putAlbumArtToCache(Context context, Song song, Bitmap bmp, String postfix) {
        boolean ret = false;
        // A song without a usable artist yields no name, and the method returns false without
        // touching the disk.
        String filePath = AlbumArt.getFileName(song, postfix);

        if (!StringUtils.hasChars(filePath)) {
            Log.d("LyricsApp", String.format("Can not generate path for song", song.toString()));
        } else {
            String finalFilePath = AlbumArt.getAlbumArtPath() + filePath;

            try {
                // Creates the cache directory if needed. Its result is not checked, so a directory
                // that cannot be created shows up as FileNotFoundException below.
                new File(AlbumArt.getAlbumArtPath()).mkdirs();

                File file = new File(finalFilePath);
                FileOutputStream outputStream = new FileOutputStream(file);

                try {
                    // PNG is lossless, so the quality value has no effect on the output; an
                    // existing file at this path is overwritten.
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

                    outputStream.flush();
                } finally {
                    outputStream.close();
                }
                // Reached only when compress, flush and close all succeed; the stream is closed
                // even if compress or flush throws.
                ret = true;
            } catch (FileNotFoundException e) {
                Log.d("LyricsApp", String.format("Can not save bitmap to cache [%1$s]", finalFilePath), e);
            } catch (IOException e) {
                Log.d("LyricsApp", String.format("Can not save bitmap to cache [%1$s]", finalFilePath), e);
            }
        }

        return ret;
    }

    /**
     * Produces a square whose side is the smaller requested dimension, ignoring the source aspect
     * ratio and without filtering; for example, 200x120 yields 120x120.
     */
    public static Bitmap scaleArtToFit(Bitmap srcBmp, int newWidth, int newHeight) {
        int size = newWidth < newHeight ? newWidth : newHeight;

        return Bitmap.createScaledBitmap(srcBmp, size, size, false);
    }

    /**
     * Offers the album art to other apps via an ATTACH_DATA chooser.
     *
     * Currently handled:
     * <ul>
     * <li>album art file of the media store</li>
     * <li>cached plain album art</li>
     * </ul>
     */
    public static boolean setAs(Context context, int albumId, String title) {
        // First choice is the media store art file when it exists and is readable, sent as JPEG;
        // next is the cached plain PNG for the artist and album. With neither, it logs and returns
        // false. True means only that the chooser was started.
        AlbumInfo info = loadAlbumInfo(context, albumId);

        if (info == null) {
            Log.e("LyricsApp", "No album info for [" + albumId + "]");
        } else {
            Uri uri = null;
            String mimeType = "image/jpeg";
            Exception error = null;

            try {

                if (StringUtils.hasChars(info.artURI)) {
                    File file = new File(info.artURI);

                    if (file.exists() && file.canRead()) {
                        uri = Uri.parse("file://" + info.artURI);
                    }
                }

                // fallback: check in artist/album cache
                if (uri == null && AlbumArt.albumArtExists(context, info.artist, info.album, CACHE_POSTFIX_PLAIN)) {
                    uri = Uri.parse("file://" + AlbumArt.getAlbumArtPath()
                            + AlbumArt.getFileName(info.artist, info.album, null, CACHE_POSTFIX_PLAIN));
                    mimeType = "image/png";
                }

                if (uri == null) {
                    Log.e("LyricsApp", "No image for [" + albumId + "]");
                    return false;
                } else {
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);

                    intent.setDataAndType(uri, mimeType);
                    intent.putExtra("mimeType", mimeType);
                    context.startActivity(Intent.createChooser(intent, title));

                    return true;
                }
            } catch (Exception e) {
                // Any exception, including one from starting the activity, is kept for the log
                // line below, and the method then returns false.
                error = e;
            }

            Log.e("LyricsApp", "Can not start set as activity [" + albumId + "] "
                    + (uri != null ? uri.toString() : "no uri"), error);
        }

        return false;
    }

    @Override
    public int describeContents() {
        // No file descriptors are parcelled, so no content flags are reported.
        return 0;
    }

    public String getAlbumMediaStoreCachePath() {
        return mMediaStoreCache;
    }

    public String getLabel() {
        // Falls back from the cache path to the song title, and to null when neither is available.
        return mMediaStoreCache != null ? mMediaStoreCache : mSong != null ? mSong.title : null;
    }

    public int getMediaStoreRetyCnt() {
        return mMediaStoreRetyCnt;
    }

    public Song getSong() {
        return mSong;
    }

    public void incMediastoreRetryCnt() {
        mMediaStoreRetyCnt++;
    }

    public boolean isMediastoreCached() {
        // True when a media store cache path is set; this does not check whether the file exists.
        return StringUtils.hasChars(mMediaStoreCache);
    }


    /**
     * Saves a bitmap through putAlbumArtToCache on the UserTask's background thread, and skips the
     * work if the task was cancelled before it ran. The id is only stored for callers.
     */
    public static class CacheSaveTask extends UserTask<Void, Void, Void> {

        private final Context mContext;
        private final Bitmap mBitmap;
        private final Song mSong;
        protected int mId;

        public CacheSaveTask(Context context, Bitmap albumBitmap, Song song) {
            mContext = context;
            mBitmap = albumBitmap;
            mSong = song;
        }

        @Override
        protected Void doInBackground(Void... arg0) throws Exception {
            if (!isCancelled()) {
                AlbumArt.putAlbumArtToCache(mContext, mSong, mBitmap);
            }
            return null;
        }

        public int getId() {
            return mId;
        }

        public void setId(int mId) {
            this.mId = mId;
        }

    }

    /**
     * Fetches art over the network in two requests, meta info and then the image, checking
     * cancellation before each. The image size choice follows mWidth and mHeight, and a
     * BitmapDecodeException from the download propagates out of doInBackground.
     */
    public static class RetrieveNetworkTask extends RetrieveAlbumArtTask {

        public RetrieveNetworkTask(Context con, AlbumArt albumArt, int width, int height) {
            super(con, albumArt, width, height);
        }

        @Override
        protected Bitmap doInBackground(Void... None) throws Exception {
            Bitmap bitmap = null;

            if (!isCancelled()) {
                // A task whose AlbumArt has no song yields null.
                if (getTaskArt().getSong() != null) {

                    // download meta data
                    Element metaData = null;
                    metaData = getAlbumArtMetaInfo(getTaskArt().getSong());

                    // download bitmap
                    if (!isCancelled()) {
                        String url = getAlbumArtUrl(metaData, mWidth, mHeight);
                        Log.d("LyricsApp","[" +mId + "] "+"url + "+url+" from w: ["+mWidth+"]; h["+mHeight+"]");
                        // With no URL, which includes missing meta info, nothing is downloaded and
                        // the result is null.
                        if (StringUtils.hasChars(url)) {
                            bitmap = getAlbumArtFromUrl(url);
                        }

                    }
                }
            }

            return bitmap;
        }

    }

    // TODO implement me
    public static class RetrieveMediastoreTask extends RetrieveAlbumArtTask {

        public RetrieveMediastoreTask(Context con, AlbumArt albumArt, int width, int height) {
            super(con, albumArt, width, height);
        }

        /**
         * First tries the media store art for the song's album at the task size. If that returns
         * null and a cache path is set and exists, it decodes that file with the same size hints.
         */
        protected Bitmap actuallyRetrieve () {
            Bitmap bitmap = null;
            if (!isCancelled()) {
                bitmap = MediaStoreAlbumArt.getAlbumArt(mContext, getTaskArt().getSong().album_id, mWidth, mHeight);
                if (getTaskArt().isMediastoreCached() && bitmap == null) {
                    String path = getTaskArt().getAlbumMediaStoreCachePath();
                    if (new File(path).exists()) {
                        bitmap = getAlbumArtFromPath(mContext, path, mWidth, mHeight);
                    }
                }
            }
            return bitmap;
        }

        @Override
        protected Bitmap doInBackground(Void... None) throws Exception {
            return null;
        }
    }

    /**
     * Base for retrieval tasks, holding the AlbumArt to fill, a context, the requested size and a
     * numeric id. Each construction takes the next value of the shared static counter, which
     * starts at 1; subclasses print the id in log lines.
     */
    public abstract static class RetrieveAlbumArtTask extends UserTask<Void, Void, Bitmap> {

        private final AlbumArt mTaskArt;

        protected Context mContext;
        protected int mWidth;
        protected int mHeight;
        protected int mId;

        /**
         * Shared by all retrieval task instances and incremented once per construction.
         */
        private static volatile int idCnt = 1;

        private synchronized void setId() {
            mId = idCnt ++;
        }

        /**
         * Handles local and network album arts.
         */
        public RetrieveAlbumArtTask(Context con, AlbumArt albumArt, int width, int height) {
            this(con, albumArt, width, height, -1);
        }

        public RetrieveAlbumArtTask(Context con, AlbumArt albumArt, int width, int height, int cachedAlbumId) {
            mTaskArt = albumArt;
            mContext = con;
            mWidth = width;
            mHeight = height;

            setId();
        }

        public void cancel() {
            // Convenience form that always passes true to UserTask's cancel.
            cancel(true);
        }

        public AlbumArt getTaskArt() {
            return mTaskArt;
        }

    }

    // --- album info ---

    public static class AlbumInfo {

        private static final long serialVersionUID = -4828799319884947662L;

        public String artURI;

        public String album;

        public String artist;

        public int album_id;

        /**
         * Reads from the cursor's current row, so the caller must position the cursor first, as
         * loadAlbumInfo does with moveToFirst. A missing id, artist or album column throws
         * IllegalArgumentException.
         */
        public AlbumInfo(Cursor cursor) {
            this.album_id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID));
            this.artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ARTIST));
            this.album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM));
            this.artURI = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
        }

        /**
         * Copies only the album, id and artist, with no title, so cache keys built from this song
         * rest on artist and album.
         */
        public Song getSong() {
            Song s = new Song();

            s.album = album;
            s.album_id = album_id;
            s.artist = artist;

            return s;
        }
    }

    /**
     * Signals that a download completed but its bytes did not decode to a bitmap;
     * getAlbumArtFromUrl reports other failures as a null result instead.
     */
    public static class BitmapDecodeException extends Exception {

        public BitmapDecodeException(String msg) {
            super(msg);
        }

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the song, matching the single read in the Parcel constructor.
        dest.writeParcelable(mSong, flags);
    }

    /**
     * Required by Parcelable; it rebuilds instances through the Parcel constructor.
     */
    public static final Parcelable.Creator<AlbumArt> CREATOR = new Parcelable.Creator<AlbumArt>() {
        public AlbumArt createFromParcel(Parcel in) {
            return new AlbumArt(in);
        }

        public AlbumArt[] newArray(int size) {
            return new AlbumArt[size];
        }
    };
}
