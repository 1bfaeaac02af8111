/*
 * Describes one SHOUTcast station and resolves its playable stream address. Instances come from a
 * SAX attribute set plus a tune base URL, from a database cursor row, or from a Parcel. getURL
 * fetches the playlist behind tune_url and caches the first file entry in stream_url, so later
 * calls skip the fetch.
 */
package com.pelvazo.common.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelvazo.common.Log;
import com.pelvazo.common.StringUtils;
import com.pelvazo.common.exception.CommunicationException;
import com.pelvazo.common.http.HttpUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;

import org.xml.sax.Attributes;

public class ShoutCastStation implements Parcelable, Serializable {

	private static final long serialVersionUID = 7886734609532272903L;

	public String name;
	public String mimeType;
	public String bitrate;
	public String genre;
	public String currentTitle;
	public String tune_url;
	public String stream_url;
	public String preset_id;
	public String show_id;
	public int id;
	public int listener_count;

	/**
	 * The Parcel constructor reads these fields in exactly this order, so a new field must be
	 * added at the same position in both.
	 */
	public void writeToParcel(Parcel p, int flags) {
		p.writeString(name);
		p.writeString(mimeType);
		p.writeString(bitrate);
		p.writeString(genre);
		p.writeString(currentTitle);
		p.writeString(tune_url);
		p.writeString(stream_url);
		p.writeString(preset_id);
		p.writeString(show_id);
		p.writeInt(id);
		p.writeInt(listener_count);
	}

	public int describeContents() { return 0; }

	public ShoutCastStation(Parcel p){
		name = p.readString();
		mimeType = p.readString();
		bitrate = p.readString();
		genre = p.readString();
		currentTitle = p.readString();
		tune_url = p.readString();
		stream_url = p.readString();
		preset_id = p.readString();
		show_id = p.readString();
		id = p.readInt();
		listener_count = p.readInt();
	}


	/**
	 * The id and lc attributes must be numeric, or Integer.valueOf throws. The tune URL appends
	 * the id as a query, so base B and id 42 give B?id=42.
	 */
	public ShoutCastStation(Attributes attrs, String tune_base_url){

		name = attrs.getValue(attrs.getIndex("name"));
		mimeType = attrs.getValue(attrs.getIndex("mt"));
		bitrate = attrs.getValue(attrs.getIndex("br"));
		genre = attrs.getValue(attrs.getIndex("genre"));

		currentTitle = attrs.getValue(attrs.getIndex("ct"));

		stream_url = null;

		id = Integer.valueOf(attrs.getValue(attrs.getIndex("id")));
		listener_count = Integer.valueOf(attrs.getValue(attrs.getIndex("lc")));

		tune_url = tune_base_url + "?id=" + id;

	}

	public ShoutCastStation(){

	}

	/**
	 * Only the stored columns are read. id stays 0, stream_url is null so getURL will fetch, and
	 * listener_count is set to -1.
	 */
	public ShoutCastStation(Cursor c){
		name = c.getString(c.getColumnIndex("name"));
		mimeType = c.getString(c.getColumnIndex("mime_type"));
		bitrate = c.getString(c.getColumnIndex("bitrate"));
		genre = c.getString(c.getColumnIndex("genre"));
		tune_url = c.getString(c.getColumnIndex("tune_url"));
		stream_url = null;
		listener_count = -1;
	}

	public static final Parcelable.Creator<ShoutCastStation> CREATOR = new Parcelable.Creator<ShoutCastStation>(){
		public ShoutCastStation createFromParcel(Parcel in){
			return new ShoutCastStation(in);
		}

		public ShoutCastStation[] newArray(int size){
			return new ShoutCastStation[size];
		}

	};

	/**
	 * Returns the cached stream_url when it is set. Otherwise it reads tune_url over HTTP when it
	 * starts with "http", or as a local file path otherwise, and returns null when no file entry
	 * is found. Any failure, a null tune_url included, is rethrown as CommunicationException.
	 */
	public String getURL(int localServerPort) throws CommunicationException {

		if(stream_url != null){
			return stream_url;
		}
		else {
			InputStream is = null;

			try {
				Log.d("PelvaZo", "Tuning into: " + tune_url);
				if(tune_url.startsWith("http")){
					URL url = new URL(tune_url);
					is = HttpUtils.getHttpStream(url.toString());
				}
				else {
					is = new FileInputStream(tune_url);
				}

				// Playlist entries look like "FileN=<stream url>"
				String cnt = StringUtils.slurp(is);
				for(String l : cnt.split("\n")){
					// Matches case-insensitively. The split limit of 2 keeps any further '='
					// inside the URL, so "File1=a=b" yields "a=b".
					if(l.toLowerCase().startsWith("file") && l.indexOf("=") >= 0){
						stream_url = l.split("=", 2)[1];
						return stream_url;
					}
				}
			}
			catch(Exception ex){
				throw new CommunicationException(ex);
			}
			finally {
				// The stream is closed whether the entry was found, was missing or the read
				// failed; an error on close is only logged.
				if(is != null){
					try { is.close(); }
					catch(IOException ex) {
						Log.e("PelvaZo", "error closing stream", ex);
					}
				}
			}
		}

		return null;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(name).append(", ");
		sb.append((currentTitle == null ? "" : currentTitle));
		return sb.toString();
	}
}
