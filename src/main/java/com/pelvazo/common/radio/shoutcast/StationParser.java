/*
 * Queries the SHOUTcast directory API over HTTP and turns its XML station list into an array of
 * MP3 stations. getStations builds the request URL from genre, search and limit, fetches it, and
 * feeds the body to a SAX reader wired to two android.sax listeners. The tunein listener stores
 * the tune URL base in mTuneURL, and the station listener builds each ShoutCastStation with that
 * base and adds it to the stations list, which is an instance field cleared at the start of each
 * call. Parsing is cut short by throwing FinishedParsingException from inside the station
 * listener.
 */
package com.pelvazo.common.radio.shoutcast;

import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;

import com.pelvazo.common.Log;
import com.pelvazo.common.exception.CommunicationException;
import com.pelvazo.common.exception.FinishedParsingException;
import com.pelvazo.common.http.HttpUtils;
import com.pelvazo.common.model.ShoutCastStation;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class StationParser {

	private static final String API_URL = "http://api.shoutcast.com";
	private static final String TUNE_URL_ROOT = "http://yp.shoutcast.com";

	private static final String NAMESPACE = "";
	
	public static final String TOP500_GENRE = "Top500";
	
	/**
	 * Set by the tunein listener and read when each station element starts, so a tunein element
	 * must come before the stations that need it; it is not reset between calls.
	 */
	private String mTuneURL;

    /**
     * Shared between getStations and the station listener, which fills it while the reader parses.
     */
    private List<ShoutCastStation> stations = new ArrayList<ShoutCastStation>();
    
	/**
	 * Returns the accepted stations, or null when the body is missing, empty or yields no MP3
	 * station; it never returns an empty array. A limit of zero or less adds no limit parameter
	 * and never stops the parse early.
	 */
	public ShoutCastStation[] getStations(String genre, String search, final int limit) throws CommunicationException {
		
		// This local array shadows the field, so the list is always reached through this.stations.
		ShoutCastStation[] stations = null;
		this.stations.clear();
		DefaultHttpClient httpClient = null;
		
        // Use the xmlpull SAX2 driver
        System.setProperty("org.xml.sax.driver","org.xmlpull.v1.sax2.Driver");
		
	    RootElement root = new RootElement(NAMESPACE, "stationlist");
	
	    // getChild matches only direct children of stationlist, so station or tunein elements
	    // nested deeper are ignored.
	    Element station = root.getChild(NAMESPACE, "station");
	    Element tunein = root.getChild(NAMESPACE, "tunein");
		
	    /**
	     * Listen for the start tag
	     */
	    station.setStartElementListener(new StartElementListener(){
	        public void start(Attributes attributes) {
	        	ShoutCastStation s = new ShoutCastStation(attributes, mTuneURL);
	        	if(s.mimeType != null && s.mimeType.toLowerCase().equals("audio/mpeg")) { // only MP3 streams are supported
	        		StationParser.this.stations.add(s);
	        	}
	        	// throw an exception if we've reached our limit
	        	if(limit > 0 && StationParser.this.stations.size() > limit) {
	        		// Throwing from the listener aborts xmlreader.parse at once; the
	        		// FinishedParsingException catch below builds the result from what was
	        		// collected so far.
	        		throw new FinishedParsingException();
	        	}
	        }
	    });
	    
	    /**
	     * Listen for the tunein path
	     */
	    tunein.setStartElementListener(new StartElementListener(){
	        public void start(Attributes attributes) {
	        	// getValue(0) takes the first attribute whatever its name and prefixes it with
	        	// TUNE_URL_ROOT.
	        	mTuneURL = TUNE_URL_ROOT + attributes.getValue(0);
	        }
	    });
	
		try {
			
			/**
			 * Create URL
			 */
			String url = API_URL;
			if(genre!=null) {
				// Example: genre Top500 requests /legacy/Top500 with only the key; any other genre
				// uses genresearch with the genre URL-encoded as UTF-8, so a space becomes +.
				if(genre.equals(TOP500_GENRE)) {
					url += "/legacy/" + TOP500_GENRE + "?k=" + ShoutcastApi.API_KEY;
				} else {
					url += "/legacy/genresearch?k=" + ShoutcastApi.API_KEY + "&genre=" + URLEncoder.encode(genre, "UTF-8");
				}
			}
			if(search!=null) {
				url +=  "/legacy/stationsearch?k=" + ShoutcastApi.API_KEY + "&search=" + URLEncoder.encode(search, "UTF-8");
			}
			if(limit > 0) {
				// Appended with & onto the query begun by a genre or search branch; example: limit
				// 25 adds &limit=25.
				url += "&limit=" + limit;
			}
		
			// the API key is masked in the log
			Log.v("PelvaZo", "Searching ShoutCAST Stations: " + url.replace(ShoutcastApi.API_KEY, "***"));
			
			httpClient = new DefaultHttpClient();
			HttpUtils.setConnectionTimeout(httpClient, 10);
	
			HttpGet getMethod = new HttpGet(url);	
			HttpUtils.setUserAgent(getMethod, "iTunes/4.7 (Macintosh; N; PPC)");
	
			HttpResponse response = httpClient.execute(getMethod);
	        HttpEntity entity = response.getEntity();
	        
			// A declared length of -1 means unknown, so such a body still goes on to be parsed;
			// only a missing body or a length of exactly zero returns null here.
			if (entity == null || entity.getContentLength() == 0) {
				stations = null;
				return stations;
	        }
			
			/** Handle a fully formed API response with xml data containing the results */
			final XMLReader xmlreader = XMLReaderFactory.createXMLReader();

	        xmlreader.setContentHandler(root.getContentHandler());
	        xmlreader.parse(new InputSource(entity.getContent()));
	        
	        // An empty list becomes null so callers see the same result as for an empty response.
	        if(this.stations.size() > 0) {
	        	stations = this.stations.toArray(new ShoutCastStation[this.stations.size()]);
	        } else {
	        	stations = null;
	        }
	        
		} catch (FinishedParsingException e) {			
			// Not an error: the station limit was reached
			
	        if(this.stations.size() > 0) {
	        	stations = this.stations.toArray(new ShoutCastStation[this.stations.size()]);
	        } else {
	        	stations = null;
	        }
		} catch (SAXException e) {
			// some other SAX exception occurred
			throw new CommunicationException("SAXException: " + e.getMessage());
		} catch (IOException e) {
			// Network and read failures reach the caller as CommunicationException carrying only
			// the original message.
			throw new CommunicationException("IOException: " + e.getMessage());
		} finally {
			if(httpClient != null) {
				// Shutting down the connection manager here releases the connection on every path,
				// including the early null return and both exception paths.
				httpClient.getConnectionManager().shutdown();
			}
		}
        
        return stations;
	}

}
