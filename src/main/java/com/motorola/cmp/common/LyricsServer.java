package com.motorola.cmp.common;

import android.content.Context;

import com.pelvazo.common.StringUtils;
import com.pelvazo.common.db.LyricsCache;
import com.pelvazo.common.model.LyricLine;
import com.pelvazo.common.model.PelvaZoUser;
import com.pelvazo.common.model.Song;
import com.pelvazo.common.server.LyricsUploader;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xml.sax.SAXException;

/**
 * Looks up a song's lyrics (local cache, then the lyrics service) and uploads synced lyrics.
 */
public class LyricsServer {

	/**
	 * The service sends line timings encoded (see LyricXMLParser.decryptTiming). On from the
	 * start, since not every way into the app passes MainActivity, which also sets it.
	 */
	public static boolean USE_ENCRYPTED_TIMING = true;

	private static final String SERVICE_URL = "http://lyrics.example/lyrics/services/";

	/**
	 * Fills sl with the song's lyrics and reports the outcome through sl's status (the
	 * ISongLyrics.STATUS_ codes). Cached lyrics are shown first; unless cacheOnly, the service's
	 * copy then replaces them and is cached. Runs on a worker thread.
	 */
	public void GetLyricsFromServer(Context ctx, SongLyrics sl, Song song, boolean cacheOnly) {
		// SongLyrics.setSong has already reported a song without artist or title (status 5).
		if (song == null || sl.getStatus() == ISongLyrics.STATUS_NOT_ENOUGH_SONG_INFO) {
			return;
		}
		sl.setStatus(ISongLyrics.STATUS_SEARCHING);

		ArrayList<LyricLine> cached = song.useDB ? LyricsCache.getLyrics(ctx, song) : null;
		if (cached != null) {
			sl.setVersion(song.current_db_lyric_version);
			sl.getSong().current_db_lyric_version = song.current_db_lyric_version;
			sl.setAllLyrics(cached.toArray(new LyricLine[cached.size()]));
		}
		if (cacheOnly) {
			if (cached == null) {
				sl.setStatus(ISongLyrics.STATUS_NO_LYRICS_YET);
			}
			return;
		}

		ArrayList<LyricLine> lines;
		try {
			// A reply older than the cached version (a sync the service has not taken in yet)
			// raises NewLyricsOnServerException; the cached lyrics then stay.
			lines = new LyricXMLParser().parse(fetchLyrics(song, sl.getLanguage()), sl,
					cached != null ? song.current_db_lyric_version : 0);
		} catch (NewLyricsOnServerException e) {
			sl.setVersion(song.current_db_lyric_version);
			return;
		} catch (Exception e) {
			Log.e("PelvaZo", "Could not get lyrics", e);
			if (cached == null) {
				sl.setStatus(e instanceof IOException ? ISongLyrics.STATUS_CAN_NOT_CONNECT
						: e instanceof SAXException ? ISongLyrics.STATUS_INVALID_FORMAT
						: ISongLyrics.STATUS_UNKNOWN_ERROR);
			}
			return;
		}

		if (sl.getBlockCode() != 0) {
			sl.clearLyrics();
			sl.setStatus(ISongLyrics.STATUS_BLOCKED_BY_PUBLISHER);
			return;
		}
		sl.setAllLyrics(lines.toArray(new LyricLine[lines.size()]));
		if (song.useDB) {
			LyricsCache.storeLyrics(ctx, song, lines, sl.getVersion());
			sl.getSong().current_db_lyric_version = sl.getVersion();
		}
	}

	/**
	 * GET SERVICE_URL getLyrics?artist=&title=&album=[&videoId=&vidSrc=youtube][&lang=], the
	 * parameters of LyricsUploader's setLyrics. Returns the reply body.
	 */
	private String fetchLyrics(Song song, String languageCode) throws IOException {
		String url = SERVICE_URL + "getLyrics?artist=" + URLEncoder.encode(song.artist, "UTF-8")
				+ "&title=" + URLEncoder.encode(song.title, "UTF-8");
		url = StringUtils.appendQueryString(url, "album", song.album);
		if (StringUtils.hasChars(song.youtubeVideoId)) {
			url = StringUtils.appendQueryString(url, "videoId", song.youtubeVideoId) + "&vidSrc=youtube";
		}
		url = StringUtils.appendQueryString(url, "lang", languageCode);

		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(new HttpGet(url));
			int code = response.getStatusLine().getStatusCode();
			if (code != HttpStatus.SC_OK) {
				throw new IOException("Lyrics service response code: " + code);
			}
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Uploads the synced lyrics in the name of the app's user. Returns the song, or null on
	 * failure (see LyricsUploader).
	 */
	public Song sendLyricsToServer(Context ctx, SongLyrics sl) {
		User u = User.getInstance(ctx);
		PelvaZoUser user = new PelvaZoUser();
		user.setEmail(u.email);
		user.setTemporaryId(u.temporaryId);
		return LyricsUploader.sendLyricsToServer(ctx, sl.getSong(), sl.getAllLyrics(), sl.getLanguage(), user);
	}
}
