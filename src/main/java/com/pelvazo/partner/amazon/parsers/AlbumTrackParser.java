/*
 * Turns an album's track listing into SongInfo objects and fills the caller's AlbumInfo along the
 * way. A plain SAX handler switches between two flags. Album mode starts at an album element
 * outside any track; it copies the title and meta values into the AlbumInfo and keeps the artist
 * id in a field. Track mode starts at each track and fills a new SongInfo until the track closes.
 * At that close the song gets a sample URL built from the region and its own id, plus the album id
 * and artist id known so far. It is then added to the list that parse returns.
 */
package com.pelvazo.partner.amazon.parsers;

import com.pelvazo.common.exception.CommunicationException;
import com.pelvazo.common.model.AlbumInfo;
import com.pelvazo.common.model.SongInfo;
import com.pelvazo.partner.amazon.AmazonConfig;

import java.io.InputStream;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class AlbumTrackParser {

	/**
	 * Tracks are appended in document order and handed back by parse as an array.
	 */
	private final ArrayList<SongInfo> mTracks = new ArrayList<SongInfo>();
	private SongInfo mCurrentSong = null;
	
	private final AlbumInfo mAlbumInfo;
	private final int mRegionCode;
	private String mArtistId;
	
	// SAX
	private final DefaultHandler mSaxHandler = new DefaultHandler() {

		private String mCurrentBody;
		private String mCurrentRel;
		private boolean mParsingTracks = false;
		private boolean mParsingAlbum = false;

		@Override
		public void characters(char[] ch, int start, int length)
		throws SAXException {
			mCurrentBody += new String(ch, start, length);
		}
		
		@Override
		public void endElement(String uri, String localName, String qName)
		throws SAXException {
			// Text is only reset at element start, so each end branch reads the text of the
			// element just closed when that element is a leaf such as title or trackNum.
			if (mParsingTracks) {
				if (localName.equals("track")) {
					// Album id and artist id are read at this moment, so they come from album data
					// that closed before this track. For example, with region r and song id ABC,
					// the URL is getSampleTrackUrl(r) followed by ABC.
					mCurrentSong.sample_url = AmazonConfig.getSampleTrackUrl(mRegionCode) + mCurrentSong.song_id;
					mCurrentSong.album_id = mAlbumInfo.album_id;
					mCurrentSong.artist_id = mArtistId;
					mTracks.add(mCurrentSong);
					mCurrentSong = null;
					mParsingTracks = false;
				}
				else if (localName.equals("creator")) {
					mCurrentSong.artist = mCurrentBody;
				}
				else if (localName.equals("title")) {
					mCurrentSong.title = mCurrentBody;
				}
				else if (localName.equals("album")) {
					mCurrentSong.album = mCurrentBody;
				}
				else if (localName.equals("trackNum")) {
					// A non-numeric trackNum throws NumberFormatException, which parse turns into
					// CommunicationException.
					mCurrentSong.track_no = Integer.valueOf(mCurrentBody);
				}
				else if (localName.equals("meta")) {
					if (mCurrentRel.equals("http://www.amazon.com/dmusic/ASIN")) {
						mCurrentSong.song_id = mCurrentBody;
					}
				}
			}
			else if (mParsingAlbum) {
				if (localName.equals("meta")) {
					if (mCurrentRel.equals("http://www.amazon.com/dmusic/artistASIN")) {
						mArtistId = mCurrentBody;
					}
					else if (mCurrentRel.equals("http://www.amazon.com/dmusic/ASIN")) {
						mAlbumInfo.album_id = mCurrentBody;
					}
					else if (mCurrentRel.equals("http://www.amazon.com/dmusic/imageLarge")) {
						mAlbumInfo.album_art_url = mCurrentBody;
					}
					else if (mCurrentRel.equals("http://www.amazon.com/dmusic/imageThumb")) {
						mAlbumInfo.album_art_thumb_url = mCurrentBody;
					}
					else if (mCurrentRel.equals("http://www.amazon.com/dmusic/price"))
						mAlbumInfo.price = mCurrentBody;
				}
				else if (localName.equals("title")) {
					mAlbumInfo.album = mCurrentBody;
				}
				else if (localName.equals("album")) {
					mParsingAlbum = false;
				}
			}
		}
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			mCurrentBody = "";
			if (localName.equals("track")) {
				mParsingTracks = true;
				mParsingAlbum = false;
				mCurrentSong = new SongInfo();
			}
			else if (localName.equals("album")) {
				// An album tag inside a track does not switch modes, so track fields keep going to
				// the current song.
				if (!mParsingTracks)
					mParsingAlbum = true;
			}
			else if (localName.equals("meta")) {
				mCurrentRel = attributes.getValue("rel");
			}
		}
		
	};
	
	public AlbumTrackParser(AlbumInfo album_info, int region_code) {
		mAlbumInfo = album_info;
		mRegionCode = region_code;
		
		// XMLReaderFactory reads this property when parse creates its reader.
		System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
	}
	
	public SongInfo[] parse(InputStream input)
	throws CommunicationException {
		
		try {
	        XMLReader saxReader = XMLReaderFactory.createXMLReader();

	        saxReader.setContentHandler(mSaxHandler);
	        InputSource inputSource = new InputSource(input);
	        saxReader.parse(inputSource);
	    } catch (Exception e) {
	    	throw new CommunicationException("Failed parsing results", e);
	    } 
		
		// The array is sized exactly to the collected tracks; it is empty if no track element was
		// seen.
		return mTracks.toArray(new SongInfo[mTracks.size()]);
	}
	
}
