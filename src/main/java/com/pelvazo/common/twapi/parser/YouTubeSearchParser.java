/*
 * Parses an XML document whose root element is "results" into an array of YouTubeVideo objects,
 * using Android SAX element listeners. A name map chooses which tag names mark an item, its artist
 * and its rating, so one parser can read several feed layouts; four preset maps are filled in
 * static blocks. Each child element's end listener stores its text in a public instance field. The
 * item's end listener then copies those fields into a new YouTubeVideo, appends it to the
 * instance's list and resets the fields, so concurrent parses on one instance would share this
 * state.
 */
package com.pelvazo.common.twapi.parser;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;

import com.pelvazo.common.model.YouTubeVideo;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class YouTubeSearchParser {
	private static final String NAMESPACE = "";
	private static final String C_KEY_ITEM = "item";
	private static final String C_KEY_ARTIST = "artist";
	private static final String C_KEY_RATING = "rating";

	/**
	 * Each preset map is keyed by C_KEY_ITEM, C_KEY_ARTIST and C_KEY_RATING, and its values are
	 * the tag names the parser binds for that layout.
	 */
	public static HashMap<String, String> cNamesMapDefault = new HashMap<String, String>();
	public static HashMap<String, String> cNamesMapHotPlaylists = new HashMap<String, String>();
	public static final HashMap<String, String> cNamesMapTop50ArtistSongs = new HashMap<String, String>();
	public static final HashMap<String, String> cNamesMapTop50Songs = new HashMap<String, String>();
	
	static {
		cNamesMapDefault.put(C_KEY_ITEM, "video");
		cNamesMapDefault.put(C_KEY_ARTIST, "searchArtist");
		cNamesMapDefault.put(C_KEY_RATING, "rating");
	}

	static {
		cNamesMapHotPlaylists.put(C_KEY_ITEM, "item");
		cNamesMapHotPlaylists.put(C_KEY_ARTIST, "artist");
		cNamesMapHotPlaylists.put(C_KEY_RATING, "rating");
	}

	static {
		cNamesMapTop50ArtistSongs.put(C_KEY_ITEM, "song");
		cNamesMapTop50ArtistSongs.put(C_KEY_ARTIST, "artist");
		cNamesMapTop50ArtistSongs.put(C_KEY_RATING, "rating");
	}

	static {
		// With "results" as the item tag, each video is a results element nested directly inside
		// the root results element.
		cNamesMapTop50Songs.put(C_KEY_ITEM, "results");
		cNamesMapTop50Songs.put(C_KEY_ARTIST, "searchArtist");
		cNamesMapTop50Songs.put(C_KEY_RATING, "rating");
	}

	/**
	 * Scratch values for the item currently being read; -1 marks a number whose tag did not appear
	 * in that item.
	 */
	public String title = null;
	public int views = -1;
	public float rating = -1;
	public int seconds = -1;
	public String video_id;
	public String thumbnailUrl;
	public String video_url;
	public String video_hash;
	public String url_hq;
	public String url_lq;

	public String searchedArtist;
	public String searchedTitle;

	public String description;

	/**
	 * Cleared at the start of each parse, so each result holds only the videos from that
	 * document.
	 */
	private ArrayList<YouTubeVideo> _videos = new ArrayList<YouTubeVideo>();

	/**
	 * Uses the default layout, where each item is a "video" element and the artist is read from
	 * "searchArtist".
	 */
	public YouTubeVideo[] parse(InputStream inputStream) {
		return parse(inputStream, cNamesMapDefault);
	}

	public YouTubeVideo[] parse(InputStream inputStream, HashMap<String, String> cNamesMap) {
		return parse(new InputSource(inputStream), cNamesMap);
	}

	public YouTubeVideo[] parse(String string, HashMap<String, String> cNamesMap) {
		return parse(new InputSource(new StringReader(string)), cNamesMap);
	}

	public YouTubeVideo[] parse(InputSource inputSource, HashMap<String, String> cNamesMap) {
		// Sets a JVM-wide property that XMLReaderFactory.createXMLReader reads later in this
		// method, so it must be set before the reader is created.
		System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
		// Clearing the list and fields first keeps videos and values from an earlier call out of
		// this result and out of its first item.
		_videos.clear();
		resetItemFields();
		RootElement root = new RootElement(NAMESPACE, "results");

		Element item = root.getChild(NAMESPACE, cNamesMap.get(C_KEY_ITEM));
		Element title = item.getChild("title");
		Element description = item.getChild("description");
		Element views = item.getChild("views");
		Element stars = item.getChild(cNamesMap.get(C_KEY_RATING));
		Element seconds = item.getChild("seconds");

		Element videoID = item.getChild("video_id");
		Element thumb = item.getChild("thumbnail");
		Element videoURL = item.getChild("url");
		Element videoHash = item.getChild("video_hash");
		Element urlHigh = item.getChild("url_high");
		Element urlLow = item.getChild("url_low");

		Element searchArtist = item.getChild(cNamesMap.get(C_KEY_ARTIST));
		Element searchTitle = item.getChild("searchTitle");

		title.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				YouTubeSearchParser.this.title = body;
			}
		});

		description.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				YouTubeSearchParser.this.description = body;
			}
		});

		// A count such as "1,234" fails Integer.parseInt and is stored as -1, the same value used
		// when the tag is missing.
		views.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if (body == null) {
					YouTubeSearchParser.this.views = -1;
				} else {
					try {
						YouTubeSearchParser.this.views = Integer.parseInt(body);
					} catch (Exception e) {
						YouTubeSearchParser.this.views = -1;
					}
				}
			}
		});

		stars.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if (body == null) {
					YouTubeSearchParser.this.rating = -1;
				} else {
					try {
						YouTubeSearchParser.this.rating = Float.parseFloat(body);
					} catch (Exception e) {
						YouTubeSearchParser.this.rating = -1;
					}
				}
			}
		});

		// Unlike views and rating, empty or unparseable seconds become 0, while a missing seconds
		// tag leaves the reset value of -1.
		seconds.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if (body == null) {
					YouTubeSearchParser.this.seconds = 0;
				} else {
					try {
						YouTubeSearchParser.this.seconds = Integer.parseInt(body);
					} catch (Exception e) {
						YouTubeSearchParser.this.seconds = 0;
					}
				}
			}
		});

		searchArtist.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				YouTubeSearchParser.this.searchedArtist = body;
			}
		});

		searchTitle.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				YouTubeSearchParser.this.searchedTitle = body;
			}
		});

		videoID.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				YouTubeSearchParser.this.video_id = body;
			}
		});

		thumb.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				YouTubeSearchParser.this.thumbnailUrl = body;
			}
		});

		videoURL.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				YouTubeSearchParser.this.video_url = body;
			}
		});

		videoHash.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				YouTubeSearchParser.this.video_hash = body;
			}
		});

		urlHigh.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				YouTubeSearchParser.this.url_hq = body;
			}
		});

		urlLow.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				YouTubeSearchParser.this.url_lq = body;
			}
		});

		// SAX ends every child before its parent, so all the child listeners for this item have
		// already run when this one fires.
		item.setEndElementListener(new EndElementListener() {
			public void end() {
				YouTubeVideo video = new YouTubeVideo();

				video.artist = YouTubeSearchParser.this.searchedArtist;
				video.hq_url = YouTubeSearchParser.this.url_hq;
				video.lq_url = YouTubeSearchParser.this.url_lq;
				video.seconds = YouTubeSearchParser.this.seconds;
				video.song_title = YouTubeSearchParser.this.searchedTitle;
				video.stars = YouTubeSearchParser.this.rating;
				video.thumb_url = YouTubeSearchParser.this.thumbnailUrl;
				video.views = YouTubeSearchParser.this.views;
				video.video_id = YouTubeSearchParser.this.video_id;
				video.video_title = YouTubeSearchParser.this.title;

				_videos.add(video);
				// Resetting here keeps an item that lacks a tag from inheriting the previous
				// item's value; for example, a second item without "views" gets -1 instead of the
				// first item's count.
				resetItemFields();
			}
		});

		// A parse failure reaches the caller as a RuntimeException, not as the items read before it.
		try {
			XMLReader xmlReader = XMLReaderFactory.createXMLReader();
			xmlReader.setContentHandler(root.getContentHandler());
			xmlReader.parse(inputSource);
		} catch (Exception e) {
			throw new RuntimeException("Sax Parsing Exception", e);
		}

		// Returns an empty array when no element matched the item tag.
		return _videos.toArray(new YouTubeVideo[0]);
	}

	/**
	 * Restores every scratch field to its "not seen" value: null for text, -1 for the numbers.
	 */
	private void resetItemFields() {
		title = null;
		views = -1;
		rating = -1;
		seconds = -1;
		video_id = null;
		thumbnailUrl = null;
		video_url = null;
		video_hash = null;
		url_hq = null;
		url_lq = null;
		searchedArtist = null;
		searchedTitle = null;
		description = null;
	}
}
