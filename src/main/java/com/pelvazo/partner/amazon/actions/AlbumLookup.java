/*
 * Fetches an album's track list over HTTP and returns the parsed songs. The request is built from
 * the region's lookup URL with the album id appended, runs on a shared executor, and is awaited
 * for up to 30 seconds. The response body goes to AlbumTrackParser. On success the songs are also
 * stored back into the AlbumInfo passed to the constructor; a timeout aborts the request, and
 * timeouts and other exceptions are rethrown as CommunicationException.
 */
package com.pelvazo.partner.amazon.actions;

import com.pelvazo.common.concurrent.ExecutorServiceFactory;
import com.pelvazo.common.exception.CommunicationException;
import com.pelvazo.common.http.HttpGetWorker;
import com.pelvazo.common.http.HttpUtils;
import com.pelvazo.common.model.AlbumInfo;
import com.pelvazo.common.model.SongInfo;
import com.pelvazo.partner.amazon.AmazonConfig;
import com.pelvazo.partner.amazon.parsers.AlbumTrackParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class AlbumLookup {

	private final AlbumInfo mAlbumInfo;
	private final int mRegionCode;	
	
	public AlbumLookup(AlbumInfo itemToLookup, int regionCode) {
		mAlbumInfo = itemToLookup;
		mRegionCode = regionCode;		
	}

	public SongInfo[] search() throws CommunicationException {
		InputStream inStream = null; 
		HttpGet get = null;
		
		try {
			get = HttpUtils.getGet(AmazonConfig.getAlbumLookupUrl(mRegionCode) + mAlbumInfo.album_id);
			HttpGetWorker task = new HttpGetWorker(get, null, HttpUtils.getThreadSafeClient());
			// Blocks this thread for at most 30 seconds; past that, the future's get throws
			// TimeoutException while the worker may still be running.
			HttpResponse response = ExecutorServiceFactory.getService().submit(task).get(30, TimeUnit.SECONDS);
			inStream = response.getEntity().getContent();
			SongInfo[] songs = new AlbumTrackParser(mAlbumInfo, mRegionCode).parse(inStream);
			// Side effect: the caller's AlbumInfo now holds the parsed songs, so code holding that
			// object sees the track list without a second lookup.
			mAlbumInfo.songs = songs;
			return songs;
		} catch (TimeoutException ex) {
			// The future is not cancelled, so aborting the request is what stops the worker's
			// transfer still in progress.
			get.abort();
			throw new CommunicationException("Request timed out", ex);
		} catch (Exception ex) {
			// Other failures, such as I/O or parser errors and errors wrapped by the future, all
			// surface with this same message.
			throw new CommunicationException("Failed parsing track list", ex);
		} finally {
			// The stream only exists once a response arrived, so it is null after a timeout or an
			// earlier failure. Close errors are dropped so they don't replace the result or the
			// original exception.
			if (inStream != null) {
				try { inStream.close(); } catch(IOException ignored) {}
			}
		}
	}
}
