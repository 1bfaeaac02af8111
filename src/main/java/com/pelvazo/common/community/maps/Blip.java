/*
 * Immutable record of one music map point: where it is, the song title and artist, a location
 * label, a video link and the Friend who posted it.
 */
package com.pelvazo.common.community.maps;

import com.google.android.maps.GeoPoint;
import com.pelvazo.common.community.Friend;

public class Blip {

    public final GeoPoint point;
    public final String title;
    public final String artist;
    public final String location;
    public final String youTubeUrl;
    public final Friend friend;

    public Blip(GeoPoint point, String title, String artist, String location, String youTubeUrl, Friend friend) {
        this.point = point;
        this.title = title;
        this.artist = artist;
        this.location = location;
        this.youTubeUrl = youTubeUrl;
        this.friend = friend;
    }

}
