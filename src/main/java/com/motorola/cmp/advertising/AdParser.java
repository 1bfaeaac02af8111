/*
 * Fetches advertisements from a remote XML service and turns them into Advertisement objects.
 * getAds first wires SAX listeners onto an ads/ad element tree, then builds the request URL from
 * stored location and the optional song, and streams the response into the parser. The listeners
 * share the mTmp and mTmpPixels fields: an ad's start resets them, child text fills them, and its
 * end moves a finished ad into mAds. Parse errors and I/O errors reach the caller as
 * CommunicationException.
 */
package com.motorola.cmp.advertising;

import android.content.Context;
import android.content.SharedPreferences;
import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;

import com.motorola.cmp.common.StringUtilsExtended;
import com.pelvazo.common.exception.CommunicationException;
import com.pelvazo.common.model.Song;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class AdParser
{
	private static final String API_URL = "http://lyrics.example/services/adServiceXML?adType=moto&num=1&ver=1.0";
	private static final String NAMESPACE = "";
	
	/**
	 * Ads completed so far; getAds returns a copy of this list as an array.
	 */
	private List<Advertisement> mAds;
	/**
	 * Ad being built for the current ad element; null means child text is ignored.
	 */
	private Advertisement mTmp;
	/**
	 * Tracking pixel URLs collected for the current ad element, reset at each ad start and end.
	 */
	private List<String> mTmpPixels;
	
	public AdParser()
	{
		mAds = new ArrayList<Advertisement>();
		mTmpPixels = new ArrayList<String>();
	}

	public Advertisement[] getAds(Context ctx, Song song) throws CommunicationException
	{
		// Selects the SAX driver that XMLReaderFactory.createXMLReader uses below, so it must run
		// before the reader is created.
		System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
		RootElement root = new RootElement(NAMESPACE, "ads");
		Element ad = root.getChild(NAMESPACE, "ad");
		Element ad_url = ad.getChild(NAMESPACE, "url");
		Element image = ad.getChild(NAMESPACE, "image");
		Element text = ad.getChild(NAMESPACE, "text");
		Element pixels = ad.getChild(NAMESPACE, "pixels");
		Element pixel = pixels.getChild(NAMESPACE, "tracking_pixel");
		
		ad.setElementListener(new ElementListener() {
			public void start(Attributes attributes)
			{
				// An ad with a missing or empty ad_provider attribute leaves mTmp null, so its
				// url, image and text are dropped.
				String provider = attributes.getValue("ad_provider");
				mTmp = null;
				mTmpPixels.clear();
				
				if (StringUtilsExtended.hasChars(provider))
				{
					mTmp = new Advertisement(provider);
				}
			}
			
			public void end()
			{
				// Only ads that got a non-empty url are kept; the pixels collected since start
				// become its pixel_urls array.
				if (mTmp != null && StringUtilsExtended.hasChars(mTmp.url))
				{
					mTmp.pixel_urls = mTmpPixels.toArray(new String[mTmpPixels.size()]);
					mAds.add(mTmp);
				}
				
				mTmp = null;
				mTmpPixels.clear();
			}
		});
		
		ad_url.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body)
			{
				if (mTmp != null)
				{
					mTmp.url = body;
				}
			}
		});
		
		image.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body)
			{
				if (mTmp != null)
				{
					mTmp.img_url = body;
				}
			}
		});
		
		text.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body)
			{
				if (mTmp != null)
				{
					mTmp.text = body;
				}
			}
		});
		
		pixel.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body)
			{
				// Pixels are gathered even when mTmp is null, but the end listener then discards
				// them.
				if (StringUtilsExtended.hasChars(body))
				{
					mTmpPixels.add(body);
				}
			}
		});

		try {
			String api = API_URL;
			
			// add location and song info
			SharedPreferences settings = ctx.getSharedPreferences("PelvaZoPrefsFile", 0);
			Float latitude = settings.getFloat("last_location_lat", 0);
			Float longitude = settings.getFloat("last_location_lng", 0);
			// A stored 0 counts as unset, so both coordinates must be non-zero; for example lat
			// 40.5 with long 0 adds no location parameters.
			if (latitude != 0 && longitude != 0)
			{
				api += "&lat=" + latitude + "&long=" + longitude;
			}
			
			if (song != null)
			{
				api = StringUtilsExtended.appendQueryString(api, "artist", song.artist);
				api = StringUtilsExtended.appendQueryString(api, "album", song.album);
				api = StringUtilsExtended.appendQueryString(api, "title", song.title);
			}
			
			URL url = new URL(api);
			URLConnection conn = url.openConnection();
			// Read timeout is 15 s and connect timeout is 10 s.
			conn.setReadTimeout(15000);
			conn.setConnectTimeout(10000);
			conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; U; Android 1.0; en-us; dream) AppleWebKit/525.10+ (KHTML, like Gecko) Version/3.0.4 Mobile Safari/523.12.2");
			
			XMLReader reader = XMLReaderFactory.createXMLReader();
			reader.setContentHandler(root.getContentHandler());
			InputStream in = conn.getInputStream();
			// The stream is closed even if parsing throws.
			try {
				reader.parse(new InputSource(in));
			} finally {
				in.close();
			}
			// An empty result is returned as null, not as an empty array.
			return mAds.size() > 0 ? mAds.toArray(new Advertisement[mAds.size()]) : null;
		} catch (SAXException e) {
			throw new CommunicationException("SAXException: " + e.getMessage());
		} catch (IOException e) {
			throw new CommunicationException("IOException: " + e.getMessage());
		}
	}
}
