/*
 * Maps latitude and longitude onto a grid of 0.1-degree cells called chunks and back again, and
 * supplies small conversions between microdegree GeoPoints, decimal strings, miles and degrees. A
 * chunk id packs the longitude cell index times 4096 above a 12-bit latitude cell index.
 * computeChunk builds an id from a point, rangeToChunks and mapViewToChunks list the ids covering
 * a box, and chunkToPoints and chunkToCircle unpack one. getDistance gives great-circle miles and
 * sets the radius of the circle around a chunk.
 */
package com.motorola.cmp.community.maps;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.pelvazo.common.geo.model.Circle;

public abstract class GeoMath
{

    /**
     * Example: latitude 10.25 and longitude 20.5 give lat cell 1002 and lon cell 2005, so the id
     * is 2005*4096 | 1002 = 8213482. The OR acts as addition because a latitude cell is at most
     * 1800 and fits in the low 12 bits.
     */
    public static int computeChunk(double latitude, double longitude) {
        return (floorLon(longitude) * 4096) | floorLat(latitude);
    }

    public static int computeChunk(GeoPoint p) {
        return computeChunk((double)p.getLatitudeE6()/1000000, (double)p.getLongitudeE6()/1000000);
    }

    /**
     * Adding 180 keeps the value non-negative for longitudes in -180..180, so the int cast floors
     * the value and gives cells 0..3600.
     */
    protected static int floorLon(double longitude) {
        return (int) ((180 + longitude) * 10);
    }

    protected static int floorLat(double latitude) {
        return (int) ((90 + latitude) * 10);
    }

    /**
     * Integer counterpart of floorLat for microdegree input: dividing by 100000 microdegrees,
     * which is 0.1 degree, gives the cell index with no floating-point step.
     */
    protected static int floorLatE6(int latE6) {
        return (90000000 + latE6)/100000; //90,000,000 is 90 deg offset in microdegrees above 0
    }

    protected static int floorLonE6(int lonE6) {
        return (180000000 + lonE6)/100000; //180,000,000 is offset in microdegrees above 0
    }

    public static long[] mapViewToChunks(MapView mapView) {
        GeoPoint center = mapView.getMapCenter();
        int halfLngSpan = (mapView.getLongitudeSpan() >> 1);
        int halfLatSpan = (mapView.getLatitudeSpan() >> 1);
        GeoPoint cornerA = new GeoPoint(center.getLatitudeE6() - halfLatSpan, center.getLongitudeE6() - halfLngSpan);
        GeoPoint cornerB = new GeoPoint(center.getLatitudeE6() + halfLatSpan, center.getLongitudeE6() + halfLngSpan);

        return rangeToChunks(cornerA, cornerB);
    }

    public static String pointToDecimal(final GeoPoint p) {
        return (((double)p.getLatitudeE6()/1000000) + "," + ((double)p.getLongitudeE6()/1000000));
    }

    public static String[] pointToDecimalCoords(final GeoPoint p) {
    	final String coords[] = {Double.toString(((double)p.getLatitudeE6()/1000000)), Double.toString(((double)p.getLongitudeE6()/1000000))};
    	return coords;
    }
    
    /**
     * The center is the cell middle and the radius is the distance to the lower-left corner, so
     * the circle covers the whole cell and spills into the cells around it.
     */
    public static Circle chunkToCircle(long chunkId) {
        GeoPoint[] corners = chunkToPoints(chunkId);
        // shift by 1/20 of a degree each way to find center
        GeoPoint centerPoint = new GeoPoint(corners[0].getLatitudeE6() + 50000, corners[0].getLongitudeE6() + 50000);
        return new Circle(centerPoint, getDistance(corners[0], centerPoint));
    }

    public static GeoPoint[] chunkToPoints(long chunkId) {
        GeoPoint[] points = new GeoPoint[2];
        // Inverse of computeChunk. For id 8213482, lat = 1002/10 - 90 = 10.2 and lng = 2005/10 -
        // 180 = 20.5. points[1] adds 0.1 degree to each to give the opposite corner.
        double lat = (chunkId & 0xfff) / 10.0 - 90;
        double lng = (chunkId >> 12) / 10.0 - 180;
        points[0] = new GeoPoint((int)(lat * 1000000), (int)(lng * 1000000));
        points[1] = new GeoPoint((int)(lat * 1000000 + 100000), (int)(lng * 1000000 + 100000));
        return points;
    }

    public static long[] rangeToChunks(final GeoPoint cornerA, final GeoPoint cornerB) {
        int left = floorLonE6(Math.min(cornerA.getLongitudeE6(), cornerB.getLongitudeE6()));
        int bottom = floorLatE6(Math.min(cornerA.getLatitudeE6(), cornerB.getLatitudeE6()));
        int right = floorLonE6(Math.max(cornerA.getLongitudeE6(), cornerB.getLongitudeE6()));
        int top = floorLatE6(Math.max(cornerA.getLatitudeE6(), cornerB.getLatitudeE6()));
        // Inclusive columns times rows. Corners at longitudes 20.5 and 20.62 and latitudes 10.25
        // and 10.35 give columns 2005..2006 and rows 1002..1003, so four ids in longitude-major
        // order.
        long[] chunks = new long[(right - left + 1) * (top - bottom + 1)];

        int i = 0;
        for (int lon = left; lon <= right; ++lon) {
            for (int lat = bottom; lat <= top; ++lat) {
                chunks[i] = lon * 4096 | lat;
                i++;
            }
        }
        return chunks;
    }

    public static double milesToLatitude(double miles) {
    	double degrees = miles*0.014456717297434807;//1 / 69.172 miles per degree latitude
        return degrees;
    }

    public static double milesToLongitude(double miles, double latitude) {
        // A degree of longitude shrinks with cos(latitude). At 60 degrees it spans about 34.59
        // miles, so one mile is about 0.0289 degree.
        float milesInOneDegreeOfLatitude = 69.172f * (float)Math.cos(Math.toRadians(latitude));//miles per degree of longitude at this latitude
        float latitudeForOneMile = 1/milesInOneDegreeOfLatitude;
        double degrees = latitudeForOneMile * miles;
    	    
    	return degrees;
    }
    
    public static GeoPoint getPoint(double lat, double lng) {
        return new GeoPoint((int)(lat * 1e6), (int)(lng * 1e6));
    }

    public static double getDistance(GeoPoint pointA, GeoPoint pointB) {
        double long_a = (double) pointA.getLongitudeE6()/1000000;
        double lat_a = (double) pointA.getLatitudeE6()/1000000;
        double long_b = (double) pointB.getLongitudeE6()/1000000;
        double lat_b = (double) pointB.getLatitudeE6()/1000000;

        // Spherical law of cosines. 3959 is the Earth's mean radius in miles, so the result is in
        // miles.
        double cosaob = cos(lat_a)*cos(lat_b)*cos(long_b-long_a) + sin(lat_a)*sin(lat_b);
        return 3959 * Math.acos(cosaob);
    }

   
    private static double sin(double degrees) {
        double rv = Math.sin(Math.toRadians(degrees));
        return rv;
    }

    private static double cos(double degrees) {
        double rv = Math.cos(Math.toRadians(degrees));
        return rv;
    
    }
}
