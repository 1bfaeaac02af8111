/*
 * Parses an album search response into one AlbumInfo. parse creates a fresh AlbumInfo, runs a SAX
 * reader over the stream with the handler below, and returns that object. The handler compares the
 * node path from RawHandler against fixed album paths. It copies the title text, and the text of
 * meta elements chosen by their rel attribute, into the AlbumInfo. The handler and the result are
 * both fields, so one instance serves one parse at a time.
 */
package com.pelvazo.partner.amazon.parsers;

import com.pelvazo.common.exception.CommunicationException;
import com.pelvazo.common.model.AlbumInfo;
import com.pelvazo.common.sax.RawHandler;

import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class AlbumSearchParser {

	private AlbumInfo mAlbumInfo;
	
	// SAX
	private final DefaultHandler mSaxHandler = new RawHandler() {

		private String mCurrentBody;
		private String mCurrentRelAttr;
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// SAX may split one text node over several characters calls, so the text is appended
			// and the matching field is reassigned on each call; after the last chunk it holds the
			// whole text. If several results match the path, the last one's values remain.
			mCurrentBody += new String(ch, start, length);
			
			if ("results/result/album/title".equals(getNodePath())) {
				mAlbumInfo.album = mCurrentBody;
			}
			else if ("results/result/album/meta".equals(getNodePath())) {
				// mCurrentRelAttr was taken from this meta element's start tag; rel values other
				// than the three below are ignored.
				if (mCurrentRelAttr.equals("http://www.amazon.com/dmusic/imageLarge"))
					mAlbumInfo.album_art_url = mCurrentBody;
				else if (mCurrentRelAttr.equals("http://www.amazon.com/dmusic/ASIN"))
					mAlbumInfo.album_id = mCurrentBody;
				else if (mCurrentRelAttr.equals("http://www.amazon.com/dmusic/price"))
					mAlbumInfo.price = mCurrentBody;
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
			// The path is read after the super call, so whatever path tracking the base class does
			// for this element has already run.
			mCurrentBody = "";
			
			if ("results/result/album/meta".equals(getNodePath())) {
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
	public AlbumInfo parse(InputStream input) throws CommunicationException {
		// XMLReaderFactory reads this system property to choose the driver class, so it must be
		// set before createXMLReader; the setting applies to the whole JVM.
		System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
		mAlbumInfo = new AlbumInfo();
		
		try {
	        XMLReader saxReader = XMLReaderFactory.createXMLReader();

	        saxReader.setContentHandler(mSaxHandler);
	        InputSource inputSource = new InputSource(input);
	        saxReader.parse(inputSource);
	    } catch (Exception e) {
	    	// Any failure, including a read error on the stream, is rethrown as
	    	// CommunicationException with the cause kept.
	    	throw new CommunicationException("Failed parsing results", e);
	    } 
	    
	    return mAlbumInfo;
	}
}
