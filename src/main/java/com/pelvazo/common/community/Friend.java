/*
 * Holds a friend's profile and current-track state in public fields and passes it between Android
 * components as a Parcelable, with CREATOR rebuilding instances through the Parcel constructor.
 */
package com.pelvazo.common.community;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelvazo.common.StringUtils;

public class Friend implements Parcelable {
	
	public Bitmap thumnail_bitmap;
	public String thumbnail_url;
	public String email;
	public String uuid;
	public String cur_artist;
	public String cur_album;
	public String cur_title;
	public boolean cur_playing;
	public String handle;

	public Friend() {
		
	}
	
    public static final Parcelable.Creator<Friend> CREATOR = new Parcelable.Creator<Friend>() {
        public Friend createFromParcel(Parcel in) {
            return new Friend(in);
        }    
        public Friend[] newArray(int size) {
            return new Friend[size];
        }
    };
    
    // Parcelling part
    public Friend(Parcel in){
           // Fields are read in exactly the order writeToParcel writes them; adding or reordering
           // a field needs the same change in both places, or later values land in the wrong
           // fields.
           handle = in.readString();
           thumbnail_url = in.readString();
           email = in.readString();
           cur_artist = in.readString();
           cur_album = in.readString();
           cur_title = in.readString();
           uuid = in.readString();

           // The boolean travels as an int, 1 for true and 0 for false.
           cur_playing = in.readInt() == 1;
           // writeParcelable records a null bitmap as null, so a friend without a bitmap reads
           // back with null here.
           thumnail_bitmap = in.readParcelable(null);
    }

	public int describeContents() {
		return 0;
	}
	
	/**
	 * A friend is anonymous when handle fails StringUtils.hasChars or equals "PelvaZoUser".
	 */
	public boolean isAnonymous() {
		return !StringUtils.hasChars(handle) || "PelvaZoUser".equals(handle);
	}

	public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(handle);
        dest.writeString(thumbnail_url);
        dest.writeString(email);
        dest.writeString(cur_artist);
        dest.writeString(cur_album);
        dest.writeString(cur_title);
        dest.writeString(uuid);

         dest.writeInt(cur_playing ? 1 : 0);
         dest.writeParcelable(thumnail_bitmap, 0);
	}
	
}
