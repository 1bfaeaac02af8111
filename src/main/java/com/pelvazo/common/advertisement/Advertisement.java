/*
 * Holds one advertisement's content, targeting and timing fields, and reports on it over HTTP.
 * registerClick builds a click URL from the song, the user id, the provider, the device id and the
 * three timing fields, then requests it on a new thread. loadBitmap downloads img_url into
 * img_bitmap on the calling thread, while loadPixel requests every pixel URL in turn on one
 * background thread. Network failures in all three are logged and never thrown to the caller.
 */
package com.pelvazo.common.advertisement;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelvazo.common.Log;
import com.pelvazo.common.StringUtils;
import com.pelvazo.common.model.Song;
import com.pelvazo.common.model.PelvaZoUser;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

public class Advertisement {

	private static final String CLICK_URL = "http://ads.example/services/adClicked.php?";
	public final String provider;
	public String url;
	public String img_url;
	public Bitmap img_bitmap;
	public String text;
	public boolean shown = false;
	public String[] pixel_urls;
	public String keywords;
	public String channels;
	public String latitude;
	public String longitude;
	public String postalCode;
	public String gender;
	public String birthDate;
	public String initial_ad_delay;
	public String ad_interval;
	public String between_ad_interval;
	private final String mDeviceId;
	private final PelvaZoUser mUser;
	private StringBuilder sb = new StringBuilder();
	
	public Advertisement( String provider, String deviceId, PelvaZoUser user ) {
		this.provider = provider;
		mDeviceId = deviceId;
		mUser = user;
	}
	
	public void registerClick( final Song song, final boolean lyrics_displayed, final Context ctx ) {
		Thread t = new Thread(){
			public void run(){
				try {
			        String api = CLICK_URL;
			        if( song != null ) {
			         api = StringUtils.appendQueryString( api, "artist", song.artist );
			         api = StringUtils.appendQueryString( api, "title", song.title );
			         api = StringUtils.appendQueryString( api, "album", song.album );
			        }
			        String userId;
			        // A verified user is reported by email, any other by temporary id; mUser must
			        // not be null.
			        if (mUser.isVerified()) {
					    userId = mUser.getEmail();
				    } else {
					    userId = mUser.getTemporaryId();   
				    }
			        
			        api = StringUtils.appendQueryString( api, "userId", userId );
			        api = StringUtils.appendQueryString( api, "lyrics", lyrics_displayed ? "true" : "false" );
			        api = StringUtils.appendQueryString( api, "ad", provider );
			        api = StringUtils.appendQueryString( api, "device", mDeviceId );

			        // The timing fields are read when the thread runs, not when registerClick was
			        // called, so values set in between are the ones sent.
			        api = StringUtils.appendQueryString( api, "initialDelay", initial_ad_delay );
			        api = StringUtils.appendQueryString( api, "interval", ad_interval );
			        api = StringUtils.appendQueryString( api, "betweenInterval", between_ad_interval );
			        
			        URL url = new URL( api );
		            // Opening and closing the input stream is enough to send the request; the
		            // response body is not read.
		            url.openConnection().getInputStream().close();
		            Log.d( "LyricsApp", "Registered click: " + api );
				} catch (Exception ex) {
					Log.e( "LyricsApp", "Couldn't send click", ex );
				}
			}
		};
		t.start();
	}
	
	/**
	 * Blocks the caller for the whole download, bounded by a 10 second connect timeout and a 15
	 * second read timeout.
	 */
	public void loadBitmap() {
		// we need to pull down the image for the view to display;
        if(img_url != null && img_url.length() > 0) {
        	try {
            	URL dlUrl = new URL(img_url); 
            	URLConnection conn = dlUrl.openConnection();
                conn.setReadTimeout(15 * 1000);
                conn.setConnectTimeout(10 * 1000);
                
            	InputStream is = conn.getInputStream();
            	try {
            		// decodeStream returns null for data it cannot decode, so img_bitmap can end
            		// up null even without an exception.
            		img_bitmap = BitmapFactory.decodeStream(is);  
            	} finally {
            		is.close();
            	}
            } catch(Exception ex) {
            	// On failure img_bitmap keeps whatever it held before.
            	Log.d("LyricsApp", "Could not fetch image: " + img_url);
            }
        }
	}
	
	public void loadPixel() {
        // we need to ping the pixel urls so they register the impressions
        final String[] px_urls = pixel_urls;
        if( px_urls != null && px_urls.length > 0 ) {
        	Thread t = new Thread(){
            	public void run(){
            		super.run();
			        for(String px_url : px_urls) {
			        	// Each URL has its own try, so one failing pixel is logged and the rest
			        	// are still requested in order.
			        	try {
			        		URL url = new URL( px_url );
					        URLConnection conn = url.openConnection();
					        conn.setReadTimeout(15 * 1000);
					        conn.setConnectTimeout(10 * 1000);
					        StringUtils.slurp(conn.getInputStream());
			        	} catch(Exception ex) {
			        		Log.e("LyricsApp", "Could not slurp pixel: " + px_url, ex);	
			        	}
			        }
	        	}
			};
			t.start();
        }
	}
	
	public String toString() {
		// The builder is shared across calls, so it is emptied first to avoid appending to the
		// previous result.
		sb.delete(0, sb.length());
		sb.append( "\r\n\t" );
		sb.append( "Provider: " );
		sb.append( provider );
		sb.append( "\r\n\t" );
		sb.append( "Url: " );
		sb.append( url );
		sb.append( "\r\n\t" );
		sb.append( "Img Url: " );
		sb.append( img_url );
		sb.append( "\r\n\t" );
		sb.append( "Text: " );
		sb.append( text );
		sb.append( "\r\n\t" );
		sb.append( "Shown: " );
		sb.append( shown );
		sb.append( "\r\n\t" );
		sb.append( "Pixel Urls: " );
		sb.append( Arrays.toString( pixel_urls ) );
		sb.append( "\r\n\t" );
		sb.append( "Keywords: " );
		sb.append( keywords );
		sb.append( "\r\n\t" );
		sb.append( "Channels: " );
		sb.append( channels );
		sb.append( "\r\n\t" );
		sb.append( "Latitude: " );
		sb.append( latitude );
		sb.append( "\r\n\t" );
		sb.append( "Longitude: " );
		sb.append( longitude );
		sb.append( "\r\n\t" );
		sb.append( "Postal Code: " );
		sb.append( postalCode );
		sb.append( "\r\n\t" );
		sb.append( "Gender: " );
		sb.append( gender );
		sb.append( "\r\n\t" );
		sb.append( "Birth Date: " );
		sb.append( birthDate );
		sb.append( "\r\n\t" );
		sb.append( "Initial Ad Delay: ");
		sb.append( initial_ad_delay );
		sb.append( "\r\n\t" );
		sb.append( "Ad Interval: " );
		sb.append( ad_interval );
		sb.append( "\r\n\t" );
		sb.append( "Between Ad Interval: " );
		sb.append( between_ad_interval );
		sb.append( "\r\n\t" );
		sb.append( "Device ID: " );
		sb.append( mDeviceId );
		sb.append( "\r\n\t" );
		sb.append( "PelvaZoUser: " );
		sb.append( mUser.toString() );
		return sb.toString();
	}
	
}
