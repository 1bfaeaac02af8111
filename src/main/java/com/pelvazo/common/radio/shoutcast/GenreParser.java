package com.pelvazo.common.radio.shoutcast;

import com.pelvazo.common.Log;
import com.pelvazo.common.http.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Genre names from the station directory: all genres (the legacy genre list) or, for the top
 * genres, the primary genres. Both answers list them as genre elements with a name attribute.
 */
public class GenreParser {

	private static final String API_URL = "http://api.shoutcast.com";

	/** Returns the genre names in the directory's order, or null when it lists none. */
	public String[] getGenres(boolean twGenres) throws Exception {
		String url = API_URL + (twGenres ? "/genre/primary?f=xml&k=" : "/legacy/genrelist?k=") + ShoutcastApi.API_KEY;
		Log.v("PelvaZo", "Fetching ShoutCAST genres: " + url.replace(ShoutcastApi.API_KEY, "***"));

		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
		HttpUtils.setConnectionTimeout(httpClient, 10);
		HttpGet getMethod = new HttpGet(url);
		HttpUtils.setUserAgent(getMethod, "iTunes/4.7 (Macintosh; N; PPC)");
		HttpResponse response = httpClient.execute(getMethod);
		HttpEntity entity = response.getEntity();
		if (response.getStatusLine().getStatusCode() != 200 || entity == null) {
			throw new Exception("genre list: " + response.getStatusLine());
		}

		final List<String> genres = new ArrayList<String>();
		System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
		XMLReader xmlreader = XMLReaderFactory.createXMLReader();
		xmlreader.setContentHandler(new DefaultHandler() {
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attrs) {
				String name = attrs.getValue("name");
				if ("genre".equals(localName) && name != null && name.length() > 0) {
					genres.add(name);
				}
			}
		});
		xmlreader.parse(new InputSource(entity.getContent()));
		return genres.isEmpty() ? null : genres.toArray(new String[genres.size()]);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
}
