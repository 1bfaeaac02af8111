/*
 * Downloads an XML result list from one URL and turns each result element into a ResultEntry.
 * fetchResults attaches android.sax listeners to a results/result element tree, streams the
 * connection through a SAX reader, and gathers entries in a working list that is then frozen into
 * an array. The root's type attribute is kept alongside the entries. Callers must run
 * fetchResults, which blocks on the network, before reading getCount or get.
 */
package com.motorola.cmp.radio.personal;

import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;

import com.pelvazo.common.Log;
import com.pelvazo.common.exception.CommunicationException;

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

public class HomeServerResults {
	/**
	 * Snapshot of the last successful fetch; stays null when that fetch found no result elements.
	 */
	private ResultEntry []mRespArr;
	private String mPath;
	private static final String NAMESPACE = "";
	private String mType;
	/**
	 * Working list filled during parsing; it is emptied when the root opens and again after
	 * copying.
	 */
	private List<ResultEntry> mResponses = new ArrayList<ResultEntry>();
	/**
	 * Entry currently being filled; the child text listeners write into whichever entry the latest
	 * result start created.
	 */
	private ResultEntry mTmpResult;
	
	/**
	 * @param path URL of the results page to query
	 */
	public HomeServerResults(String path)
	{
		mPath = path;
	}
	
	public void fetchResults() throws CommunicationException
	{
		// Chooses the SAX2 driver class that XMLReaderFactory.createXMLReader loads below, so it
		// must be set before that call.
		System.setProperty("org.xml.sax.driver","org.xmlpull.v1.sax2.Driver");
        
		RootElement root = new RootElement("", "results");
		Element result = root.getChild(NAMESPACE, "result");
		Element displayName = result.getChild("", "displayName");
		Element artist = result.getChild("", "artist");
		Element album = result.getChild("", "album");
		Element title = result.getChild("", "title");
		Element duration = result.getChild("", "duration");
		Element link = result.getChild("", "link");
		
		
		root.setStartElementListener(
			new StartElementListener() {
				public void start(Attributes attributes) {
					mResponses.clear();
					mType = attributes.getValue(null, "type");
				}
			}
		);
		
		// Child listeners are registered under result, so text from the same tags outside a result
		// element is ignored.
		result.setElementListener(new ElementListener() {
			public void end() {
				mResponses.add( mTmpResult );
			}
			
			public void start(Attributes attributes) {
				mTmpResult = new ResultEntry();
			}
		});
		
		displayName.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mTmpResult.displayName = body;
			}
		});
		
		artist.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mTmpResult.artist = body;
			}
		});
		
		album.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mTmpResult.album = body;
			}
		});
		
		title.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mTmpResult.title = body;
			}
		});
		
		duration.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// When the text is not an integer the error is only logged and duration keeps its
				// default of 0.
				try {
					mTmpResult.duration = Integer.parseInt(body);
				} catch(NumberFormatException e) {
					Log.e("LyricsApp", "Could not parse duration: " + body, e);
				}
			}
		});
		
		link.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mTmpResult.path = body;
			}
		});
		
		try
		{
			URL url = null; 
			url = new URL( mPath );
			
			URLConnection conn;
			conn = url.openConnection();
			
			// Times are in milliseconds: 15 s to read and 10 s to connect; a timeout surfaces as
			// an IOException and is rethrown as CommunicationException.
			conn.setReadTimeout(15000);
			conn.setConnectTimeout(10000);
			
			XMLReader reader = XMLReaderFactory.createXMLReader();
			reader.setContentHandler(root.getContentHandler());
			InputStream in = conn.getInputStream();
			try {
				reader.parse( new InputSource(in) );
			} finally {
				in.close();
			}
			
			// Cleared first so an empty response reports zero results instead of the previous
			// fetch's array; an exception skips this and leaves the old array in place.
			mRespArr = null;
			if (mResponses.size() > 0) { 
				mRespArr = mResponses.toArray(new ResultEntry[mResponses.size()]);
				mResponses.clear();
			}
		}
		catch (SAXException e) {
			throw new CommunicationException("SAXException: " + e.getMessage());
		}
		catch (IOException e) {
			throw new CommunicationException("IOException: " + e.getMessage());
		}
		
		Log.d("LyricsApp", "Fetched " + getCount() + " results from " + mPath);
	}
	
	public String getPath()
	{
		return mPath;
	}
	
	public String getType()
	{
		return mType;
	}
	
	public void setType(String type)
	{
		mType = type;
	}
	
	/**
	 * Valid indices run from 0 to getCount() - 1.
	 */
	public ResultEntry get(int i)
	{
		return mRespArr[i];
	}
	
	public int getCount()
	{
		// No array is built when the server returned no results
		return mRespArr == null ? 0 : mRespArr.length;
	}
}
