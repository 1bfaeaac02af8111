/*
 * Models one video entry: ids, titles, stream URLs, a thumbnail URL, the duration and some
 * playback and library counters. It has two serialized forms, an Android Parcel (constructor plus
 * writeToParcel) and Externalizable (readExternal plus writeExternal through FreezerE helpers).
 * Each form has its own field order, and its read and write sides must match. getUrl(int) chooses
 * a stored stream URL by quality. invalidateUrl does nothing here and exists for subclasses to
 * refresh the URLs. getThumb downloads and decodes the thumbnail.
 */
package com.pelvazo.common.model;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelvazo.common.FreezerE;
import com.pelvazo.common.Log;
import com.pelvazo.common.StringUtils;
import com.pelvazo.common.exception.CommunicationException;
import com.pelvazo.common.twapi.YouTubeSearch;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URL;
import java.net.URLConnection;

/**
 * Data model for storing video information
 */
public class Video implements Parcelable, Externalizable {
	public String video_id;
	public String artist;
	public String song_title; //todo: change name, conflicts w/ public String video_title;
	public String video_title; //todo: change name, refactor out of all this stuff (but use thru video->song_title
	public String video_description;
	public String hq_url;
       public String lq_url;
	public String thumb_url;
    public int seconds;
	public int current_position = 0; //TODO: migrate out of here, unrelated
	public int mylibrary_id = 0; //TODO: migrate out of here, unrelated
	/**
	 * -1 matches neither C_BRAND_ constant; subclass constructors set a real brand.
	 */
	public int brandingType = -1; 

	private static final long serialVersionUID = -5914038299606806737L;

	// Resolves the playable URL of a YouTube video path for the given quality
	public static String getUrl(String videoPath, int quality) throws CommunicationException {
        String retval = null;
    	try {
    		retval= YouTubeSearch.getURL(videoPath.replace("youtube://", ""))[quality];
    	}
    	catch (CommunicationException e) {
			throw e;
		}
        return retval;
	}
	
	public Video() {
		
	}
	
	/**
	 * Reads in exactly the order writeToParcel writes: id, video title, description, artist, song
	 * title, hq, lq, thumb, then seconds, position, library id and brand.
	 */
	public Video(Parcel p) {
		this.video_id = p.readString();
		this.video_title = p.readString();
		this.video_description = p.readString();
		this.artist = p.readString();
		this.song_title = p.readString();
		this.hq_url = p.readString();
		this.lq_url = p.readString();
		this.thumb_url = p.readString();
		this.seconds = p.readInt();
		this.current_position = p.readInt();
		this.mylibrary_id = p.readInt();
		this.brandingType = p.readInt();
	}
	
	public Video(String artist, String song_title) {
		this.artist = artist;
		this.song_title = song_title;
	}

