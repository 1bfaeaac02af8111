/*
 * Requests music map points from an HTTP service and returns them as Blip arrays, either one
 * request per 0.1-degree chunk or one request for a circle around a map view. Each path builds a
 * query URL from a Circle, optionally adding artist and title. It fetches the body with doGet and
 * hands it to MusicBlipParser only when the body contains the text long. A class-wide flag allows
 * one fetch at a time across all instances. Setting the public shutdown field makes a running
 * fetch return null at its next check.
 */
package com.motorola.cmp.community.maps;

import com.google.android.maps.GeoPoint;
import com.pelvazo.common.Log;
import com.pelvazo.common.exception.CommunicationException;
import com.pelvazo.common.geo.model.Circle;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class MusicBlipFetcher {

    private static final String SERVICE_URL = "http://lyrics.service.example/maps/services/getLocal?";
    private static final String COMM_FAIL_MSG = "Communication error, server response code: ";
    /**
     * Static so that the one-fetch rule covers every instance. It is tested and set under the
     * class lock, and each getBlips clears it in its finally block.
     */
    private static volatile boolean fetchInProgress = false;

    private final HttpClient client = new DefaultHttpClient();
    public boolean shutdown = false;
    
    MusicBlipParser parser = new MusicBlipParser();
    public String artist;
    public String title;

	public Blip[] getBlips(long[] chunkIds) throws CommunicationException, FetchInProgressException {  
        // The check and the set must happen together. A concurrent second call gets
        // FetchInProgressException instead of waiting.
        synchronized (MusicBlipFetcher.class) {
            if (fetchInProgress) {
                throw new FetchInProgressException();
            }
            fetchInProgress = true;
        }
		// Reset here so that a shutdown request left from an earlier fetch does not cancel this
		// one. In this method it is checked only before each chunk.
		shutdown = false;
        try {
            ArrayList<Blip> blips = new ArrayList<Blip>();
            
            System.currentTimeMillis();
            
            for (long chunk : chunkIds) {
            	
            	if(shutdown)
            		return null;
            	
                try {
                    String url = getFetchUrl(chunk);
                    HttpGet httpGet = new HttpGet(url);
                    String xml = fetchXml(httpGet);
                    // A body without the substring long has no point coordinates, so parsing is
                    // skipped and the chunk adds nothing.
                    if (xml.contains("long")) {
                    	if (xml.contains("Cannot modify header")) {
                    		Log.e("LyricsApp", "MusicBlipFether - server error detected");
                    	}
                        // Only blips whose own chunk matches are kept, because the request circle
                        // also covers the cells around it. This keeps a point from being listed
                        // under several chunks.
                        addBlips(blips, parser.parse(xml), chunk);
                    }
                } catch (Exception e) {
                    // hide failures for individual chunks
                	Log.e("LyricsApp","Could not fetch blip: ", e);
                }
            }
            
            return blips.toArray(new Blip[0]);
        } finally {
            // Runs on every exit, including the null return for shutdown and any thrown exception,
            // so the flag never stays set.
            fetchInProgress = false;
        }
    }
	
	public Blip[] getBlips(GeoPoint center, int latSpan, int lngSpan) throws FetchInProgressException, CommunicationException {
		
		synchronized (MusicBlipFetcher.class) {
			if (fetchInProgress) {
				throw new FetchInProgressException();
			}
			fetchInProgress = true;
		}
		shutdown = false;
		 Blip[] blips = new Blip[0];
		try {
			fetchInProgress = true;
            //---------------------------------
            // find lower-left corner of map view
            //---------------------------------
            GeoPoint lowerLeft = new GeoPoint(center.getLatitudeE6() - latSpan / 2,
                                              center.getLongitudeE6() - lngSpan / 2);

            float radius_factor = .65f;
            // The radius is the distance from the lower-left corner to the center in miles. Below
            // 3000 miles it is scaled to 65%, so 10 miles becomes 6.5.
            double radius = GeoMath.getDistance(lowerLeft, center);
            if (radius < 3000) {
                radius *= radius_factor;
            }
            Circle searchArea = new Circle(center, radius); // retreive blips in this radius
            long start = System.currentTimeMillis();
            String url = getFetchUrl(searchArea);
            HttpGet getMethod = new HttpGet(url);
            String xml = fetchXml(getMethod);
            
            long loadTime = (System.currentTimeMillis() - start);
            
            if(shutdown)
            	return null;
            
            if (xml.contains("long"))
            {
            	// A parser RuntimeException is not caught here and reaches the caller. Without the
            	// long substring, the empty array created earlier is returned.
            	blips = parser.parse(xml);
            }
		}
		finally {
            fetchInProgress = false;
        }
	return blips;
	}

	
    private static void addBlips(ArrayList<Blip> blips, Blip[] inc, long chunk) {
        for (Blip b : inc) {
            if (GeoMath.computeChunk(b.point) == chunk) {
                blips.add(b);
            }
        }
    }
    
    /**
     * Map version keyed by artist:title, so a later blip with the same pair replaces the earlier
     * one.
     */
    public static void addBlips(HashMap<String,Blip> blips, Blip[] inc, long chunk) {
        for (Blip b : inc) {
            if (GeoMath.computeChunk(b.point) == chunk) {
                blips.put(b.artist+":"+b.title, b);
            }
        }
    }

    /**
     * Turns the checked transport exceptions into CommunicationException. A CommunicationException
     * thrown by doGet for a bad status passes through unchanged.
     */
    private String fetchXml(HttpGet getMethod) throws CommunicationException {
        try {
            return doGet(getMethod);
        } catch (IOException e) {
            throw new CommunicationException("Error fetching blips", e);
        } catch (HttpException e) {
            throw new CommunicationException("Error fetching blips", e);
        } catch (InterruptedException e) {
            throw new CommunicationException("Error fetching blips", e);
        }
    }

    private String doGet(HttpGet method) throws IOException, HttpException, InterruptedException, CommunicationException {
    	HttpResponse resp = client.execute(method);
    	int responseCode = resp.getStatusLine().getStatusCode();
        if (responseCode != 200) {
            // The entity is drained before throwing so that the connection is released for reuse
            // by the shared client.
            if (resp.getEntity() != null) {
                resp.getEntity().consumeContent();
            }
            throw new CommunicationException(COMM_FAIL_MSG + responseCode);
        }
        return EntityUtils.toString(resp.getEntity());
    }

    private String getFetchUrl(long chunkId) {
        return getFetchUrl(GeoMath.chunkToCircle(chunkId));
    }

    private String getFetchUrl(Circle c) {
        // Coordinates are sent in decimal degrees, and the radius is sent in the miles that
        // getDistance produced.
        String url = SERVICE_URL + "lat=" + (double)c.point.getLatitudeE6()/1000000 + "&long=" + (double)c.point.getLongitudeE6()/1000000 + "&radius=" + c.radius;
        // Artist and title are appended only when artist is set, and title is encoded along with
        // it.
        if(artist != null)
        	url = appendArtistTitle(url);
        if(artist == null)
        	Log.d("LyricsApp", "MusicBlipFether artist is null");
        Log.d("LyricsApp", "MusicBlipFether using url " + url);
        return url;
    }
    
    private String appendArtistTitle(String url) {
    	return new StringBuilder(url).append("&artist=").append(URLEncoder.encode(artist)).append("&title=").append(URLEncoder.encode(title)).toString();
    }
}
