/*
 * Runs one song search on its own thread and hands the outcome back to the thread that built the
 * object. findSongs stores the request and receiver and starts the thread. run then builds a query
 * URL, downloads XML and parses it with a parser chosen by whether the request is a phrase search.
 * Each stage stops at its first failure and reports it through onError; success goes to onResults,
 * and both are posted on mHandler.
 */
package com.motorola.cmp.community;

import android.os.Handler;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;

import com.motorola.cmp.common.StringUtilsExtended;
import com.motorola.cmp.community.SongSearchFormActivity.SearchRequest;
import com.motorola.cmp.community.SongSearchResultsActivity.SongSearchResults;
import com.pelvazo.common.Log;
import com.pelvazo.common.exception.CommunicationException;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class SongSearchThread extends Thread {

	private static final String API_URL_TITLE_ARTIST = "http://lyrics.songdata.example/lyricsvc/services/muze_music_search?";
	private static final String API_URL_PHRASE = "http://lyrics.songdata.example/lyricsvc/services/lyric_search.php?";
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this object, so
	 * receiver callbacks run there rather than on the search thread.
	 */
	private Handler mHandler = new Handler();
	private SearchRequest mRequest = null;
	private SongResultsReceiver mReceiver = null;

	public interface SongResultsReceiver {

		void onError(SearchRequest pRequest, String pMessage, Exception pExcept);

		void onResults(SongSearchResults pResults);
	}

	public SongSearchThread(String pTitle) {
		super(pTitle);
	}

	/**
	 * Call at most once per instance: Thread.start throws IllegalThreadStateException on a second
	 * call. The fields are set before start, so the new thread sees them.
	 */
	public void findSongs(SearchRequest pRequest, SongResultsReceiver pReceiver) {
		mRequest = pRequest;
		mReceiver = pReceiver;
		start();
	}

	@Override
	public void run() {
		String lUrl;
		try {
			lUrl = makeURL(mRequest);
		} catch (UnsupportedEncodingException lExcept) {
			sendError(mRequest, "Can not prepare the URL", lExcept);
			return;
		}
		Log.v("LyricApp", "Song lyric search: " + lUrl);
		String lXML;
		try {
			lXML = fetchXml(lUrl);
		} catch (CommunicationException lExcept) {
			sendError(mRequest, String.format(
					"Can not receive data from [%1$s]", lUrl), lExcept);
			return;
		}
		SongSearchResults lResults;
		try {
			// parse wraps SAX failures in RuntimeException, so this broad catch reports both
			// malformed XML and an unexpectedly empty page under the same message.
			lResults = parseData(mRequest, lXML);
			// a first page without further results may be empty
			if (lResults.Request.isFirst() && !lResults.Request.hasMoreResults()){
			}else{
				// Outside the first-page-without-more case, an empty list counts as a bad
				// response; for example, a second page with zero entries becomes an error rather
				// than an empty result.
				if (lResults.size() < 1)
					throw new Exception("Invalid results count was received!");
			}
		} catch (Exception lExcept) {
			sendError(mRequest, String.format("Can not parse data from [%1$s]",
					lUrl), lExcept);
			return;
		}
		sendResults(lResults);
	}

	/**
	 * Nothing is posted if the thread was interrupted or no receiver was given.
	 */
	private void sendResults(final SongSearchResults pResults) {
		if (!interrupted() && mReceiver != null) {
			mHandler.post(new Runnable() {
				public void run() {
					mReceiver.onResults(pResults);
				}
			});
		}
	}

	private void sendError(final SearchRequest pRequest, final String pMessage,
			final Exception pExcept) {
		// With no receiver the failure is only logged, so the caller never hears of it.
		if (!interrupted()) {
			if (mReceiver == null) {
				Log
						.v("LyricApp",
								"Song lyric search: send error fails [null receiver]");
			} else {
				mHandler.post(new Runnable() {
					public void run() {
						mReceiver.onError(pRequest, pMessage, pExcept);
					}
				});
			}
		}
	}

	/**
	 * Parameters are appended in a fixed order. A title/artist search gets type=songs, artist and
	 * title, and a phrase search gets q. Both then get start from getPageNo() and limit from
	 * getPageItemsCount(). The search kind is read from mRequest, but the values come from
	 * pRequest; run passes mRequest for both.
	 */
	private String makeURL(SearchRequest pRequest)
			throws UnsupportedEncodingException {
		String lResult;
		if (!mRequest.isPhraseSearch()) {
			lResult = StringUtilsExtended.appendQueryString(API_URL_TITLE_ARTIST, "type", "songs");
			lResult = StringUtilsExtended.appendQueryString(lResult, "artist", pRequest.getArtist());
			lResult = StringUtilsExtended.appendQueryString(lResult, "title", pRequest.getTitle());
		} else {
			lResult = API_URL_PHRASE;
			lResult = StringUtilsExtended.appendQueryString(lResult, "q", pRequest.getPhrase());
		}
		lResult = StringUtilsExtended.appendQueryString(lResult, "start", String.valueOf(pRequest
				.getPageNo()));
		lResult = StringUtilsExtended.appendQueryString(lResult, "limit", String.valueOf(pRequest
				.getPageItemsCount()));
		return lResult;
	}

	private String fetchXml(String path) throws CommunicationException {
		try {
			URL url = new URL(path);
			URLConnection conn = url.openConnection();
			// Times are in milliseconds: 15 s to connect and 20 s per read. Expiry throws, and the
			// throw becomes a CommunicationException below.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(20000);
			return StringUtilsExtended.slurp(conn.getInputStream());
		} catch (Exception e) {
			throw new CommunicationException("Error connecting to server", e);
		}
	}

	private SongSearchResults parseData(SearchRequest pRequest,
			String pXML) throws ParserConfigurationException, SAXException,
			IOException {
		SongSearchResultsParser lParser;
		if (pRequest.isPhraseSearch())
			lParser = new PhraseSearchResultsParser(new SongSearchResults(
					mRequest));
		else
			lParser = new ArtistTitleSearchResultsParser(new SongSearchResults(
					mRequest));
		lParser.parse(pXML);
		return lParser.getResults();
	}

	/**
	 * Shared skeleton for both parsers. parse creates the results root and its result child, lets
	 * the subclass attach listeners through prepareTags, and then runs one SAX pass. prepareTags
	 * relies on mRoot and mEntry, so it can only run inside parse.
	 */
	private abstract class SongSearchResultsParser {

		protected Element mEntry;
		protected RootElement mRoot;
		SongSearchResults mResults;

		public SongSearchResultsParser(SongSearchResults pResults) {
			mResults = pResults;
		}

		public SongSearchResults getResults() {
			return mResults;
		}

		private static final String NAMESPACE = "";

		public final void parse(String pXML) {
			// Makes XMLReaderFactory.createXMLReader below pick the xmlpull SAX2 driver. The
			// property is process-wide.
			System
					.setProperty("org.xml.sax.driver",
							"org.xmlpull.v1.sax2.Driver");
			mRoot = new RootElement(NAMESPACE, "results");
			mEntry = mRoot.getChild(NAMESPACE, "result");
			prepareTags();
			try {
				XMLReader reader = XMLReaderFactory.createXMLReader();
				reader.setContentHandler(mRoot.getContentHandler());
				reader.parse(new InputSource(new StringReader(pXML)));
			} catch (Exception e) {
				RuntimeException lExcept = new RuntimeException(
						"Sax Parsing Exception", e);
				throw lExcept;
			}
		}

		protected abstract void prepareTags();
	}

	private class ArtistTitleSearchResultsParser extends
			SongSearchResultsParser {

		public ArtistTitleSearchResultsParser(SongSearchResults pResults) {
			super(pResults);
		}

		/**
		 * These fields are not cleared between entries, so a result missing a tag takes that value
		 * from the previous result.
		 */
		protected String mTextTitle = "";
		protected String mTextAlbum = "";
		protected String mTextArtist = "";

		@Override
		public void prepareTags() {
			Element lMoreResultsTag = mRoot.getChild("more_results");

			Element lTitleTag = mEntry.getChild("title");
			Element lAlbumTag = mEntry.getChild("album");
			Element lArtistTag = mEntry.getChild("artist");

			lMoreResultsTag.setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					SearchRequest lRequest = mResults.Request;
					// Boolean.valueOf gives true only for the text true, in any case; any other
					// body, including an empty one, clears the flag.
					lRequest.setHasMoreResult(Boolean.valueOf(body));
				}
			});

			lTitleTag.setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					mTextTitle = body;
				}
			});

			lAlbumTag.setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					mTextAlbum = body;
				}
			});

			lArtistTag.setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					mTextArtist = body;
				}
			});

			// This fires when a result element closes, after its children's text listeners have
			// run, so the captured fields belong to this entry.
			mEntry.setEndElementListener(new EndElementListener() {
				public void end() {
					SongSearchResultsActivity.SongSearchResult lOne = new SongSearchResultsActivity.SongSearchResult();
					lOne.Album = mTextAlbum;
					lOne.Title = mTextTitle;
					lOne.Artist = mTextArtist;
					mResults.add(lOne);
				}
			});

		}
	}

	/**
	 * Phrase responses carry more fields per result and report paging as a totalResults attribute
	 * on the root.
	 */
	private class PhraseSearchResultsParser extends SongSearchResultsParser {

		public PhraseSearchResultsParser(SongSearchResults pResults) {
			super(pResults);
		}

		protected String mTextTitle = "";
		protected String mTextAlbum = "";
		protected String mTextArtist = "";
		protected String mSongId;
		protected String mFulLine;
		protected String mLyricGroupId;
		protected String mLyricLineId;
		protected String mWeight;
		protected String mOccurencesCnt;

		@Override
		public void prepareTags() {

			Element lTitleTag = mEntry.getChild("title");
			Element lAlbumTag = mEntry.getChild("album");
			Element lArtistTag = mEntry.getChild("artist");
			Element lSongIdTag = mEntry.getChild("song_id");
			Element lFullLineTag = mEntry.getChild("full_line");
			Element lLyricGroupIdTag = mEntry.getChild("lyricGroupId");
			Element lLyricLineIdTag = mEntry.getChild("lyricLineId");
			Element lWeightTag = mEntry.getChild("weight");
			Element lOccurences_countTag = mEntry.getChild("occurrence_count");

			// More results exist when totalResults exceeds (pageNo + 1) * pageItemsCount. For
			// example, with 45 total and 20 per page, pageNo 1 gives 45 > 40 (true) and pageNo 2
			// gives 45 > 60 (false). A missing attribute makes getValue return null, parseInt then
			// throws, and the flag is set to false.
			mRoot.setStartElementListener(new StartElementListener() {
				public void start(Attributes pAttributes) {
					SearchRequest lRequest = mResults.Request;
					String lStr1 = pAttributes.getValue("totalResults");
					try {
						lRequest.setHasMoreResult(Integer.parseInt(lStr1) > (lRequest
								.getPageNo() + 1)
								* lRequest.getPageItemsCount());
					} catch (NumberFormatException lNumb) {
						lRequest.setHasMoreResult(false);
					}
				}
			});

			lTitleTag.setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					mTextTitle = body;
				}
			});

			lAlbumTag.setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					mTextAlbum = body;
				}
			});

			lArtistTag.setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					mTextArtist = body;
				}
			});
			lSongIdTag.setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					mSongId = body;
				}
			});
			lFullLineTag.setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					mFulLine = body;
				}
			});

			lLyricGroupIdTag
					.setEndTextElementListener(new EndTextElementListener() {
						public void end(String body) {
							mLyricGroupId = body;
						}
					});

			lLyricLineIdTag
					.setEndTextElementListener(new EndTextElementListener() {
						public void end(String body) {
							mLyricLineId = body;
						}
					});

			lWeightTag.setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					mWeight = body;
				}
			});

			lOccurences_countTag
					.setEndTextElementListener(new EndTextElementListener() {
						public void end(String body) {
							mOccurencesCnt = body;
						}
					});

			mEntry.setEndElementListener(new EndElementListener() {
				public void end() {
					SongSearchResultsActivity.SongSearchResult lOne = new SongSearchResultsActivity.SongSearchResult();
					lOne.Album = mTextAlbum;
					lOne.Title = mTextTitle;
					lOne.Artist = mTextArtist;
					lOne.SongId = mSongId;
					lOne.FullLine = mFulLine;
					lOne.LyricGroupId = mLyricGroupId;
					lOne.LyricLineId = mLyricLineId;
					lOne.Weight = mWeight;
					lOne.Occurence = mOccurencesCnt;
					mResults.add(lOne);
				}
			});

		}
	}
}
