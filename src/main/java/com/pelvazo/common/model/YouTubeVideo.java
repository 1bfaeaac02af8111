/*
 * A YouTube-specific Video that adds a star rating and a view count. These two fields are written
 * after the base fields in the Parcel and Externalizable forms, and read back in the same order.
 * Every constructor except the Parcel one sets brandingType to C_BRAND_YOUTUBE; the Parcel one
 * reads the brand. invalidateUrl asks YouTubeSearch for a URL pair by video id, or else by artist
 * and title, and stores the pair as lq_url and hq_url.
 */
package com.pelvazo.common.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvazo.common.exception.CommunicationException;
import com.pelvazo.common.twapi.YouTubeSearch;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

public class YouTubeVideo extends Video implements Parcelable,Serializable {
	public float stars;
	public int views;
	private static final long serialVersionUID = 6369948792530165919L;

	// Resolves the playable URL of a YouTube video path for the given quality
	public static String getUrl(String videoPath, int quality) throws CommunicationException {
		String retval = null;
		try {
			retval = YouTubeSearch.getURL(videoPath.replace("youtube://", ""))[quality];
		}
		catch (CommunicationException e) {
			throw e;
		}
		return retval;
	}
	
	public YouTubeVideo() {
       super();
       this.brandingType = C_BRAND_YOUTUBE;	       
	}
	
	public YouTubeVideo(Parcel p) {
		// The base fields come first and then stars and views, matching writeToParcel.
		super(p);
		this.stars = p.readFloat();
		this.views = p.readInt();
	}

	public YouTubeVideo(Song song) {
		super(song);
		this.video_id = song.path.replace("youtube://", "");
		this.stars = 0f;
		this.views = 0;		 
		this.brandingType = C_BRAND_YOUTUBE;
	}

	/**
	 * @param artist
	 * @param song_title
	 */
	public YouTubeVideo(String artist, String song_title) {
		super(artist,song_title);
		this.brandingType = C_BRAND_YOUTUBE;
	}
	
	@Override
	public void invalidateUrl() throws CommunicationException, Video.UrlUnavailableException {
		// Stays null if there is neither an id nor both artist and title, which leads to the
		// exception below.
		String[] urls = null;
		
		//Fetching depends on video id, fall back to query if necessary
		if(this.video_id!=null) {
			// The id lookup is preferred. The artist and title query runs only when video_id is
			// null.
			urls = YouTubeSearch.getURL(this.video_id);
		} else if(this.artist!=null && this.song_title!=null) {
			urls = YouTubeSearch.getURL( this.artist, this.song_title );
		}
		
		// At least two entries are needed: entry 0 becomes lq_url and entry 1 becomes hq_url,
		// matching QUALITY_LOW and QUALITY_HIGH. Any further entries are ignored.
		if(urls==null || urls.length<2)
			throw new UrlUnavailableException("Could not fetch video URL");

		this.lq_url = urls[0];
		this.hq_url = urls[1];
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// The base fields must be read before stars and views, the same order writeExternal uses.
		super.readExternal(in);
		this.stars = in.readFloat();
		this.views = in.readInt();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
        out.writeFloat(this.stars);
        out.writeInt(this.views);
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The base fields go first so that the Parcel constructor's super(p) call reads them back
		// before stars and views.
		super.writeToParcel(dest, flags);
		dest.writeFloat(this.stars);
		dest.writeInt(this.views);
	}
	
    public static final Parcelable.Creator<YouTubeVideo> CREATOR = new Parcelable.Creator<YouTubeVideo>() {
        public YouTubeVideo createFromParcel(Parcel in) {
            return new YouTubeVideo(in);
        }

        public YouTubeVideo[] newArray(int size) {
            return new YouTubeVideo[size];
        }
    };
}
