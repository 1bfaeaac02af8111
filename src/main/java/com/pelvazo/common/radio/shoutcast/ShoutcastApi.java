/*
 * Supplies the key that StationParser sends as the k query parameter.
 */
package com.pelvazo.common.radio.shoutcast;

public final class ShoutcastApi {
	public static final String API_KEY = "YOUR_SHOUTCAST_API_KEY";
}
