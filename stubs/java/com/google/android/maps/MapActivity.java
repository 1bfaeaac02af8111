// Stand-in for com.google.android.maps.MapActivity of the Google Maps add-on library (Maps API
// v1), which no registry serves: the activity base a MapView lives in. The app only implements
// isRouteDisplayed, which the map service would read for its terms of use.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    protected abstract boolean isRouteDisplayed();
}
