/*
 * Reads a song purchase response into the SongInfo passed to the constructor, then wraps that
 * object in a new SongPurchaseInfo. parse marks the song purchasable and builds an android.sax
 * path from the namespaced response wrapper down to playlist/trackList/track. It registers text
 * listeners that write each track child straight into that SongInfo. After the reader finishes,
 * the purchase time and the purchased flag are set. A parse failure throws before the
 * SongPurchaseInfo is filled, but the SongInfo keeps whatever the listeners already wrote.
 */
package com.pelvazo.partner.amazon.parsers;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;

import com.pelvazo.common.model.SongInfo;
import com.pelvazo.common.partner.store.SongPurchaseInfo;

import java.io.ByteArrayInputStream;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class PurchaseSongResultParser {

	private final String NAMESPACE = "http://internal.amazon.com/digital/video/ucp";
	private SongPurchaseInfo mSongPurchaseInfo;
	/**
	 * Shared with the caller: every listener writes into this object, and it becomes the song of
	 * the result.
	 */
	private final SongInfo mSongInfo;
	private String mCurrentRel;

	/**
	 * @param songInfo item to purchase. This is our connection to the current item,
	 * the results of the parsing will be put into this item.
	 */
	public PurchaseSongResultParser(SongInfo songInfo)
	{
		mSongInfo = songInfo;
	}
	
	public SongPurchaseInfo parse(String xml) 
	throws Exception {
		// XMLReaderFactory reads this property when the reader is created below.
		System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
		
		mSongPurchaseInfo = new SongPurchaseInfo();
		// This is set before parsing, so it stays true even if parsing then fails.
		mSongInfo.purchasable = true;
		
	    RootElement xmlRoot = new RootElement(NAMESPACE, "response");
	    Element message = xmlRoot.getChild(NAMESPACE, "message");
	    Element purchase_result = message.getChild(NAMESPACE, "purchaseSuccess");
	    Element ext = purchase_result.getChild(NAMESPACE, "extension");
	    // From playlist down, elements are looked up without a namespace, unlike the response
	    // wrapper.
	    Element playlist = ext.getChild("playlist");
	    Element trackList = playlist.getChild("trackList");
	    // If the trackList holds several tracks, each listener overwrites the same fields, so the
	    // last track's values remain.
	    Element track = trackList.getChild("track");
	    Element creator = track.getChild("creator");
	    Element title = track.getChild("title");
	    Element album = track.getChild("album");
	    Element trackNum = track.getChild("trackNum");
	    Element meta = track.getChild("meta");
	    Element image = track.getChild("image");
	    Element location = track.getChild("location");
	    
	    creator.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
            	mSongInfo.artist = body;
            }
        });
	    
	    title.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
            	mSongInfo.title = body;
            }
        });
	    
	    album.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
            	mSongInfo.album = body;
            }
        });
	    
	    trackNum.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
            	// A non-numeric trackNum throws NumberFormatException out of parse.
            	mSongInfo.track_no = Integer.valueOf(body);
            }
        });
	    
	    meta.setStartElementListener(new StartElementListener() {
            public void start(Attributes attrs) {
            	// The rel attribute is kept until the same meta element's text ends; rel values
            	// other than the two ids are ignored.
            	mCurrentRel = attrs.getValue("rel");
            }
        });
	    
	    meta.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
      
            	if (mCurrentRel.equals("http://www.amazon.com/dmusic/ASIN"))
            	{
            		mSongInfo.song_id = body;
            	}
				else if (mCurrentRel.equals("http://www.amazon.com/dmusic/albumASIN"))
					mSongInfo.album_id = body;
            }
        });

	    image.setEndTextElementListener (new EndTextElementListener() {
            public void end(String body) {
            	// The image goes to the song's album art URL, since this parser has no album
            	// object.
            	mSongInfo.album_art_url = body; 
			}
	    });
	    
	    location.setEndTextElementListener (new EndTextElementListener() {
            public void end(String body) {
            	mSongInfo.download_url = body;
			}
	    });
	    
	    // Create a new XMLReader via the XMLReaderFactory
	    XMLReader saxReader = XMLReaderFactory.createXMLReader();
	   
	    // getBytes encodes with the platform default charset.
	    InputSource source = new InputSource(new ByteArrayInputStream(xml.getBytes()));
	    saxReader.setContentHandler(xmlRoot.getContentHandler());
	    saxReader.parse(source);

	   	// This is a millisecond timestamp of when parsing finished, not a value from the response.
	   	mSongPurchaseInfo.purchase_date = System.currentTimeMillis();
	    mSongPurchaseInfo.song = mSongInfo;
	    mSongPurchaseInfo.purchased = true;
	    
		return mSongPurchaseInfo;
	}	
}
