// Stand-in for com.google.android.maps.MapController of the Google Maps add-on library (Maps API
// v1), which no registry serves: moves and zooms its MapView. animateTo jumps to the point and
// runs the callback on the next turn of the main loop, where the animation would have ended.
package com.google.android.maps;

public class MapController {

    private final MapView mMap;

    MapController(MapView map) {
        mMap = map;
    }

    public void setCenter(GeoPoint point) {
        mMap.moveTo(point, mMap.getZoomLevel());
    }

    /** Zoom levels run from 1 (the world) to 21; returns the level set. */
    public int setZoom(int zoomLevel) {
        mMap.moveTo(mMap.getMapCenter(), Math.max(1, Math.min(MapView.MAX_ZOOM, zoomLevel)));
        return mMap.getZoomLevel();
    }

    public boolean zoomIn() {
        return mMap.getZoomLevel() != setZoom(mMap.getZoomLevel() + 1);
    }

    public boolean zoomOut() {
        return mMap.getZoomLevel() != setZoom(mMap.getZoomLevel() - 1);
    }

    public void animateTo(GeoPoint point, Runnable runnable) {
        setCenter(point);
        mMap.post(runnable);
    }
}
