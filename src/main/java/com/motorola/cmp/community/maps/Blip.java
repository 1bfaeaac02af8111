package com.motorola.cmp.community.maps;

import com.google.android.maps.GeoPoint;
import com.pelvazo.common.community.Friend;

/**
 * Blip is a data class. it holds the following properties:
 *  geopoint - the geographic location of the blip.
 *  title - the song title
 *  artist - the song artist
 *  location - human-readable location info summarizing the position of the blip (i.e, "Kenmore Square").
 */
public class Blip {
	public final GeoPoint point;
	public final String title;
	public final String artist;
	public final String location;
	public final String youTubeUrl;
	public final Friend friend;
	
	public Blip(GeoPoint point, String title, String artist, String location, String ytUrl, Friend f){
		this.point = point;
		this.title = title;
		this.artist = artist;
		this.location = location;
		this.youTubeUrl = ytUrl;
		this.friend = f;
	}
}
