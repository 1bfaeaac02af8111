/*
 * Holds one search hit as plain strings and copies it through a Parcel. writeToParcel and the
 * Parcel constructor handle the nine fields in the same fixed order, so adding or moving a field
 * means changing both.
 */
package com.pelvazo.common.community.lyrics;

import android.os.Parcel;
import android.os.Parcelable;

public final class LyricsSearchResult
		implements Parcelable {
	
	public static final Parcelable.Creator<LyricsSearchResult> CREATOR = new Parcelable.Creator<LyricsSearchResult>() {
		
		public LyricsSearchResult createFromParcel(Parcel source) {
			return new LyricsSearchResult(source);
		}
		
		public LyricsSearchResult[] newArray(int size) {
			return new LyricsSearchResult[size];
		}
	};
	
	public String mArtist = null;
	public String mTitle = null;
	public String mAlbum = null;	
	public String mSongId = null;
	public String mFullLine = null;
	public String mLyricGroupId = null;
	public String mLyricLineId = null;
	/**
	 * Weight and occurrence are kept as the raw text of their XML elements, not as numbers.
	 */
	public String mWeight = null;
	public String mOccurence = null;

	public LyricsSearchResult() {}

	/**
	 * Null fields survive the round trip, because Parcel's writeString and readString carry null.
	 */
	public LyricsSearchResult(Parcel source) {
		mArtist = source.readString();
		mTitle = source.readString();
		mAlbum = source.readString();
		mSongId = source.readString();
		mFullLine = source.readString();
		mLyricGroupId = source.readString();
		mLyricLineId = source.readString();
		mWeight = source.readString();
		mOccurence = source.readString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mArtist);
		dest.writeString(mTitle);
		dest.writeString(mAlbum);
		dest.writeString(mSongId);
		dest.writeString(mFullLine);
		dest.writeString(mLyricGroupId);
		dest.writeString(mLyricLineId);
		dest.writeString(mWeight);
		dest.writeString(mOccurence);
	}
}
