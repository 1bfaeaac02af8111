// Stand-in for com.google.android.maps.ItemizedOverlay of the Google Maps add-on library (Maps
// API v1), which no registry serves: an overlay of markers. populate() takes the items from
// createItem/size; a tap on the map that lands on an item's marker (its bounds around the item's
// point) goes to onTap(index). It draws nothing. Focus moves only by keys and trackball, which
// this stand-in does not take, so the focus listener is never called.
package com.google.android.maps;

import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    public interface OnFocusChangeListener {
        void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus);
    }

    private final Drawable mDefaultMarker;
    private final List<Item> mItems = new ArrayList<Item>();
    private int mLastFocusedIndex = -1;

    public ItemizedOverlay(Drawable defaultMarker) {
        mDefaultMarker = defaultMarker;
    }

    /** Sets the marker's bounds so that its centre sits on the item's point. */
    protected static Drawable boundCenter(Drawable balloon) {
        int w = balloon.getIntrinsicWidth(), h = balloon.getIntrinsicHeight();
        balloon.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
        return balloon;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected final void populate() {
        mItems.clear();
        for (int i = 0; i < size(); i++) mItems.add(createItem(i));
    }

    public final Item getItem(int position) {
        return mItems.get(position);
    }

    protected void setLastFocusedIndex(int i) {
        mLastFocusedIndex = i;
    }

    public void setOnFocusChangeListener(OnFocusChangeListener l) {
    }

    protected boolean onTap(int index) {
        return false;
    }

    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        Point tap = mapView.getProjection().toPixels(p, null);
        for (int i = mItems.size() - 1; i >= 0; i--) {
            Drawable marker = mItems.get(i).getMarker(0);
            if (marker == null) marker = mDefaultMarker;
            Point at = mapView.getProjection().toPixels(mItems.get(i).getPoint(), null);
            if (marker.getBounds().contains(tap.x - at.x, tap.y - at.y)) return onTap(i);
        }
        return false;
    }
}
