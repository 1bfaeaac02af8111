/*
 * Carries one album's metadata and its SongInfo tracks, and moves it between Android components as
 * a Parcelable. writeToParcel and the Parcel constructor must keep the same field order, and
 * CREATOR rebuilds instances through that constructor. getAlbumArtist derives a single artist name
 * from the tracks.
 */
package com.pelvazo.common.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AlbumInfo implements Parcelable {
	public String album;
	public String album_id;
	public String album_art_url;
	public String album_art_thumb_url;
	public String price;
	public SongInfo[] songs;

	public AlbumInfo(){}

	public String toString(){
		StringBuilder result = new StringBuilder();

		result.append(album_id).append(":");
		result.append(album).append(":");
		result.append(price).append(":");
		result.append(album_art_url).append(":");
		result.append(album_art_thumb_url);

		return result.toString();
	}

	/**
	 * Returns null when there are no songs. When every track's artist matches the first one, with
	 * null matching null, it returns that shared artist; otherwise it returns "Various Artists",
	 * so artists A, A, B give "Various Artists".
	 */
	public String getAlbumArtist(){

		if(songs == null || songs.length == 0)
			return null;

		String artist = null;

		artist = songs[0].artist;

		for(SongInfo song : songs){
			if(artist == null ? song.artist != null : !artist.equals(song.artist))
				return "Various Artists";
		}

		return artist;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(album);
		dest.writeString(album_id);
		dest.writeString(album_art_url);
		dest.writeString(album_art_thumb_url);
		dest.writeString(price);
		dest.writeParcelableArray(songs, 0);
	}

	public AlbumInfo(Parcel in_parcel){
		album = in_parcel.readString();
		album_id = in_parcel.readString();
		album_art_url = in_parcel.readString();
		album_art_thumb_url = in_parcel.readString();
		price = in_parcel.readString();

		// The class's own loader resolves the SongInfo entries. The songs array is allocated only
		// when at least one entry arrived, so an empty array written here reads back as songs left
		// null.
		Parcelable[] parray = in_parcel.readParcelableArray(getClass().getClassLoader());
		if(parray != null && parray.length > 0){
			songs = new SongInfo[parray.length];
			for(int i=0; i<songs.length; i++){
				songs[i] = (SongInfo )parray[i];
			}
		}
	}

	public static final Parcelable.Creator<AlbumInfo> CREATOR = new Parcelable.Creator<AlbumInfo>(){

		@Override
		public AlbumInfo createFromParcel(Parcel in) {
			return new AlbumInfo(in);
		}

		@Override
		public AlbumInfo[] newArray(int size) {
			return new AlbumInfo[size];
		}

	};
}
