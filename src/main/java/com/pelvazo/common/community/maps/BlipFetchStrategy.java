/*
 * Tracks the map's scroll, zoom and centering state, which callers update directly through its
 * public fields, to decide when to fetch new blips. canFetch delegates to the inherited any(), and
 * timeElaspedConditional supplies one Conditional based on how long ago the map was last scrolled.
 */
package com.pelvazo.common.community.maps;

import com.google.android.maps.GeoPoint;
import com.motorola.cmp.community.maps.ConditionSequence;

public class BlipFetchStrategy extends ConditionSequence {
    
    public boolean hasScrolledSinceUpdate = false;
    public boolean centering = false; // true if centering operation is in progress
    public long lastScrolledTime = 0;
    public GeoPoint centerPoint = new GeoPoint(0, 0);
    public int lastZoomLevel = 0;

    public final long minTimeSinceLastScroll;

    public BlipFetchStrategy(long minTimeSinceLastScroll) {
        this.minTimeSinceLastScroll = minTimeSinceLastScroll;
    }
    
    public boolean canFetch() {
        return any();
    }

    public Conditional timeElaspedConditional() {
        return new Conditional() {
            public boolean eval() {
                if (!hasScrolledSinceUpdate) {
                    return false;
                }
                // True only after a scroll since the last update, and once the wait has passed:
                // with minTimeSinceLastScroll 500 and a scroll 700 ms ago, 700 > 500 gives true.
                long timeSinceScroll = System.currentTimeMillis() - lastScrolledTime;
                return timeSinceScroll > minTimeSinceLastScroll;
            }
        };
    }
}
