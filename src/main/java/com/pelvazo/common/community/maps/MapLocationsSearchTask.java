/*
 * Looks up named places for a search phrase on a remote XML service off the UI thread and hands
 * the parsed coordinates back to a listener. doInBackground takes the first params object and
 * builds a query URL from the trimmed phrase and the device id. It then opens the stream with
 * connect and read timeouts and parses each results/location entry into a MapLocation. A failed
 * attempt yields null and is retried up to mMaxRetriesCount times. onPostExecute passes the array,
 * or null when every attempt failed, to the stored listener unless the task was cancelled.
 */
package com.pelvazo.common.community.maps;

import android.os.AsyncTask;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;

import com.pelvazo.common.Log;
import com.pelvazo.common.StringUtils;
import com.pelvazo.common.exception.CommunicationException;
import com.pelvazo.common.model.MapLocation;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class MapLocationsSearchTask extends AsyncTask<MapLocationsSearchTaskParams.CommonParams, Integer, MapLocation[]> {
    
    /**
     * Single-use parser: results accumulate in mResults across the callbacks, so each search
     * creates a fresh instance.
     */
    private static class LocationsSearchResultsParser {
        
        private static final String NAMESPACE = "";
        private List<MapLocation> mResults;
        private String mName;
        private String mLatitude;
        private String mLongitude;
        
        public LocationsSearchResultsParser() {
            mResults = new ArrayList<MapLocation>();
            mName = "";
            mLatitude = "";
            mLongitude = "";
        }
        
        /**
         * The text listeners only record the latest name, latitude and longitude; a MapLocation is
         * built when the enclosing location element closes. A location missing a tag reuses the
         * previous entry's value, and in the first entry the empty-string default makes
         * parseDouble throw.
         */
        private void prepareTags(RootElement root, Element location) { 
            Element name = location.getChild("name");
            Element latitude = location.getChild("latitude");
            Element longitude = location.getChild("longitude");

            name.setEndTextElementListener(new EndTextElementListener() {
               public void end(String body) {
                   mName = body;
               }
            });
            
            latitude.setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    mLatitude = body;
                }
            });
            
            longitude.setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    mLongitude = body;
                }
            });

            location.setEndElementListener(new EndElementListener(){
                public void end() {
                    // A non-numeric coordinate throws NumberFormatException here, inside the SAX
                    // callback, and it surfaces through parse's catch as a RuntimeException.
                    mResults.add(new MapLocation(mName, Double.parseDouble(mLatitude), Double.parseDouble(mLongitude)));
                }
            });
        }
        
        public final MapLocation[] getResults() {
            MapLocation[] res = new MapLocation[mResults.size()];
            return mResults.toArray(res);
        }
        
        /*
         * Parse results from getLocationsXML
         */
        public final void parse(InputStream is) {
            
            // Sets the process-wide SAX driver property, which XMLReaderFactory.createXMLReader
            // below reads to choose the parser class.
            System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");

            RootElement root = new RootElement(NAMESPACE, "results");
            Element entry = root.getChild(NAMESPACE, "location");

            prepareTags(root, entry);

            try {
                // Parsing according to defined structure
                XMLReader parser = XMLReaderFactory.createXMLReader();
                parser.setContentHandler(root.getContentHandler());
                parser.parse(new InputSource(is));

            } catch (Exception e) {
                // Wrapping every failure as unchecked lets doSearch's catch treat parse errors
                // like network errors, returning null so the attempt is retried.
                throw new RuntimeException("Sax Parsing Exception", e);
            }
        }
    }

    private static final String API_URL_PHRASE = "http://lyrics.service.example/app/services/getLocationsXML?";

    public static interface SearchResultListener {
        public void onMapLocationsSearchResult(MapLocationsSearchTask task, MapLocation[] result);
    }
    
    private SearchResultListener mListener = null;

    /**
     * Any Exception, including connection errors and the RuntimeException from parse, is logged
     * and turns into a null result. An AssertionError from prepareUrl is an Error, not an
     * Exception, so it passes through uncaught.
     */
    private MapLocation[] doSearch(MapLocationsSearchTaskParams.CommonParams params) {
          
        MapLocation[] result = null;
          
        InputStream response = null;
        try {
            String urlString = prepareUrl(params);
            response = fetchXmlStream(urlString);
             
            LocationsSearchResultsParser parser = new LocationsSearchResultsParser();
            parser.parse(response);
            result = parser.getResults();
        
        } catch (Exception e) {

            Log.d("MusicApp", "MapLocationsSearchTask: Failed to search map locations: " + e);
        } finally {
            // Closes the stream on both success and failure so a failed parse does not leave the
            // connection open.
            if (response != null) {
                try {
                    response.close();
                } catch (IOException ignored) {
                }
            }
        }
        
        return result;
    }

    /**
     * Fails after 15 s when the connection can't be made and after 20 s when no data arrives; any
     * failure, including a malformed URL, becomes a CommunicationException.
     */
    private InputStream fetchXmlStream(String strUrl) throws CommunicationException {

        final int CONNECT_TIMEOUT = 15000;
        final int READ_TIMEOUT = 20000;
     
        try {
            URL url = new URL(strUrl);
            URLConnection conexion = url.openConnection();
              
            conexion.setConnectTimeout(CONNECT_TIMEOUT); // in milliseconds
            conexion.setReadTimeout(READ_TIMEOUT); // in milliseconds
            
            return conexion.getInputStream();
              
        } catch (Exception e) {
            throw new CommunicationException("Error connecting to server", e);
        }
    }

    private String prepareUrl(MapLocationsSearchTaskParams.CommonParams params) throws UnsupportedEncodingException {
          
        String url = API_URL_PHRASE;
          
        // Only PhraseParams is supported; any other CommonParams subtype reaches the
        // AssertionError below.
        if (params instanceof MapLocationsSearchTaskParams.PhraseParams) {
            String location = "";
            String deviceId = "";
            MapLocationsSearchTaskParams.PhraseParams phraseParams = (MapLocationsSearchTaskParams.PhraseParams)params;
            // A null phrase or device id is sent as an empty value rather than omitted, so both
            // query keys are always present.
            if (phraseParams.mPhrase != null) {
                location = phraseParams.mPhrase.trim();
            }
            if (phraseParams.mDeviceId != null) {
                deviceId = phraseParams.mDeviceId;
            }
            
            url = StringUtils.appendQueryString(url, "location", location);
            url = StringUtils.appendQueryString(url, "device", deviceId);
            
        } else {
            throw new AssertionError();
        }
          
        return url;
    }
    
    @Override
    public MapLocation[] doInBackground(MapLocationsSearchTaskParams.CommonParams... params) {

        // Only params[0] is used; the listener is saved here so onPostExecute can deliver the
        // result later.
        mListener = params[0].mListener;
        MapLocation[] result = null;
        
        // Stops at the first non-null result. With mMaxRetriesCount 3 and two failures, the third
        // call's array is returned; with a count of 0 or less the loop never runs and null is
        // returned.
        for (int request = 0; request < params[0].mMaxRetriesCount; ++request) {
            result = doSearch(params[0]);
            if (result != null) {
                return result;
            }
        }
        
        Log.e("MusicApp", "MapLocationsSearchTask: Failed to search map locations - return null");
        return result;
    }

    @Override
    protected void onPostExecute(MapLocation[] result) {
        super.onPostExecute(result);
        // A cancelled task delivers nothing, so the listener receives neither results nor the
        // failure signal.
        if (!isCancelled()) {
            if (result != null) {
                Log.d("MusicApp", "MapLocationsSearchTask: Found map locations: " + result.length);
            } else {
                Log.d("MusicApp", "MapLocationsSearchTask: Failed to search map locations");
            }
            
            if (mListener != null) {
                mListener.onMapLocationsSearchResult(this, result);
            }
        }
    }
}
