/*
 * Holds a store track's metadata, price, and download and sample links. It can be sent through a
 * Parcel or written with Java externalization. The Parcel pair and the readExternal/writeExternal
 * pair each use one fixed field order, and AlbumInfo parcels arrays of these. On the external
 * path, strings go through the FreezerE helpers.
 */
package com.pelvazo.common.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvazo.common.FreezerE;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class SongInfo implements Parcelable, Externalizable {

	private static final long serialVersionUID = -1503853501675907770L;

	public String artist;
	public String title;
	public String album;
	public int track_no;
	/**
	 * New instances start out purchasable, and both formats carry this flag as an int.
	 */
	public boolean purchasable = true;
	public String price;
	public String artist_id;
	public String song_id;
	public String album_id;
	public String download_url;
	public String sample_url;
	public String album_art_url;
	public String album_art_thumb_url;

	public long offset;

	/**
	 * Externalization needs this public no-argument constructor to create the instance before
	 * readExternal fills it. Callers can also use it to build one by hand.
	 */
	public SongInfo(){}

	/**
	 * Reads the fields in the order writeToParcel writes them. A purchasable value other than 1
	 * comes back as false.
	 */
	public SongInfo(Parcel in_parcel){
		artist = in_parcel.readString();
		title = in_parcel.readString();
		album = in_parcel.readString();
		track_no = in_parcel.readInt();
		purchasable = (in_parcel.readInt() == 1) ? true : false;
		price = in_parcel.readString();
		artist_id = in_parcel.readString();
		song_id = in_parcel.readString();
		album_id = in_parcel.readString();
		download_url = in_parcel.readString();
		sample_url = in_parcel.readString();
		album_art_url = in_parcel.readString();
		album_art_thumb_url = in_parcel.readString();
		offset = in_parcel.readLong();
	}

	/**
	 * Null parts print as empty text, so a song with only title T gives ", , T".
	 */
	@Override
	public String toString(){

		StringBuilder result = new StringBuilder();

		result.append(artist == null ? "" : artist).append(", ");
		result.append(album == null ? "" : album).append(", ");
		result.append(title == null ? "" : title);

		return result.toString();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel p, int flags){
		p.writeString(artist);
		p.writeString(title);
		p.writeString(album);
		p.writeInt(track_no);
		p.writeInt(purchasable ? 1 : 0);
		p.writeString(price);
		p.writeString(artist_id);
		p.writeString(song_id);
		p.writeString(album_id);
		p.writeString(download_url);
		p.writeString(sample_url);
		p.writeString(album_art_url);
		p.writeString(album_art_thumb_url);
		p.writeLong(offset);
	}

	public static final Parcelable.Creator<SongInfo> CREATOR = new Parcelable.Creator<SongInfo>(){
		public SongInfo createFromParcel(Parcel in){
			return new SongInfo(in);
		}

		public SongInfo[] newArray(int size){
			return new SongInfo[size];
		}

	};

	/**
	 * Must read exactly what writeExternal writes, field by field and type by type, or every later
	 * field is misaligned.
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		artist = FreezerE.readExternalString(in);
		title = FreezerE.readExternalString(in);
		album = FreezerE.readExternalString(in);
		track_no = in.readInt();
		purchasable = (in.readInt() == 1) ? true : false;
		price = FreezerE.readExternalString(in);
		artist_id = FreezerE.readExternalString(in);
		song_id = FreezerE.readExternalString(in);
		album_id = FreezerE.readExternalString(in);
		download_url = FreezerE.readExternalString(in);
		sample_url = FreezerE.readExternalString(in);
		album_art_url = FreezerE.readExternalString(in);
		album_art_thumb_url = FreezerE.readExternalString(in);
		offset = in.readLong();
	}

	/**
	 * Reordering, adding or removing a field here makes data already written unreadable unless
	 * readExternal changes in step.
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		FreezerE.writeExternalString(out, artist);
		FreezerE.writeExternalString(out, title);
		FreezerE.writeExternalString(out, album);
		out.writeInt(track_no);
		out.writeInt(purchasable ? 1 : 0);
		FreezerE.writeExternalString(out, price);
		FreezerE.writeExternalString(out, artist_id);
		FreezerE.writeExternalString(out, song_id);
		FreezerE.writeExternalString(out, album_id);
		FreezerE.writeExternalString(out, download_url);
		FreezerE.writeExternalString(out, sample_url);
		FreezerE.writeExternalString(out, album_art_url);
		FreezerE.writeExternalString(out, album_art_thumb_url);
		out.writeLong(offset);
	}
}
