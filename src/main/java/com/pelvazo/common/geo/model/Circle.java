package com.pelvazo.common.geo.model;

import com.google.android.maps.GeoPoint;

/**
 * A search area on the map: a centre point and a radius in miles.
 */
public class Circle {
    public final GeoPoint point;
    public final double radius;

    public Circle(GeoPoint point, double radius) {
        this.point = point;
        this.radius = radius;
    }
}
