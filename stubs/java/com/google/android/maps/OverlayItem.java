// Stand-in for com.google.android.maps.OverlayItem of the Google Maps add-on library (Maps API
// v1), which no registry serves: a point with a title and snippet; a null marker means the
// overlay's default marker.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {

    private final GeoPoint mPoint;
    private final String mTitle;
    private final String mSnippet;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        mPoint = point;
        mTitle = title;
        mSnippet = snippet;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public Drawable getMarker(int stateBitset) {
        return null;
    }
}