	public Video(Song song) {
		// Song artist "A" and title "T" give video_title "A - T". A null song throws
		// NullPointerException here.
		this.video_title = song.artist+ " - "+song.title;
		this.artist = song.artist;
		this.song_title = song.title;
		this.thumb_url = null;
		this.current_position = 0;
		this.seconds = song.duration;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

    /**
     * Opens the thumbnail URL with a 10 s connect and 15 s read timeout and decodes the stream
     * into a Drawable. Any failure, including a null or malformed thumb_url, is rethrown as a
     * CommunicationException without its cause. The stream is closed in finally, and errors from
     * closing are ignored.
     */
    public Drawable getThumb() throws CommunicationException {
        Drawable retval = null;
        InputStream is = null;
        try {
            URL newUrl = new URL( thumb_url );
            URLConnection conn = newUrl.openConnection();
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(10000);
            is = conn.getInputStream();
            retval = Drawable.createFromStream(is, thumb_url);
        } catch (Exception e) {
        	throw new CommunicationException();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
        return retval;
    }	
    
    public String getUrl(int quality) {
    	String url = null;
    	// Only QUALITY_HIGH selects hq_url; every other value, not just QUALITY_LOW, selects
    	// lq_url.
    	if (quality == QUALITY_HIGH)
    		url = this.hq_url;
    	else
    		url = this.lq_url;
    	// Falls back whenever the chosen URL is null or empty. With HIGH, hq_url "" and lq_url
    	// "x", the result is "x". A non-null but empty lq_url is still returned as "".
    	if ((url== null || url.length() == 0) && lq_url != null) {
    		url = lq_url;
            Log.d("PelvaZo","Falling back to lq URL");
    	}
    	return url;
    }
    
	/**
	 * No-op in this class; YouTubeVideo overrides it to fetch fresh lq and hq URLs.
	 */
	public void invalidateUrl() throws CommunicationException, UrlUnavailableException {
		// NO-OP
	}


	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The order differs from the Parcel form, since seconds comes before the three URLs. It
		// must stay in step with writeExternal.
		this.video_id = FreezerE.readExternalString(in);
		this.video_title = FreezerE.readExternalString(in);
		this.video_description = FreezerE.readExternalString(in);
		this.artist = FreezerE.readExternalString(in);
		this.song_title = FreezerE.readExternalString(in);
		this.seconds = in.readInt();
		this.hq_url = FreezerE.readExternalString(in);
		this.lq_url = FreezerE.readExternalString(in);
		this.thumb_url = FreezerE.readExternalString(in);
		this.current_position = in.readInt();
		this.mylibrary_id = in.readInt();
		this.brandingType = in.readInt();
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		// Gives "artist - song_title" only when both have characters. Otherwise it gives
		// video_title if that has characters, and an empty string if not.
		if( !StringUtils.hasChars(this.artist) || !StringUtils.hasChars(this.song_title)) {
			if( StringUtils.hasChars(this.video_title))
				result.append(this.video_title);
		} else {
			result.append(this.artist);
			result.append(" - ");
			result.append(this.song_title);
		}
		return result.toString();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
        // Mirrors readExternal field for field. Subclasses append their own fields after calling
        // this.
        FreezerE.writeExternalString(out, this.video_id);
        FreezerE.writeExternalString(out, this.video_title);
        FreezerE.writeExternalString(out, this.video_description);
        FreezerE.writeExternalString(out, this.artist);
        FreezerE.writeExternalString(out, this.song_title);
        out.writeInt(this.seconds);
        FreezerE.writeExternalString(out, this.hq_url);
        FreezerE.writeExternalString(out, this.lq_url);
        FreezerE.writeExternalString(out, this.thumb_url);
        out.writeInt(this.current_position);
        out.writeInt(this.mylibrary_id);
        out.writeInt(this.brandingType);
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Mirrors the Parcel constructor. Subclasses call this first and then write their extra
		// fields.
		dest.writeString(this.video_id);
		dest.writeString(this.video_title);
		dest.writeString(this.video_description);
		dest.writeString(this.artist);
		dest.writeString(this.song_title);
		dest.writeString(this.hq_url);
		dest.writeString(this.lq_url);
		dest.writeString(this.thumb_url);
		dest.writeInt(this.seconds);
		dest.writeInt(this.current_position);
		dest.writeInt(this.mylibrary_id);
		dest.writeInt(this.brandingType);
	}
	
    public static final Parcelable.Creator<Video> CREATOR = new Parcelable.Creator<Video>() {
        public Video createFromParcel(Parcel in) {
            return new Video(in);
        }

        public Video[] newArray(int size) {
            return new  Video[size];
        }
    };
	  
    public static final int QUALITY_LOW = 0;
    public static final int QUALITY_HIGH = 1;
    
    public static final int C_BRAND_YOUTUBE = 0;
    public static final int C_BRAND_GOTV = 1;
       
    /**
     * A non-static inner class, so each instance needs an enclosing Video. This is why it is
     * constructed from instance methods.
     */
    public class UrlUnavailableException extends Exception {
    	private static final long serialVersionUID = 595303274739292983L;

		public UrlUnavailableException(String msg) {
            super(msg);
        }
    }
}
