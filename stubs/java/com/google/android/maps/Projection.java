// Stand-in for com.google.android.maps.Projection of the Google Maps add-on library (Maps API
// v1), which no registry serves: converts between points and a MapView's pixels.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

    Point toPixels(GeoPoint in, Point out);

    GeoPoint fromPixels(int x, int y);
}
