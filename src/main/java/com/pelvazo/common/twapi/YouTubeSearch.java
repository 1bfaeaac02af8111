package com.pelvazo.common.twapi;

import android.content.Context;

import com.pelvazo.common.Log;
import com.pelvazo.common.StringUtils;
import com.pelvazo.common.exception.CommunicationException;
import com.pelvazo.common.http.UrlBuilder;
import com.pelvazo.common.model.Song;
import com.pelvazo.common.model.YouTubeVideo;
import com.pelvazo.common.twapi.parser.YouTubeSearchParser;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * A class to gather Youtube videos corresponding to songs
 */
public class YouTubeSearch {

	private final static String API_URL = "http://lyrics.service.example/app/services/getYouTubeVideoXML";
	private final static String TOP50_URL = "http://lyrics.service.example/app/services/getTop50VideoXML.php?min=1&max=50&youtube=false";
	private final static String TOP50_FILE = "top50.xml";
	private final static String PLAYLIST_SEARCH = "http://lyrics.service.example/app/services/getHotPlaylistsXML?playlistId=%1$s&video=true";
	private final static String TOP50_ARTIST_SONGS = "http://lyrics.service.example/app/services/getArtistTop50XML?artist=%1$s&video=true";
	
	private YouTubeSearchParser parser;

	public YouTubeSearch() {
		parser = new YouTubeSearchParser();
	}
	
