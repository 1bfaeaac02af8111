/*
 * Searches for one song over HTTP and returns the SongInfo built by SongSearchParser for the given
 * region. The query is the song title and artist, URL-encoded and appended to the region's song
 * search URL. The GET runs on the shared executor and is awaited for up to 30 seconds. A timeout
 * aborts the request, and timeouts and other exceptions become CommunicationException.
 */
package com.pelvazo.partner.amazon.actions;

import com.pelvazo.common.concurrent.ExecutorServiceFactory;
import com.pelvazo.common.exception.CommunicationException;
import com.pelvazo.common.http.HttpGetWorker;
import com.pelvazo.common.http.HttpUtils;
import com.pelvazo.common.model.SongInfo;
import com.pelvazo.partner.amazon.AmazonConfig;
import com.pelvazo.partner.amazon.parsers.SongSearchParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class SongSearcher {

	private final String mAlbumTitle;
	private final String mArtistName;
	private final String mSongTitle;
	private final int mRegionCode;	
	
	/**
	 * The album title is stored, but search uses only the song title and artist.
	 */
	public SongSearcher(String albumTitle, String artistName, String songTitle, int regionCode) {
		mAlbumTitle = albumTitle;
		mArtistName = artistName;
		mSongTitle = songTitle;
		mRegionCode = regionCode;		
	}

	public SongInfo search() throws CommunicationException {
		InputStream inStream = null; 
		HttpGet get = null;
		
		try {
			// Joined by a space and form-encoded as UTF-8, e.g. "Let It Be" and "The Beatles" give
			// "Let+It+Be+The+Beatles".
			String term = URLEncoder.encode(mSongTitle + " " + mArtistName, "UTF-8");
			get = HttpUtils.getGet(AmazonConfig.getSongSearchUrl(mRegionCode) + term);
			HttpGetWorker task = new HttpGetWorker(get, null, HttpUtils.getThreadSafeClient());
			// Blocks for at most 30 seconds; on expiry the request is still in flight and is
			// aborted in the timeout handler.
			HttpResponse response = ExecutorServiceFactory.getService().submit(task).get(30, TimeUnit.SECONDS);
			inStream = response.getEntity().getContent();
			return new SongSearchParser(mRegionCode).parse(inStream);
		} catch (TimeoutException ex) {
			// Aborting the request ends the transfer that the still-running worker holds, since
			// the future is not cancelled.
			get.abort();
			throw new CommunicationException("Search timed out", ex);
		} catch (Exception ex) {
			throw new CommunicationException("Song search failed", ex);
		} finally {
			// Only set once a response body was obtained; a failed close is ignored so it can't
			// override the result or the exception.
			if (inStream != null) {
				try { inStream.close(); } catch(IOException ignored) {}
			}
		}		
	}

}
