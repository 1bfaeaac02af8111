/*
 * Parses a song search response into one SongInfo. parse creates the SongInfo, runs a SAX reader
 * with a RawHandler subclass, and returns it. The handler compares the node path against
 * results/result/track paths and copies the creator, title, album and track number text. For meta
 * elements, it chooses the target field by the rel attribute taken at the start tag. The region
 * code only shapes the sample URL. The result and the handler are fields, so one instance serves
 * one parse at a time.
 */
package com.pelvazo.partner.amazon.parsers;

import com.pelvazo.common.exception.CommunicationException;
import com.pelvazo.common.model.SongInfo;
import com.pelvazo.common.sax.RawHandler;
import com.pelvazo.partner.amazon.AmazonConfig;

import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Example how price is indicated:
 * 
        <meta rel="http://www.amazon.com/dmusic/price">$0.99</meta>
        <meta rel="http://www.amazon.com/dmusic/deliveryRestrictions">Stream</meta>
        
        Handling non-purchasable songs:
         
          <meta rel="http://www.amazon.com/dmusic/price">$1.29</meta>
          <meta rel="http://www.amazon.com/dmusic/deliveryRestrictions">AlbumOnly, NoBuy</meta>
          <meta rel="http://www.amazon.com/dmusic/price">$8.99</meta>
          <meta rel="http://www.amazon.com/dmusic/deliveryRestrictions">AlbumOnly, NoBuy</meta>
          <meta rel="http://www.amazon.com/dmusic/price">$11.99</meta>
          <meta rel="http://www.amazon.com/dmusic/deliveryRestrictions">MusicStream</meta>
          <meta rel="http://www.amazon.com/dmusic/price">$8.99</meta>
          <meta rel="http://www.amazon.com/dmusic/deliveryRestrictions">MusicStream, MOBILE_LOCKER</meta>
          
*/
public class SongSearchParser {

	private SongInfo mSongInfo;
	/**
	 * Passed to AmazonConfig.getSampleTrackUrl to build the sample URL prefix.
	 */
	private final int mRegionCode;
	
	public SongSearchParser(int region_code) {
		mRegionCode = region_code;
	}
	
	// SAX
	private final DefaultHandler mSaxHandler = new RawHandler() {

		private String mCurrentBody;
		private String mCurrentRelAttr;
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// SAX may deliver one text node in several chunks, so text is appended and the
			// matching field is reassigned per chunk; the last call leaves the full text. If
			// several results match, the last one's values remain.
			mCurrentBody += new String(ch, start, length);
	
			if ("results/result/track/creator".equals(getNodePath()))
				mSongInfo.artist = mCurrentBody;
			else if ("results/result/track/title".equals(getNodePath()))
				mSongInfo.title = mCurrentBody;
			else if ("results/result/track/album".equals(getNodePath()))
				mSongInfo.album = mCurrentBody;
			else if ("results/result/track/trackNum".equals(getNodePath()))
				mSongInfo.track_no = Integer.parseInt(mCurrentBody);
			else if ("results/result/track/meta".equals(getNodePath())) {
				if (mCurrentRelAttr.equals("http://www.amazon.com/dmusic/price"))
					mSongInfo.price = mCurrentBody;
				else if (mCurrentRelAttr.equals("http://www.amazon.com/dmusic/ASIN")){
					mSongInfo.song_id = mCurrentBody;
					// This is recomputed with each chunk, so it ends as the prefix plus the full
					// ASIN; for example, prefix P and ASIN ABC give PABC.
					mSongInfo.sample_url = AmazonConfig.getSampleTrackUrl(mRegionCode) + mCurrentBody;
				}
				else if (mCurrentRelAttr.equals("http://www.amazon.com/dmusic/imageLarge"))
					mSongInfo.album_art_url = mCurrentBody;
				else if (mCurrentRelAttr.equals("http://www.amazon.com/dmusic/imageThumb"))
					mSongInfo.album_art_thumb_url = mCurrentBody;
				else if (mCurrentRelAttr.equals("http://www.amazon.com/dmusic/artistASIN"))
					mSongInfo.artist_id = mCurrentBody;
				else if (mCurrentRelAttr.equals("http://www.amazon.com/dmusic/albumASIN"))
					mSongInfo.album_id = mCurrentBody;
				else if (mCurrentRelAttr.equals("http://www.amazon.com/dmusic/deliveryRestrictions")) {
					// Matching is by substring and only ever sets false. With the pairs in the
					// class comment, "AlbumOnly, NoBuy" clears purchasable and a later
					// "MusicStream" does not restore it. Price, by contrast, is simply
					// overwritten, so the last price seen remains.
					if (mCurrentBody.contains("AlbumOnly") || mCurrentBody.contains("NoBuy"))
						mSongInfo.purchasable = false;
				}
			}
		
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			super.endElement(uri, localName, qName);
			mCurrentBody = "";
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			// Clearing here keeps text from a previous element out of this one's body.
			mCurrentBody = "";
			
			// The rel attribute is stored for the characters calls of this meta element; it is
			// read after the super call so the path includes this element.
			if ("results/result/track/meta".equals(getNodePath())) {
				//each meta tag should have an attribute "rel"
				mCurrentRelAttr = attributes.getValue("rel");
			}
		}
	};
	
	
	/**
	 * Parse XML file
	 *
	 * @param input XML input stream
	 * @throws CommunicationException
	 */
	public SongInfo parse(InputStream input) throws CommunicationException {
		// XMLReaderFactory reads this system property to choose the driver class, so it must be
		// set before createXMLReader; the setting applies to the whole JVM.
		System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
		mSongInfo = new SongInfo();
		
		try {
	        XMLReader saxReader = XMLReaderFactory.createXMLReader();

	        saxReader.setContentHandler(mSaxHandler);
	        InputSource inputSource = new InputSource(input);
	        saxReader.parse(inputSource);
	    } catch (Exception e) {
	    	// Any failure, including a NumberFormatException from a track number, is rethrown as
	    	// CommunicationException with the cause kept.
	    	throw new CommunicationException("Failed parsing results", e);
	    } 
	    
	    return mSongInfo;
	}
}
