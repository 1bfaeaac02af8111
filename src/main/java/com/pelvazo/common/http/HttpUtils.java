package com.pelvazo.common.http;

import com.pelvazo.common.Log;
import com.pelvazo.common.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {
	public static final int TIMEOUT_CONNECT = 10000;	// ms
	public static final int TIMEOUT_READ = 15000;		// ms

	public static final int TIMEOUT_CONNECT_LONG = 15000;	// ms
	public static final int TIMEOUT_READ_LONG = 20000;		// ms

	public static final int TIMEOUT_CONNECT_REALLY_LONG = 25000;	// ms
	public static final int TIMEOUT_READ_REALLY_LONG = 30000;		// ms

	public static void setAcceptCharSet(HttpPost post, String charset) {
		post.addHeader("Accept-Charset", charset);
	}


	public static void setUserAgent(HttpGet get, String agent) {
		get.addHeader("User-Agent",agent);
	}

	public static void addHeader(HttpGet getRequest, String headerName,
			String headerValue) {
		getRequest.addHeader(headerName, headerValue);
	}

	public static List<NameValuePair> createPostEntity(
			Map<String, String> data) {
		// Pairs follow the map's iteration order. data must not be null.
		List<NameValuePair> params = new ArrayList<NameValuePair>(); 
		for (Map.Entry<String, String> kv : data.entrySet()) { 
			params.add(new BasicNameValuePair(kv.getKey(), kv.getValue()));
		}
		return params;
	}	

	/**
	 * Get a thread-safe client. 
	 */
	public static DefaultHttpClient getThreadSafeClient() {
		DefaultHttpClient client = new DefaultHttpClient();
		ClientConnectionManager mgr = client.getConnectionManager();
		// If the default manager is not the thread-safe one, the client is rebuilt around one that
		// keeps the same params and scheme registry, so a single client can serve concurrent
		// requests.
		if (!(mgr instanceof ThreadSafeClientConnManager))
		{
			HttpParams params = client.getParams();
			client = new DefaultHttpClient(
					new ThreadSafeClientConnManager(params,
							mgr.getSchemeRegistry()), params);
		}
		return client;
	}

	/**
	 * Retrieve a GET object for a URL. This is essentially a wrapper for:
	 *    get = new HttpGet(url);
	 * ... although this handles invalid encoding of URLs.
	 */
	public static HttpGet getGet(String url) {
		HttpGet get;
		try {
			get = new HttpGet(url);
		} catch (IllegalArgumentException e) {
			// In the case of a badly formed URL, attempt to fix it
			Log.d("HttpUtils", "Badly formed URL, attempting to correct: " + url);
			try {
				URL u = new URL(url);
				return new HttpGet(new URI(u.getProtocol(), u.getUserInfo(), u.getHost(),
						u.getPort(), u.getPath(), u.getQuery(), u.getRef()).toASCIIString());
			} catch (Exception e2) {
				// Not parseable as a full URL; fall back to segment-wise encoding below
			}
			
			String urlModified = "http://";
			String[] inParts = url.replace("http://", "").split("/");
			String[] outParts = new String[inParts.length];
			// URL-encode the URL
			for (int i = 0; i < inParts.length; i++) {
				outParts[i] = URLEncoder.encode(inParts[i]);
			}
			urlModified += StringUtils.implode(Arrays.asList(outParts), "/");
			get = new HttpGet(urlModified);
		}
		return get;
	}


	/**
	 * Fetch a stream to an HTTP resource using a GET request.
	 * You should close the returned InputStream when you are done with it.
	 */
	public static InputStream getHttpStream(String url) throws ClientProtocolException, IOException
	{
		return getHttpStream(url, false);
	}

	/**
	 * Fetch a stream to an HTTP resource using a GET request.
	 * You should close the returned InputStream when you are done with it.
	 */
	public static InputStream getHttpStream(String url, boolean longTimeouts) throws ClientProtocolException, IOException
	{
		HttpClient httpClient;
		HttpParams httpParams = new BasicHttpParams();

		if (longTimeouts)
		{
			// Time out if we can't connect for 25 seconds or if a read stalls for 30 seconds
			HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_CONNECT_REALLY_LONG);
			HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_READ_REALLY_LONG);
		}
		else
		{
			// Time out if we can't connect for 10 seconds or if a read stalls for 15 seconds
			HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_CONNECT);
			HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_READ);
		}

		httpClient = new DefaultHttpClient(httpParams);

		// Each call builds its own client with the chosen timeouts. The caller owns the returned
		// stream and must close it.
		return httpClient.execute(getGet(url)).getEntity().getContent();
	}

	/**
	 * Simple function to set the number of seconds for which a connection will time out.
	 */
	public static void setConnectionTimeout(HttpClient httpClient, int timeOutInSeconds)
	{
		// Use the same timeout for connecting and for reading
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), timeOutInSeconds * 1000);
		// Seconds are converted to milliseconds and applied to both connect and read, so 20
		// becomes 20000 ms.
		HttpConnectionParams.setSoTimeout(httpClient.getParams(),timeOutInSeconds * 1000);
	}

	public static JSONObject getJSONFromUrl(String url) {
		InputStream is = null;
		String result = null;
		DefaultHttpClient httpClient = null;

		try {
			httpClient = HttpUtils.getThreadSafeClient();
			// This uses new HttpGet() rather than getGet(), so a malformed URL throws here. It is
			// caught below and yields null.
			HttpGet get = new HttpGet(url);
			HttpResponse res = httpClient.execute(get);
			is = res.getEntity().getContent();            
			result = StringUtils.slurp(is);
		} catch (Exception e) {
			Log.e("HttpUtils", "Error retrieving data from URL: " + url, e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Log.e("HttpUtils", "Error closing stream", e);
				}
			}
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}

		// Parse
		JSONObject jObj = null;

		// Returns null when the fetch failed or the body is not a JSON object. This method never
		// throws.
		if (result == null) {
			jObj = null;
		} else {
			jObj = null;
			try {
				jObj = new JSONObject(result);
			} catch (JSONException e) {
				Log.e("PelvaZo", "Error getting JSON data: " + result);
				e.printStackTrace();
			}
		}

		return jObj;
	}

}
