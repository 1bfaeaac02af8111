// Stand-in for com.google.android.maps.Overlay of the Google Maps add-on library (Maps API v1),
// which no registry serves: a layer of a MapView. It draws nothing; a tap on the map is offered
// to it through onTap.
package com.google.android.maps;

public abstract class Overlay {

    /** A tap on the map at this point; true if the overlay took it. */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
