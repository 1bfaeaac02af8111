package com.pelvazo.common.partner.songid;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvazo.common.FreezerE;
import com.pelvazo.common.model.SongInfo;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * One song ID search: the recording, when it was sent, and what came back. Status 0 is pending, 1
 * a network error, 2 done. Like SongInfo it has a Parcel form and an Externalizable form (for the
 * search history), which write the same fields in the same order.
 */
public class SearchResults implements Parcelable, Externalizable {

	private static final long serialVersionUID = 1L;

	public int status;
	public String recording_path;
	public long search_time;
	/** null when nothing was found or the search failed */
	public SongInfo[] results;
	public String custom_message;
	public String custom_message_url;
	public String custom_message_title;

	public SearchResults() {
	}

	private SearchResults(Parcel in) {
		status = in.readInt();
		recording_path = in.readString();
		search_time = in.readLong();
		results = in.createTypedArray(SongInfo.CREATOR);
		custom_message = in.readString();
		custom_message_url = in.readString();
		custom_message_title = in.readString();
	}

	public void writeToParcel(Parcel p, int flags) {
		p.writeInt(status);
		p.writeString(recording_path);
		p.writeLong(search_time);
		p.writeTypedArray(results, flags);
		p.writeString(custom_message);
		p.writeString(custom_message_url);
		p.writeString(custom_message_title);
	}

	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<SearchResults> CREATOR = new Parcelable.Creator<SearchResults>() {
		public SearchResults createFromParcel(Parcel in) {
			return new SearchResults(in);
		}

		public SearchResults[] newArray(int size) {
			return new SearchResults[size];
		}
	};

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		status = in.readInt();
		recording_path = FreezerE.readExternalString(in);
		search_time = in.readLong();
		// -1 stands for a null array
		int count = in.readInt();
		results = null;
		if (count >= 0) {
			results = new SongInfo[count];
			for (int i = 0; i < count; i++) {
				results[i] = new SongInfo();
				results[i].readExternal(in);
			}
		}
		custom_message = FreezerE.readExternalString(in);
		custom_message_url = FreezerE.readExternalString(in);
		custom_message_title = FreezerE.readExternalString(in);
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(status);
		FreezerE.writeExternalString(out, recording_path);
		out.writeLong(search_time);
		out.writeInt(results == null ? -1 : results.length);
		if (results != null) {
			for (SongInfo song : results) {
				song.writeExternal(out);
			}
		}
		FreezerE.writeExternalString(out, custom_message);
		FreezerE.writeExternalString(out, custom_message_url);
		FreezerE.writeExternalString(out, custom_message_title);
	}
}
