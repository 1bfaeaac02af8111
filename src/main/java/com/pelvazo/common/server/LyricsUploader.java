/*
 * Turns timed lyric lines into a timestamped text block and posts it to a lyrics web service, with
 * song and user details in the query string. sendLyricsToServer first rejects lists that are empty
 * or lack timing, then builds one "[mm:ss.hh]text" entry per non-blank line, then sends the block
 * as the TUNELYRICS form field of a single POST. It returns the same Song on HTTP 200 and null on
 * any rejection or failure.
 */
package com.pelvazo.common.server;

import android.content.Context;

import com.pelvazo.common.Log;
import com.pelvazo.common.StringUtils;
import com.pelvazo.common.model.LyricLine;
import com.pelvazo.common.model.Song;
import com.pelvazo.common.model.PelvaZoUser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public final class LyricsUploader {
	final private static String SERVICE_URL = "http://lyrics.example/lyrics/services/";
	final private static String COMM_FAIL_MSG = "Communication error, server response code: ";

	private LyricsUploader() {}

	public static Song sendLyricsToServer(Context ctx, Song song, List<LyricLine> lyrics, String languageCode, PelvaZoUser user) {
		int lSize = lyrics.size();
		if (lSize <= 0)
			return null;
		
		// Check that we have timing, look at the end of the list for signs of timing,
		//  since the beginning could have 0. This code assumes timings are populated before
		//  sending the LyricLines list to this call.
		int lTest = lSize - 3;
		if (lTest < 0)
		    lTest = 0;
		if (!lyrics.get(lTest).hasTiming())
		    return null;
		
		StringBuilder sb = new StringBuilder();

		// blank lyric lines are skipped
		for (int i = 0; i < lSize; i++) {
		    LyricLine line = lyrics.get(i);
		    if (line.getLyricString() != null && line.getLyricString().trim().length() > 0) {
	            // A position of 125430 ms gives 2 minutes, 5 seconds (5430 / 1000) and 43
	            // hundredths (430 / 10), which padding below turns into "[02:05.43]".
	            String mins = String.valueOf((int)(line.getPosition() / 60000));
	            String secs = String.valueOf((int)((line.getPosition() % 60000) / 1000));
	            String hundredths = String.valueOf((int)((line.getPosition() % 60000 % 1000) / 10));
	            
	            // Padding makes each field at least two digits wide; minutes of 100 or more stay
	            // three digits wide.
	            while (mins.length() < 2)
	                mins = '0' + mins;
	            while (secs.length() < 2)
	                secs = '0' + secs;
	            while (hundredths.length() < 2)
	                hundredths = '0' + hundredths;
	    		
	    		sb.append("[")
	    			.append(mins)
	    			.append(':')
	    			.append(secs)
	    			.append('.')
	    			.append(hundredths)
	    			.append("]")
	    			.append(lyrics.get(i).getLyricString())
	    			.append("\r\n");
		    }
		}
		
		String tuneLyrics = sb.toString();
		Log.v("LyricsApp", "About to put TUNELYRICS=" + tuneLyrics);

		HttpClient httpclient = new DefaultHttpClient();
		try {
	        String strUrl = SERVICE_URL + "setLyrics?artist=" + URLEncoder.encode(song.artist, "UTF-8") 
	        	+ "&title=" + URLEncoder.encode(song.title, "UTF-8")
	        	+ "&album=" + URLEncoder.encode(song.album == null ? "" : song.album, "UTF-8"); // a video's song has no album

            if (song.youtubeVideoId != null && song.youtubeVideoId.trim().length() > 0)
                strUrl += "&videoId=" + URLEncoder.encode(song.youtubeVideoId, "UTF-8") + "&vidSrc=youtube";
            
            if (languageCode != null && languageCode.trim().length() > 0)
                strUrl += "&lang=" + URLEncoder.encode(languageCode, "UTF-8");
            
            // The user is identified by email when it has characters, and otherwise by the
            // temporary id.
            if (StringUtils.hasChars(user.getEmail()))
                strUrl = StringUtils.appendQueryString(strUrl, "user", user.getEmail());
            else
                strUrl = StringUtils.appendQueryString(strUrl, "user", user.getTemporaryId());

	    	HttpPost httppost = new HttpPost(strUrl);

	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        nameValuePairs.add(new BasicNameValuePair("TUNELYRICS", tuneLyrics));
	        // The lyric block goes in the UTF-8 form body, not the URL, while the song fields are
	        // URL-encoded into the query string.
	        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
	        httppost.setEntity(entity);
	        
	        HttpResponse response = httpclient.execute(httppost);
			int iResult = response.getStatusLine().getStatusCode();
			// A non-200 status is turned into an IOException, which the catch below logs, so the
			// method then returns null.
			if (iResult != HttpStatus.SC_OK) {
				throw new java.io.IOException(COMM_FAIL_MSG + iResult);
			} else {
				Log.v("LyricsApp", EntityUtils.toString(response.getEntity()));
			}

			return song;
			
		} catch (MalformedURLException ex) {
			Log.e("LyricsApp", ex.toString() + "in sendLyricsToServer()");
		} catch (UnsupportedEncodingException ex) {
			Log.e("LyricsApp", ex.toString() + "in sendLyricsToServer()");
		} catch (IOException ex) {
			Log.e("LyricsApp", ex.toString() + "in sendLyricsToServer()");
		} finally {
			// Runs on success and on every caught failure, releasing the client's connections
			// before the method returns.
			httpclient.getConnectionManager().shutdown();
		}
		return null;
	}
}
