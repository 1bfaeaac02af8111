/*
 * Fetches music map points from a remote XML service, either for one circle around the map centre
 * or for a list of chunk ids, and turns the responses into Blip arrays through MusicBlipParser.
 * Both getBlips overloads share the static fetchInProgress flag, so only one fetch runs at a time
 * across all instances. A concurrent caller gets FetchInProgressException rather than waiting.
 * Setting the public shutdown field during a fetch makes it return null. When artist is set,
 * artist and title are added to every request URL.
 */
package com.pelvazo.common.community.maps;

import com.google.android.maps.GeoPoint;
import com.motorola.cmp.community.maps.GeoMath;
import com.pelvazo.common.Log;
import com.pelvazo.common.exception.CommunicationException;
import com.pelvazo.common.geo.model.Circle;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class MusicBlipFetcher {
    
    private static final String SERVICE_URL = "http://lyrics.service.example/app/services/getLocal?";
    private static final String COMM_FAIL_MSG = "Communication error, server response code: ";
    /**
     * One client is kept for the fetcher's lifetime and reused by every request it makes.
     */
    private final HttpClient client = new DefaultHttpClient();
    
    /**
     * Static, so the single-fetch rule spans every MusicBlipFetcher instance; it is set under the
     * class lock and cleared in each getBlips finally block.
     */
    private static volatile boolean fetchInProgress = false;
    public boolean shutdown = false;
    
    MusicBlipParser parser = new MusicBlipParser();
    
    public String artist; // artist and title can be set to 
    public String title;  // zoom on one person that played this place or song
    
    
    /**
     * Add all of the points that are within the chunk
     * @param blips
     * @param fetchedBlips
     * @param chunk
     */
    private static void addBlips(ArrayList<Blip> blips, Blip[] fetchedBlips, long chunk) {
        // Keeps only points whose computed chunk equals the requested chunk; the rest of the
        // server's response for that query is dropped.
        for (Blip blip : fetchedBlips) {
            long ptChunk = GeoMath.computeChunk(blip.point);
            if (ptChunk == chunk) {
                blips.add(blip);
            }
        }
    }
    
    /**
     * Keys by artist and title, so two blips with the same song collapse to the last one put, e.g.
     * both "X:Y" blips leave one entry.
     */
    public static void addBlips(HashMap<String, Blip> map, Blip[] blips, long chunk) {
        for (Blip blip : blips) {
            long computedChunk = GeoMath.computeChunk(blip.point);
            if (computedChunk == chunk) {
                map.put(blip.artist + ":" + blip.title, blip);
            }
        }
    }
    
    private String appendArtistTitle(String url) {
        StringBuilder builder = new StringBuilder(url);
        // Uses the single-argument URLEncoder.encode, which encodes with the platform default
        // charset.
        builder.append("&artist=").append(URLEncoder.encode(artist));
        builder.append("&title=").append(URLEncoder.encode(title));
        return builder.toString();
    }
    
    private String doGet(HttpGet httpget) throws IOException, HttpException, InterruptedException, CommunicationException {
        HttpResponse response = client.execute(httpget);
        int statusCode = response.getStatusLine().getStatusCode();
        // On a non-200 status the entity is consumed first, releasing the connection before the
        // CommunicationException is thrown.
        if (statusCode != HttpStatus.SC_OK) {
            if (response.getEntity() != null) {
                response.getEntity().consumeContent();
            }
            throw new CommunicationException(COMM_FAIL_MSG + statusCode);
        }
        return EntityUtils.toString(response.getEntity());
    }
    
    private String fetchXml(HttpGet httpget) throws CommunicationException {
        // Turns the three checked failures into CommunicationException; unchecked exceptions from
        // doGet pass through unchanged.
        try {
            return doGet(httpget);
        } catch (IOException e) {
            throw new CommunicationException("Error fetching blips", e);
        } catch (HttpException e) {
            throw new CommunicationException("Error fetching blips", e);
        } catch (InterruptedException e) {
            throw new CommunicationException("Error fetching blips", e);
        }
    }
    
    private String getFetchUrl(long chunk) {
        Circle circle = GeoMath.chunkToCircle(chunk);
        return getFetchUrl(circle);
    }
    
    private String getFetchUrl(Circle circle) {
        // Microdegree coordinates are divided by 1e6 as doubles, so a latitude of 40712800 is sent
        // as 40.7128; the radius is sent as its double text.
        String uri = SERVICE_URL + "lat=" + circle.point.getLatitudeE6()/1e6 + "&long=" +  circle.point.getLongitudeE6()/1e6  + "&radius=" + circle.radius; 
        if (artist != null) {
            uri = appendArtistTitle(uri);
        }
        if (artist == null) {
            Log.d("MusicApp", "MusicBlipFether artist is null");
        }
        Log.d("MusicApp", "MusicBlipFether using url " + uri);
        return uri;
    }
    
    /**
     * Get blips near the given center point. Only one
     * call to this method can be outstanding at any time.
     * @param center 
     * @param latSpan
     * @param longSpan
     * @return
     * @throws FetchInProgressException
     * @throws CommunicationException
     */
    public Blip[] getBlips(GeoPoint center, int latSpan, int longSpan) throws FetchInProgressException, CommunicationException {
        // The check and the set happen together under the class lock, so two threads can't both
        // see false and start fetching.
        synchronized (MusicBlipFetcher.class) {
            if (fetchInProgress) {
                throw new FetchInProgressException();
            }
            fetchInProgress = true;
        }
        // Cleared at the start so a shutdown requested before this call does not cancel it.
        shutdown = false;
        try {
            Blip[] blips = new Blip[0];
            // Spans are halved with integer division and subtracted from the centre, so the radius
            // is the distance from the viewport corner to its centre.
            GeoPoint origin = new GeoPoint(center.getLatitudeE6() - latSpan/2, center.getLongitudeE6() - longSpan/2);
            double radius = GeoMath.getDistance(origin, center);
            double reduction = 1;
            // Small areas are shrunk to 65%: a radius of 2000 becomes about 1300, while 5000 stays
            // 5000.
            if (radius < 3000) {
                reduction = 0.65f;
            }
            radius *= reduction;
            Circle circle = new Circle(center, radius);
            long start = System.currentTimeMillis();
            String uri = getFetchUrl(circle);
            HttpGet httpget = new HttpGet(uri);
            String xml = fetchXml(httpget);
            long delta = System.currentTimeMillis() - start;
            if (!shutdown) {
                // A response without "long" is taken to contain no points and yields the empty
                // array. Parse errors here are unchecked and reach the caller, though finally
                // still clears the flag.
                if (xml.contains("long")) {
                    blips = parser.parse(xml);
                }
            } else {
                // A shutdown during the request discards the response, and null tells the caller
                // the fetch was abandoned rather than empty.
                return null;
            }
            return blips;
        } finally {
            fetchInProgress = false;
        }
    }
     
    /**
     * Get blips near the given chunks. Only one
     * call to this method can be outstanding at any time.
     * @param chunks
     * @return
     * @throws CommunicationException
     * @throws FetchInProgressException
     */
    public Blip[] getBlips(long[] chunks) throws CommunicationException, FetchInProgressException {
        Blip[] blips;
        synchronized (MusicBlipFetcher.class) {
            if (fetchInProgress) {
                throw new FetchInProgressException();
            }
            fetchInProgress = true;
        }
        shutdown = false;
        try {
            ArrayList<Blip> blipsA = new ArrayList<Blip>();
            long start = System.currentTimeMillis();
            for (long chunk : chunks) {
                // Checked before each chunk request; stopping returns null and drops the blips
                // already collected.
                if (shutdown) {
                    return null;
                }
                try {
                    String uri = getFetchUrl(chunk);
                    HttpGet httpget = new HttpGet(uri);
                    String xml = fetchXml(httpget);
                    if (xml.contains("long")) {
                        if (xml.contains("Cannot modify header")) {
                            Log.e("MusicApp", "MusicBlipFether - server error detected");
                        }
                        Blip[] fetchedBlips = parser.parse(xml);
                        addBlips(blipsA, fetchedBlips, chunk);
                    }
                } catch (Exception e) {
                    Log.e("MusicApp", "Could not fetch blip: ", e);
                }
            }
            blips = blipsA.toArray(new Blip[] {});
            return blips;
        } finally {
            fetchInProgress = false;
        }
    }

}
