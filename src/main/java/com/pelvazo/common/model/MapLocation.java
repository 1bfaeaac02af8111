/*
 * Stores a named latitude and longitude point as a Parcelable: writeToParcel writes name, latitude
 * and longitude in that order, and CREATOR rebuilds the object through the Parcel constructor,
 * which reads them back in the same order.
 */
package com.pelvazo.common.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MapLocation implements Parcelable {
	private String mName = null;
	private double mLatitude = 0;
	private double mLongitude = 0;

	public MapLocation(String name, double lat, double lon) {
		mName = name;
		mLatitude = lat;
		mLongitude = lon;
	}

	/**
	 * The read order must match writeToParcel exactly, since swapping either side moves every
	 * value into the wrong field.
	 */
	public MapLocation(Parcel pc) {
		mName = pc.readString();
		mLatitude = pc.readDouble();
		mLongitude = pc.readDouble();
	}

	public final double getLatitude() {
		return mLatitude;
	}

	public final double getLongitude() {
		return mLongitude;
	}

	public final String getName() {
		return mName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<MapLocation> CREATOR = new Parcelable.Creator<MapLocation>() {

		@Override
		public MapLocation createFromParcel(Parcel source) {
			return new MapLocation(source);
		}

		@Override
		public MapLocation[] newArray(int size) {
			return new MapLocation[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mName);
		dest.writeDouble(mLatitude);
		dest.writeDouble(mLongitude);
	}

}
