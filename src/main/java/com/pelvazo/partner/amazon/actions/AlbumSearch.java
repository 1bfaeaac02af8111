/*
 * Searches for an album by title and artist over HTTP and returns the single AlbumInfo produced by
 * AlbumSearchParser. The query is URL-encoded and appended to the region's search URL. The GET
 * runs on the shared executor and is awaited for up to 30 seconds. A timeout aborts the request,
 * and timeouts and other exceptions are rethrown as CommunicationException; the response stream is
 * closed in every path that opened it.
 */
package com.pelvazo.partner.amazon.actions;

import com.pelvazo.common.concurrent.ExecutorServiceFactory;
import com.pelvazo.common.exception.CommunicationException;
import com.pelvazo.common.http.HttpGetWorker;
import com.pelvazo.common.http.HttpUtils;
import com.pelvazo.common.model.AlbumInfo;
import com.pelvazo.partner.amazon.AmazonConfig;
import com.pelvazo.partner.amazon.parsers.AlbumSearchParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class AlbumSearch {

	private final String mAlbumTitle;
	private final String mArtistName;
	private final int mRegionCode;	
	
	public AlbumSearch(String albumTitle, String artistName, int regionCode) {
		mAlbumTitle = albumTitle;
		mArtistName = artistName;
		mRegionCode = regionCode;		
	}

	public AlbumInfo search() throws CommunicationException {
		InputStream inStream = null; 
		HttpGet get = null;
		
		try {
			// Title and artist are joined by a space and form-encoded as UTF-8, e.g. "Abbey Road"
			// and "The Beatles" give "Abbey+Road+The+Beatles". A null title or artist becomes the
			// text "null" in the term.
			String term = URLEncoder.encode(mAlbumTitle + " " + mArtistName, "UTF-8");
			get = HttpUtils.getGet(AmazonConfig.getAlbumSearchUrl(mRegionCode) + term);
			HttpGetWorker task = new HttpGetWorker(get, null, HttpUtils.getThreadSafeClient());
			// Waits at most 30 seconds; on expiry a TimeoutException is thrown here and the worker
			// keeps running until aborted below.
			HttpResponse response = ExecutorServiceFactory.getService().submit(task).get(30, TimeUnit.SECONDS);
			inStream = response.getEntity().getContent();
			return new AlbumSearchParser().parse(inStream);
		} catch (TimeoutException ex) {
			// get is assigned before the wait that can time out; aborting it ends the transfer,
			// since the future itself is not cancelled.
			get.abort();
			throw new CommunicationException("Search timed out", ex);
		} catch (Exception ex) {
			throw new CommunicationException("Album search failed", ex);
		} finally {
			// Null when no response body was obtained; close failures are ignored so they can't
			// mask the returned album or the thrown exception.
			if (inStream != null) {
				try { inStream.close(); } catch(IOException ignored) {}
			}
		}
	}

}
