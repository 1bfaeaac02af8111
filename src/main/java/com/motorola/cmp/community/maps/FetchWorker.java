/*
 * Runs one blip fetch for the map view as a Callable. call chooses a chunk query or a
 * center-and-span query by zoom level. It clears mLastError at the start and stores any
 * communication failure there, so hasErrors and getLastError report only the latest call.
 */
package com.motorola.cmp.community.maps;

import com.google.android.maps.MapView;
import com.pelvazo.common.Log;
import com.pelvazo.common.exception.CommunicationException;

import java.util.concurrent.Callable;

/**
 * Fetches the blips for the current map view: by chunks when zoomed in past
 * the fallback zoom level, otherwise by map center and span.
 */
public class FetchWorker implements Callable<Blip[]> {
    protected final MapView mv;
    protected MusicBlipFetcher fetcher = new MusicBlipFetcher();
    protected Exception mLastError = null;

    public FetchWorker(MapView m) {
        this.mv = m;
    }

    @Override
    public Blip[] call() {
        // Starts empty, so a failed or skipped fetch returns a zero-length array rather than null.
        Blip[] rvs = new Blip[] {};
        mLastError = null;
        try {
            if (mv.getZoomLevel() > MusicMapActivity.RADIUS_FALLBACK_ZOOMLEVEL) {
                rvs = fetcher.getBlips(GeoMath.mapViewToChunks(mv));
            } else {
                rvs = fetcher.getBlips(mv.getMapCenter(), mv.getLatitudeSpan(), mv.getLongitudeSpan());
            }
        } catch (CommunicationException e) {
            Log.e("MusicMapActivity", "Error retrieve blips.", e);
            mLastError = e;
        } catch (FetchInProgressException fipe) {
            Log.i("FetchWorker", "fetch already in progress");
        }

        return rvs;
    }

    public void shutdown() {
        // Only sets the fetcher's flag; call itself does not check it.
        this.fetcher.shutdown = true;
    }

    /**
     * Stored on the fetcher, where later getBlips calls through it can read them.
     */
    public void setArtistTitle(String artist, String title) {
        this.fetcher.artist = artist;
        this.fetcher.title = title;
    }

    public boolean hasErrors() {
        return mLastError != null;
    }

    public Exception getLastError() {
        return mLastError;
    }
}