	public static void cacheTop50XML(Context ctx, int days, String countryCode) {
		
		FileOutputStream fos = null;
		InputStream is = null;
		String cacheName = null;
		int bytesRead = 0;
		
		try {
			// Example: days=7 and country "US" append "&days=7&country=US" to TOP50_URL; a null or
			// empty country adds no country parameter.
			final String top50Url = TOP50_URL.concat("&days=" + days) + 
				(StringUtils.hasChars(countryCode) ? "&country=" + countryCode : "");
			Log.v("LyricsApp", "Downloading top 50 cache:" + top50Url);
			URLConnection urlConnection = new URL(top50Url).openConnection();
			urlConnection.setReadTimeout(15000);
			urlConnection.setConnectTimeout(10000);
			
			is = urlConnection.getInputStream();
			// This name must match the one getTop50Videos builds: days=7 and country "US" give
			// "day_7_top50.xml_US", and a null country gives "day_7_top50.xml_ALL".
			cacheName = "day_"+ days + "_" + TOP50_FILE + "_"
					+ (countryCode == null ? "ALL" : countryCode);
			fos = ctx.openFileOutput(cacheName, Context.MODE_PRIVATE);
			byte[] buffer = new byte[128];
			
			// read returns -1 at end of stream, which ends the copy.
			while ((bytesRead = is.read(buffer)) > 0) {
				fos.write(buffer, 0, bytesRead);
			}
			
		} catch (Exception e) {
			// Failures are only logged; a partly written cache file is deleted, so a missing file
			// means the download failed.
			Log.e("LyricsApp", "Exception Caught", e);
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ignored) {
				}
				fos = null;
				ctx.deleteFile(cacheName);
			}
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					Log.e("LyricsApp", "Exception Caught", e);
					ctx.deleteFile(cacheName);
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException ignored) {
				}
			}
		}
	}
	/**
	 * Opens a connection to the given URL
	 * @param url
	 * 
	 * @return the response stream
	 */
	private InputStream fetchXml(String url) throws CommunicationException {
		// Timeouts are in milliseconds. The caller owns the returned stream, and any failure,
		// including a malformed URL, becomes a CommunicationException.
		InputStream is = null;
		try {
			URLConnection urlConnection = new java.net.URL(url)
					.openConnection();
			urlConnection
					.setConnectTimeout(15000);
			urlConnection.setReadTimeout(20000);

			is = urlConnection.getInputStream();
		} catch (Exception e) {
			throw new CommunicationException("Error connecting to server", e);
		}
		return is;
	}
	
	/**
	 * Returns the first youtube video found for a video id
	 * @param videoID the youtube video id
	 * @return the video, or null if none was found
	 * @throws CommunicationException
	 */
	public static YouTubeVideo getSingleVideo(String videoID) throws CommunicationException {
		YouTubeSearch ytSearch = new YouTubeSearch();
		
		// Because a video id is passed, artist and title are ignored and at most one result is
		// requested.
		YouTubeVideo[] videos = ytSearch.getVideos(null, null, 1, videoID, true);
		YouTubeVideo video = null;
		
		if (videos.length > 0) 
			video = videos[0];
		
		return video;
	}

	/**
	 * Fetches the cached top 50 songs
	 * @param ctx
	 * @return List of Songs
	 * @throws IOException
	 */
	public static List<Song> getTop50Songs(Context ctx, int days) throws IOException {
		
		YouTubeSearch ytSearch = new YouTubeSearch();
		YouTubeVideo[] videos = ytSearch.getTop50Videos(ctx, days, null);
		// Stays null rather than empty when there is no cache content, because getTop50Videos
		// returns null for an empty parse.
		List<Song> songs = null;
		
		if (videos != null && videos.length > 0) {
			songs = new ArrayList<Song>();
			for (int i = 0; i < videos.length; i++) {
				songs.add(new Song(videos[i]));
			}
		}
		
		return songs;
	}
	
	/**
	 * Gets all YTube urls available for a video
	 * @param id the youtube video id
	 * @return the low and high quality urls, or null
	 */
	public static String[] getURL(String id) throws CommunicationException {
		YouTubeVideo video = YouTubeSearch.getSingleVideo(id);
		
		String[] urls = null;
		
		if (video == null)
			return urls;

		// Both qualities must be present, or null is returned; the low-quality URL always comes
		// first.
		if (StringUtils.hasChars(video.hq_url) && StringUtils.hasChars(video.lq_url)) 
			urls = new String[] {
				video.lq_url, video.hq_url	
			};
		
		return urls;
	}
	
	/**
	 * Returns a list of youtube video urls
	 * Note: This is the last best option, because it does multiple server calls
	 * @param artist
	 * @param title
	 * @return
	 * @throws CommunicationException
	 */
	public static String[] getURL(String artist, String title) throws CommunicationException {
		String[] urls = null;
		YouTubeSearch ytSearch = new YouTubeSearch();
		// Two server calls: this search finds the id, then getURL(id) looks up its URLs.
		YouTubeVideo[] videos = ytSearch.getVideos(artist, title, 1, null, true);

		if (videos.length > 0) {
			YouTubeVideo video = videos[0];
			urls = YouTubeSearch.getURL(video.video_id);
		} 
		
		return urls;
	}

	/**
	 * Changes the videos in place. Any video without a song title takes its video title, so every
	 * entry has something to show.
	 */
	private YouTubeVideo[] prepareTop50Videos(YouTubeVideo[] videos) {
		YouTubeVideo v;
		for (int i = 0; i < videos.length; i++) {
			v = videos[i];
			if (!StringUtils.hasChars(v.song_title)) {
				v.song_title = v.video_title;
			}
		}
		return videos;
	}

	/**
	 * Gets youtube videos for a user defined playlist
	 * @param playListId the playlist id
	 * @return an array of youtube videos
	 * @throws CommunicationException
	 */
	public YouTubeVideo[] getPlayListVideos(String playListId) throws CommunicationException {
		
		try {
			
			StringBuilder sb = new StringBuilder(String.format(PLAYLIST_SEARCH, URLEncoder
					.encode(playListId, "UTF-8")));

			Log.v("LyricsApp", "Searching youtube: " + sb.toString());

			return prepareTop50Videos(parser.parse(fetchXml(sb.toString()), YouTubeSearchParser.cNamesMapHotPlaylists));
		} catch (Exception e) {
			Log.e("LyricsApp", "Exception Caught", e);
			throw new CommunicationException(e);
		}
	}
	
	/**
	 * Returns the top 50 songs for an artist
	 * @param artistId
	 * @return
	 * @throws CommunicationException
	 */
	public YouTubeVideo[] getTop50ArtistVideos(String artistId) throws CommunicationException {
		try {
			
			String url = String.format(TOP50_ARTIST_SONGS, URLEncoder
					.encode(artistId, "UTF-8"));
			
			Log.v("LyricsApp", "Searching youtube: " + url.toString());

			return prepareTop50Videos(parser.parse(fetchXml(url.toString()), YouTubeSearchParser.cNamesMapTop50ArtistSongs));
		} catch (Exception e) {
			Log.e("LyricsApp", "Exception Caught", e);
			throw new CommunicationException(e);
		}
	}
	
	/**
	 * Gets the local cache of the top 50 songs
	 * @param ctx
	 * @return
	 * @throws IOException
	 */
	public YouTubeVideo[] getTop50Videos(Context ctx, int days, String countryCode) throws IOException {
		
		YouTubeVideo[] videos;
		BufferedReader br = null;

		try {
			
			Log.v("LyricsApp", "Parsing top 50");
			
			String code = countryCode;
			// Same "ALL" fallback as cacheTop50XML, so both build the same file name.
			if (countryCode == null) code = "ALL";
			
			if (!ctx.getFileStreamPath("day_" + days + "_" + TOP50_FILE + "_" + code).exists()) {
				// Caught below and rethrown as a generic IOException, so callers see a missing
				// cache as a parse failure.
				throw new FileNotFoundException("day_" + days + "_" + TOP50_FILE + " not found.");
			}

			StringBuilder sb = new StringBuilder();
			br = new BufferedReader(new FileReader(ctx.getFileStreamPath("day_" + days + "_" + TOP50_FILE + "_" + code)));
			String line = "";

			try {
				while ((line = br.readLine()) != null) {
					sb.append(line);
					// readLine strips line terminators, so they are added back before parsing.
					sb.append(System.getProperty("line.separator"));
				}
			} finally {
				br.close();
			}

			videos = parser.parse(sb.toString(), YouTubeSearchParser.cNamesMapTop50Songs);

			if (videos.length <= 0){
				videos = null;
			}
			
		} catch (Exception e) {
			Log.e("LyricsApp", "Exception Caught", e);
			throw new IOException("Could not parse top 50 file." );
		} 

		return videos;
	}

	/**
	 * Returns a list of youtube videos
	 * @param url
	 * @return
	 * @throws CommunicationException
	 */
	public YouTubeVideo[] getVideos(String url) throws CommunicationException {
		try {
			Log.v("LyricsApp", "Searching youtube: " + url);
			YouTubeVideo[] videos = parser.parse(fetchXml(url));
			// An empty result is returned as null. On failure the cause is only logged, not
			// attached to the exception.
			return (videos.length > 0 ? videos : null);
		} catch (Exception e) {
			Log.e("LyricsApp", "Exception Caught", e);
			throw new CommunicationException();
		}
	}

	/**
	 * Query the Youtube API with the predefined API_URL and parameters
	 * 
	 * @param artist
	 * @param title
	 * @return
	 * @throws CommunicationException
	 */
	public YouTubeVideo[] getVideos(String artist, String title) throws CommunicationException {
		return getVideos(artist, title, 10, null, false);
	}
	
	/**
	 * Query the Youtube API for max results
	 * @param artist
	 * @param title
	 * @param max
	 * @return
	 * @throws CommunicationException
	 */
	public YouTubeVideo[] getVideos(String artist, String title, int max) throws CommunicationException {
		return getVideos(artist, title, max, null, false);
	}

	public YouTubeVideo[] getVideos(String artist, String title, int max, String videoId, boolean high)
	throws CommunicationException {

		YouTubeVideo[] videos;

		try {
			UrlBuilder uri = new UrlBuilder(API_URL);
			// A video id takes precedence, and artist and title are then ignored.
			if (videoId != null) {
				uri.appendParam("videoID", videoId)
					.appendParam("max", max).appendParam("conn", "1")
					.appendParam("format", "6");	
			} else {
				uri.appendParam("artist", artist).appendParam("max", max)
					.appendParam("conn", "1").appendParam("format", "6");
				// Title is optional; without it the search is by artist only.
				if (StringUtils.hasChars(title)) {
					uri.appendParam("title", title);
				}
			}
			
			Log.v("LyricsApp", "Searching youtube: " + uri.getUrl());
			videos = parser.parse(fetchXml(uri.getUrl()));
			
		} catch (Exception e) {
			Log.e("LyricsApp", "Exception Caught", e);
			throw new CommunicationException();
		}

		return videos;
	}

}
