/*
 * Fetches the country list from the countries service on an AsyncTask worker thread, parses the
 * XML reply into Country objects and hands them to a listener on the UI thread. doInBackground
 * takes the listener and retry count from the first params object and calls doSearch until an
 * attempt yields a non-null array; doSearch builds the GET request, waits for the response and
 * feeds its body to CountryParser. Any failure inside doSearch becomes null, so the listener
 * receives the parsed array, possibly empty, or null.
 */
package com.pelvazo.common.community;

import android.os.AsyncTask;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;

import com.pelvazo.common.Log;
import com.pelvazo.common.StringUtils;
import com.pelvazo.common.concurrent.ExecutorServiceFactory;
import com.pelvazo.common.http.HttpGetWorker;
import com.pelvazo.common.http.HttpUtils;
import com.motorola.cmp.common.model.Country;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class CountriesSearchTask extends AsyncTask<CountriesSearchTaskParams.CommonParams, Integer, Country[]> {

    /**
     * Callback that delivers the result of a search.
     */
    public interface SearchResultListener {
    	/**
    	 * This method is called when the search completes.
    	 */
        public void onCountriesSearchResult(CountriesSearchTask task, Country[] result);
    }
	
    // the server entry point
    private static final String COUNTRIES_URL = "http://lyrics.example/site/services/getCountriesXML?";
	
	/**
	 * Set in doInBackground on the worker thread and read in onPostExecute; if no listener was
	 * passed, results are only logged.
	 */
	private SearchResultListener mListener = null;
	

    private class CountryParser {
        private static final String NAMESPACE = "";

        /**
         * Scratch values for the country being parsed; they are never reset between country
         * elements, so a country lacking a child keeps the previous country's value, or null for
         * the first.
         */
        private String mCountryCode = null;
        private String mCountryName = null;
        private String mCountryFlagUrl = null;
        
        public Country[] parse(InputStream inputStream) throws SAXException, IOException {
            // Use the XmlPull SAX driver for XMLReaderFactory
            System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
            
            final List<Country> result = new ArrayList<Country>();
            RootElement root = new RootElement(NAMESPACE, "countries");

            Element countryElem = root.getChild(NAMESPACE, "country");
            Element codeElem = countryElem.getChild(NAMESPACE, "code");
            Element nameElem = countryElem.getChild(NAMESPACE, "name");
            Element flagUrlElem = countryElem.getChild(NAMESPACE, "flag_url");

            flagUrlElem.setEndTextElementListener(new EndTextElementListener(){
                public void end(String body) {
                	mCountryFlagUrl = body;
                }
            });            
            codeElem.setEndTextElementListener(new EndTextElementListener(){
                public void end(String body) {
                	mCountryCode = body;
                }
            });
            nameElem.setEndTextElementListener(new EndTextElementListener(){
                public void end(String body) {
                	mCountryName = body;
                }
            });            
            // Fires at each closing country tag, after that country's child text listeners have
            // run; a reply with two country elements yields a two-element array.
            countryElem.setEndElementListener(new EndElementListener() {
				
				@Override
				public void end() {
					// done parsing a single country, add it to the list
					result.add(new Country(mCountryCode, mCountryName, mCountryFlagUrl));
				}
			});

            XMLReader reader = XMLReaderFactory.createXMLReader();
            reader.setContentHandler(root.getContentHandler());
            reader.parse(new InputSource(inputStream));
            // An empty countries element gives an empty, non-null array, which doInBackground
            // treats as success and does not retry.
            return result.toArray(new Country[result.size()]);
        }            	

    }    
    
    private Country[] doSearch(final CountriesSearchTaskParams.CommonParams params) {
        
        try {
            HttpGet getRequest = null;
            
            String serverCall = COUNTRIES_URL;
           
            // A null device id becomes an empty value, so the device parameter is always present.
            serverCall = StringUtils.appendQueryString(serverCall, "device", params.mDeviceId != null ? params.mDeviceId : "");
            
            getRequest = HttpUtils.getGet(serverCall);
            DefaultHttpClient defaultClient = HttpUtils.getThreadSafeClient();
			
			HttpGetWorker worker = new HttpGetWorker(getRequest, null, defaultClient);
        	
        	HttpResponse response = worker.submitAndWait(ExecutorServiceFactory.getService(), 30);
        	
        	InputStream inputStream = response.getEntity().getContent();
			// The stream is closed whether parsing succeeds or throws; an error from close is
			// ignored so it cannot replace the parse result or exception.
			try {
				return new CountryParser().parse(inputStream);
			} finally {
				try {
					inputStream.close();
				} catch (Exception ee) {}
			}
			
        } 
        catch (Exception e) {
            // Network, timeout and parse errors all end here as null, which makes doInBackground
            // try again.
            Log.d("LyricsApp", "CountriesSearchTask: Failed to search countries: " + e);
        }
        return null;
    }
	
	@Override
	public Country[] doInBackground(CountriesSearchTaskParams.CommonParams... params) {
		
        mListener = params[0].mListener;
        
        Country[] res = null;
		// With a retry count of 3 and two failed attempts, the third result is returned; a count
		// of zero or less makes no attempt and returns null.
		for(int i = 0; i < params[0].mMaxRetriesCount; i++) {
			res = doSearch(params[0]);
			if( res != null ) {
				break;
			}
		}
		
		if( res == null ) {
			Log.e("LyricsApp", "CountriesSearchTask: Failed to search countries - return null");
		}
	
		return res;
	}

	@Override
	protected void onPostExecute(Country[] result) {
		super.onPostExecute(result);
        // A cancelled task delivers nothing to the listener, not even null.
        if (!isCancelled()) {
            if (result != null) {
                Log.d("LyricsApp", "CountriesSearchTask: Found countries: " + result.length);
            } else {
                Log.d("LyricsApp", "CountriesSearchTask: Failed to search countries");
            }
            if (mListener != null) {
                mListener.onCountriesSearchResult(this, result);
            }
		}
	}
	
}
