/*
 * Carries one page of search hits, plus a flag saying whether the server has more, and copies both
 * through a Parcel.
 */
package com.pelvazo.common.community.lyrics;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public final class LyricsSearchResults
		implements Parcelable {
	
	public static final Parcelable.Creator<LyricsSearchResults> CREATOR = new Parcelable.Creator<LyricsSearchResults>() {
		
		public LyricsSearchResults createFromParcel(Parcel source) {
			return new LyricsSearchResults(source);
		}
		
		public LyricsSearchResults[] newArray(int size) {
			return new LyricsSearchResults[size];
		}
	};		
	
	public List<LyricsSearchResult> mResults = new ArrayList<LyricsSearchResult>();
	public boolean mHasMore = false;
	
	public LyricsSearchResults() {}
	
	public LyricsSearchResults(Parcel source) {
		// The layout is the count, then each result as written by writeParcelable, then the flag
		// as one byte; a count of 0 gives an empty list.
		final int count = source.readInt();
		for (int i = 0; i < count; ++i) {
			mResults.add((LyricsSearchResult) source.readParcelable(LyricsSearchResult.class.getClassLoader()));
		}
		mHasMore = (source.readByte() == 1);
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mResults.size());
		for (int i = 0; i < mResults.size(); ++i) {
			// writeParcelable stores the class name before each item, which readParcelable needs
			// in order to pick LyricsSearchResult's CREATOR.
			dest.writeParcelable(mResults.get(i), 0);
		}
		dest.writeByte((byte) (mHasMore ? 1 : 0));
	}
}
