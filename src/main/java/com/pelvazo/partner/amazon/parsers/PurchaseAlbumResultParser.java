/*
 * Converts an album purchase response into an AlbumPurchaseInfo whose album is the AlbumInfo given
 * to the constructor, changed in place. parse builds an android.sax element tree from the
 * namespaced response/message/purchaseSuccess/extension wrapper down to the un-namespaced
 * playlist/trackList/track children, and attaches listeners to it. Track-level text goes into a
 * current SongInfo, while image and album text go into the shared album. Each track end stores the
 * song and starts a new one. After parsing, the purchase time, the purchased flag and the song
 * array are set.
 */
package com.pelvazo.partner.amazon.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;

import com.pelvazo.common.model.AlbumInfo;
import com.pelvazo.common.model.SongInfo;
import com.pelvazo.common.partner.store.AlbumPurchaseInfo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class PurchaseAlbumResultParser {

	private final String NAMESPACE = "http://internal.amazon.com/digital/video/ucp";
	private AlbumPurchaseInfo mAlbumPurchaseInfo;
	private final ArrayList<SongInfo> mSongs = new ArrayList<SongInfo>();
	private final AlbumInfo mAlbumInfo; //passed in, becomes the album of the AlbumPurchaseInfo
	private String mCurrentRel;
	private SongInfo mCurrentSongInfo;

	public PurchaseAlbumResultParser(AlbumInfo albumInfo)
	{
		mAlbumInfo = albumInfo;
		// XMLReaderFactory reads this property when parse creates its reader.
		System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
	}
	
	public AlbumPurchaseInfo parse(String xml) 
	throws Exception {
		mAlbumPurchaseInfo = new AlbumPurchaseInfo();
		mAlbumPurchaseInfo.album = mAlbumInfo;
		// A song must exist before the first track's children fire. One is replaced after each
		// track, so the one left after the last track is never stored.
		mCurrentSongInfo = new SongInfo();
		
	    RootElement xmlRoot = new RootElement(NAMESPACE, "response");
	    Element message = xmlRoot.getChild(NAMESPACE, "message");
	    Element purchase_result = message.getChild(NAMESPACE, "purchaseSuccess");
	    Element ext = purchase_result.getChild(NAMESPACE, "extension");
	    // From playlist down, elements are looked up without a namespace, unlike the response
	    // wrapper above.
	    Element playlist = ext.getChild("playlist");
	    Element trackList = playlist.getChild("trackList");
	    Element track = trackList.getChild("track");
	    Element image = track.getChild("image");
	    Element album = track.getChild("album");
	    Element location = track.getChild("location");
	    Element title = track.getChild("title");
	    Element trackNum = track.getChild("trackNum");
	    Element meta = track.getChild("meta");
	    Element creator = track.getChild("creator");
	    
	    // Each track in the playlist will be ended.
	    // At this time we copy the information from the album info, add it to our array
	    // and then instantiate a new SongInfo. Once there are no more track tags then we are done.
	    track.setEndElementListener(new EndElementListener() {
            // Album name and art URL are copied at track end, after this track's album and image
            // children have ended. Each song therefore gets the values its own track carried, or
            // an earlier track's values if it has none.
            public void end() {
               	//copy what we know from the mAlbumPurchaseInfo
            	mCurrentSongInfo.album = mAlbumPurchaseInfo.album.album;
            	mCurrentSongInfo.album_art_url = mAlbumPurchaseInfo.album.album_art_url;
            	
            	mSongs.add(mCurrentSongInfo);
            	mCurrentSongInfo = new SongInfo();
            }
        });
	    
 	    image.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
            	// Image text goes to the album, not the song; it reaches the songs through the
            	// copy at each track end.
            	mAlbumPurchaseInfo.album.album_art_url = body;
            }
        });
	    
 	    creator.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
            	mCurrentSongInfo.artist = body;
            }
        });

 	    title.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
            	mCurrentSongInfo.title = body;
            }
        });
 	    
	    album.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
            	mAlbumPurchaseInfo.album.album = body;
            }
        });
	    
	    trackNum.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
            	// A non-numeric trackNum throws NumberFormatException out of parse.
            	mCurrentSongInfo.track_no = Integer.valueOf(body);
            }
        });
	    
	    meta.setStartElementListener(new StartElementListener() {
            public void start(Attributes attrs) {
            	// The rel attribute is kept from the start to the end of the same meta element, so
            	// the text listener can tell which id it holds; other rel values are ignored.
            	mCurrentRel = attrs.getValue("rel");
            }
        });
	    
	    meta.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
            	if (mCurrentRel.equals("http://www.amazon.com/dmusic/ASIN"))
            		mCurrentSongInfo.song_id = body;
				else if (mCurrentRel.equals("http://www.amazon.com/dmusic/albumASIN"))
					mCurrentSongInfo.album_id = body;
            }
        });
	    
	    location.setEndTextElementListener (new EndTextElementListener() {
            public void end(String body) {
            	mCurrentSongInfo.download_url = body;
			}
	    });

	    InputStream in = null;
	    try {
	    	// Create a new XMLReader via the XMLReaderFactory
		    XMLReader saxReader = XMLReaderFactory.createXMLReader();
		   
		    saxReader.setContentHandler(xmlRoot.getContentHandler());
		   
	    	in = new ByteArrayInputStream(xml.getBytes());
	    	// Parse exceptions propagate, and by then the caller's AlbumInfo may already be partly
	    	// changed.
	    	saxReader.parse(new InputSource(in));
	    } finally {
	    	if (in != null) {
	    		try {
	    			in.close();
	    		} catch (Exception e) {
	    			
	    		}
	    	}
	    }
	    
	    //populate the rest of the AlbumPurchaseInfo object
	   	mAlbumPurchaseInfo.purchase_date = System.currentTimeMillis();
	    mAlbumPurchaseInfo.purchased = true;
	    // With no track elements this is an empty array.
	    mAlbumPurchaseInfo.album.songs = mSongs.toArray(new SongInfo[mSongs.size()]);
	    	    
		return mAlbumPurchaseInfo;
	}	
}
