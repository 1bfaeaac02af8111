/*
 * Fetches one page of lyrics search results over HTTP on a background thread and hands them to a
 * listener on the main thread. doInBackground takes the listener and retry count from the params
 * and calls doSearch up to that many times. Each attempt builds a query URL with prepareUrl, opens
 * it with fetchXml, and parses the XML with the parser that matches the params type. The parser
 * fills a LyricsSearchResults, including the more-pages flag. Unless the task was cancelled,
 * onPostExecute passes that result to the listener, or null if every attempt failed.
 */
package com.pelvazo.common.community.lyrics;

import android.os.AsyncTask;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;

import com.pelvazo.common.Log;
import com.pelvazo.common.StringUtils;
import com.pelvazo.common.community.lyrics.LyricsSearchTaskParams.ArtistTitleParams;
import com.pelvazo.common.community.lyrics.LyricsSearchTaskParams.CommonParams;
import com.pelvazo.common.community.lyrics.LyricsSearchTaskParams.PhraseParams;
import com.pelvazo.common.exception.CommunicationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class LyricsSearchTask		
		extends AsyncTask<CommonParams, Integer, LyricsSearchResults> {
	
	public interface SearchResultListener {
		public void onLyricsSearchResult(LyricsSearchTask task,
				LyricsSearchResults results);
	};
	
	private SearchResultListener mListener = null;
	/**
	 * The page size is sent as the limit parameter and used by the phrase parser to work out
	 * whether more pages exist; both constructors overwrite it.
	 */
	private int mItemsPerPage = 20;
	
	private static final String API_URL_PHRASE = "http://lyrics.example/lyricsapp/services/lyric_search.php?";
	private static final String API_URL_TITLE_ARTIST = "http://lyrics.example/lyricsapp/services/muze_music_search?";	
	private static final int DEFAULT_ITEMS_PER_PAGE = 20;

	public LyricsSearchTask() {
		this(DEFAULT_ITEMS_PER_PAGE);
	}	
	
	public LyricsSearchTask(int itemsPerPage) {
		mItemsPerPage = itemsPerPage;
	}
	
	/**
	 * One attempt. An exception while building the URL, connecting, choosing a parser or parsing
	 * gives null, which doInBackground treats as a reason to retry. Otherwise a non-null object
	 * is returned, even if it is empty.
	 */
	private LyricsSearchResults doSearch(CommonParams commonParams) {
		// Declared outside the try so that finally can close the stream even when parsing throws.
		InputStream is = null;
		try {
			is = fetchXml(prepareUrl(commonParams));

			LyricsSearchResultsParser parser = null;
			if (commonParams instanceof ArtistTitleParams) {
				ArtistTitleParams params = (ArtistTitleParams) commonParams;
				parser = new ArtistTitleSearchResultsParser(params.mPageNumber,
						mItemsPerPage);
			} else if (commonParams instanceof PhraseParams) {
				PhraseParams params = (PhraseParams) commonParams;
				parser = new PhraseSearchResultsParser(params.mPageNumber,
						mItemsPerPage);
			} else {
				throw new AssertionError();
			}

			parser.parse(is);
			LyricsSearchResults results = parser.getResults();
			// A parser that produced no object still yields an empty result, so a completed fetch
			// never counts as a failed attempt.
			return (results != null) ? results : new LyricsSearchResults();
		} catch (Exception e) {
			Log.d("LyricsApp", "LyricsSearchTask: Failed to search lyrics: " + e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		
		return null;
	}

	private InputStream fetchXml(String url)
			throws CommunicationException {
		try {
			URL requestUrl = new URL(url);
			URLConnection conn = requestUrl.openConnection();
			// Connecting waits up to 15000 ms and reading up to 20000 ms. Any failure, including a
			// timeout or a malformed URL, becomes a CommunicationException, which doSearch turns
			// into another attempt.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(20000);
			return conn.getInputStream();
		} catch (Exception e) {
			throw new CommunicationException("Error connecting to server", e);
		}
	}

	private String prepareUrl(CommonParams commonParams)
			throws UnsupportedEncodingException {
		String urlStr;

		if (commonParams instanceof ArtistTitleParams) {
			ArtistTitleParams params = (ArtistTitleParams) commonParams;
			urlStr = API_URL_TITLE_ARTIST;
			// Artist and title searches send type=songs plus the trimmed artist and title; phrase
			// searches send the trimmed phrase as q.
			urlStr = StringUtils.appendQueryString(urlStr, "type", "songs");			
			urlStr = StringUtils.appendQueryString(urlStr, "artist", (params.mArtist != null) ? params.mArtist.trim() : "");
			urlStr = StringUtils.appendQueryString(urlStr, "title", (params.mTitle != null) ? params.mTitle.trim() : "");
		} else if (commonParams instanceof PhraseParams) {
			PhraseParams params = (PhraseParams) commonParams;					
			urlStr = API_URL_PHRASE;
			urlStr = StringUtils.appendQueryString(urlStr, "q", (params.mPhrase != null) ? params.mPhrase.trim() : "");
		} else {
			throw new AssertionError();
		}

		// Both kinds then get the page number as start, the page size as limit and the device id,
		// empty when null. For example, page 2 with the default size gives start=2 and limit=20.
		urlStr = StringUtils.appendQueryString(urlStr, "start", String.valueOf(commonParams.mPageNumber));
		urlStr = StringUtils.appendQueryString(urlStr, "limit", String.valueOf(mItemsPerPage));
		urlStr = StringUtils.appendQueryString(urlStr, "device", (commonParams.mDeviceId != null) ? commonParams.mDeviceId : "");
		
		return urlStr;
	}

	@Override
	public LyricsSearchResults doInBackground(CommonParams... params) {
		// The listener is stored here and read later in onPostExecute, which AsyncTask runs on the
		// main thread after this method returns.
		mListener = params[0].mListener;
		
		// Only the first params object is used. If mMaxRetriesCount is 0 or less, no attempt is
		// made and null is returned.
		for (int i = 0; i < params[0].mMaxRetriesCount; ++i) {
			LyricsSearchResults results = doSearch(params[0]);
			if (results != null) {
				return results;
			}
		}		
		
		Log.e("LyricsApp", "LyricsSearchTask: Failed to search lyrics - return null");
		return null;
	}	
	
	@Override
	protected void onPostExecute(LyricsSearchResults result) {
		super.onPostExecute(result);
		
		// A task cancelled through stopLoading reports nothing, so the adapter's listener never
		// runs for it.
		if (!isCancelled()) {
			if (result != null) {
				Log.d("LyricsApp", "LyricsSearchTask: Found lyrics: " + result.mResults.size());
			} else {
				Log.d("LyricsApp", "LyricsSearchTask: Failed to search lyrics");
			}			
			if (mListener != null) {
				mListener.onLyricsSearchResult(LyricsSearchTask.this, result);
			}
		}
	}	
	
	/**
	 * Subclasses attach element listeners to the results root and its result child in prepareTags.
	 * While parse runs, those listeners fill mResults through addResult and setHasMoreFlag.
	 */
	private static abstract class LyricsSearchResultsParser {
		
		private LyricsSearchResults mResults = new LyricsSearchResults();
		
		private int mPageNumber = 0;
		private int mItemsPerPage = 0;
		
		private static final String NAMESPACE = "";
		
		public LyricsSearchResultsParser(int pageNumber, int itemsPerPage) {
			mPageNumber = pageNumber;
			mItemsPerPage = itemsPerPage;
		}		
		
		protected abstract void prepareTags(RootElement root, Element result);
		
		protected final void addResult(LyricsSearchResult result) {
			mResults.mResults.add(result);
		}
		
		protected final int getItemsPerPage() {
			return mItemsPerPage;
		}
		
		protected final int getPageNumber() {
			return mPageNumber;
		}
		
		public final LyricsSearchResults getResults() {
			return mResults;
		}
		
		protected final void setHasMoreFlag(boolean hasMore) {
			mResults.mHasMore = hasMore;
		}
		
		public final void parse(InputStream is) {
			// XMLReaderFactory.createXMLReader reads this system property to choose the SAX
			// driver, so it has to be set before that call; the setting applies to the whole
			// process.
			System.setProperty("org.xml.sax.driver","org.xmlpull.v1.sax2.Driver");
			RootElement root = new RootElement(NAMESPACE, "results");
			Element result = root.getChild(NAMESPACE, "result");
			// Listeners must be attached before the content handler is taken from root.
			prepareTags(root, result);
			
			try {
				XMLReader reader = XMLReaderFactory.createXMLReader();
				reader.setContentHandler(root.getContentHandler());
				reader.parse(new InputSource(is));
			} catch (Exception e) {
				// Every parser error becomes unchecked, and doSearch catches it and treats it as a
				// failed attempt.
				throw new RuntimeException("Sax Parsing Exception", e);
			}
		}			
	}
	
	private class ArtistTitleSearchResultsParser
			extends LyricsSearchResultsParser {
		
		private String mTextTitle = "";
		private String mTextAlbum = "";
		private String mTextArtist = "";		
		
		public ArtistTitleSearchResultsParser(int pageNumber, int itemsPerPage) {
			super(pageNumber, itemsPerPage);
		}
		
		@Override
		public void prepareTags(RootElement root, Element result) {	
			// more_results is looked up directly under the root, next to the result elements.
			Element more_results = root.getChild("more_results");
			
			Element title = result.getChild("title");
			Element album = result.getChild("album");
			Element artist = result.getChild("artist");
			
			more_results.setEndTextElementListener( new EndTextElementListener() {				
				public void end(String body) {
					// Boolean.valueOf gives true only for the text "true" in any letter case; any
					// other body, including an empty one, sets the flag to false.
					setHasMoreFlag(Boolean.valueOf(body));
				}
			});		
			
			title.setEndTextElementListener( new EndTextElementListener() {				
				public void end(String body) {
					mTextTitle = body;
				}
			});
										
			album.setEndTextElementListener(new EndTextElementListener() {				
				public void end(String body) {
					mTextAlbum = body;
				}
			});
			
			artist.setEndTextElementListener(new EndTextElementListener() {				
				public void end(String body) {
					mTextArtist = body;
				}
			});		
			
			// Fires at each closing result tag and copies the title, album and artist texts last
			// seen, so those child elements have to close before their result does.
			result.setEndElementListener( new EndElementListener() {			
				public void end() {						
					LyricsSearchResult lsr = new LyricsSearchResult();
					lsr.mAlbum = mTextAlbum;
					lsr.mTitle = mTextTitle;
					lsr.mArtist = mTextArtist;
					addResult(lsr);
				}
			});
		}	
	}
	
	private class PhraseSearchResultsParser
			extends LyricsSearchResultsParser {
	
		private String mTextTitle = "";
		private String mTextAlbum = "";
		private String mTextArtist = "";	
		
		private String mSongId = "";
		private String mFulLine = "";	
		private String mLyricGroupId = "";
		private String mLyricLineId = "";
		private String mWeight = "";
		private String mOccurencesCnt = "";
		
		public PhraseSearchResultsParser(int pageNumber, int itemsPerPage) {
			super(pageNumber, itemsPerPage);
		}

		@Override
		public void prepareTags(RootElement root, Element result) {		
			Element title = result.getChild("title");				
			Element album = result.getChild("album");
			Element artist = result.getChild("artist");
			Element song_id = result.getChild("song_id");
			Element full_line = result.getChild("full_line");
			Element lyricGroupId = result.getChild("lyricGroupId");
			Element lyricLineId = result.getChild("lyricLineId");
			Element weight = result.getChild("weight");
			Element occurrence_count = result.getChild("occurrence_count");						
			
			// Reads totalResults from the opening root tag and sets hasMore when the rows up to
			// and including this page are fewer than that total. For example, page 1 with 20 per
			// page gives 40: a total of 45 sets true, and a total of 40 sets false. A missing or
			// non-numeric attribute throws inside the try and is ignored, so the flag stays false.
			root.setStartElementListener( new StartElementListener() {
				public void start(Attributes attributes) {
					try {
						final int page = (getPageNumber() + 1) * getItemsPerPage();						
						final int total = Integer.parseInt(attributes.getValue("totalResults"));
						
						setHasMoreFlag(page < total);
					} catch (Exception e) {
					}
				}
			});		
			
			title.setEndTextElementListener( new EndTextElementListener() {				
				public void end(String body) {
					mTextTitle = body;
				}
			});
										
			album.setEndTextElementListener(new EndTextElementListener() {				
				public void end(String body) {
					mTextAlbum = body;
				}
			});
			
			artist.setEndTextElementListener(new EndTextElementListener() {				
				public void end(String body) {
					mTextArtist = body;
				}
			});
	
			song_id.setEndTextElementListener(new EndTextElementListener() {				
				public void end(String body) {
					mSongId = body;
				}
			});
			
			full_line.setEndTextElementListener(new EndTextElementListener() {				
				public void end(String body) {
					mFulLine = body;
				}
			});
			
			lyricGroupId.setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					mLyricGroupId = body;
				}
			});			
			
			lyricLineId.setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					mLyricLineId = body;
				}
			});			
			
			weight.setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					mWeight = body;
				}
			});			
			
			occurrence_count.setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					mOccurencesCnt = body;
				}
			});			
			
			// Built when the result tag closes, from the texts the child listeners above captured.
			// Only this parser fills the song, line, group, weight and occurrence fields of
			// LyricsSearchResult.
			result.setEndElementListener(new EndElementListener() {
				public void end() {
					LyricsSearchResult lsr = new LyricsSearchResult();
					lsr.mAlbum = mTextAlbum;
					lsr.mTitle = mTextTitle;
					lsr.mArtist = mTextArtist;					
					lsr.mSongId = mSongId;
					lsr.mFullLine = mFulLine;
					lsr.mLyricGroupId = mLyricGroupId;
					lsr.mLyricLineId = mLyricLineId;
					lsr.mWeight = mWeight;
					lsr.mOccurence = mOccurencesCnt;					
					addResult(lsr);
				}
			});	
		}
	}	
}
