/*
 * Holds one snapshot of player state: mode, status code, position and duration, buffering progress
 * and the current track's metadata, all as public mutable fields. The snapshot can cross process
 * boundaries as a Parcel, be serialized, or be shallow-copied with clone. getSong and setSong move
 * the track-related subset to and from a Song, and clear resets that subset together with status.
 * readFromParcel depends on reading fields in exactly the order writeToParcel writes them.
 * isStatusActive treats playing, paused and buffering as active.
 */
package com.pelvazo.common.media;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvazo.common.model.Song;

import java.io.Serializable;

public class MPDStatus implements Parcelable, Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Codes 7 and 8 are not defined here; isStatusActive counts only 0, 1 and 6 as active, so
	 * every other code reads as inactive.
	 */
	public static final int STATUS_PLAYING = 0;
	public static final int STATUS_PAUSED = 1;
	public static final int STATUS_STOPPED = 2;
	public static final int STATUS_PLAYLIST_FINISHED = 3;
	public static final int STATUS_SONG_FINISHED = 4;
	public static final int STATUS_SD_ERROR = 5;
	public static final int STATUS_BUFFERING = 6;
	public static final int STATUS_COMMUNICATIONS_ERROR = 9;
	public static final int STATUS_NO_PLAYABLE_FILES = 10;
	public static final int STATUS_UNSUPPORTED_CODEC = 11;
	public static final int STATUS_QUERYING_LAST_FM = 12;
	public static final int STATUS_LAST_FM_AUTH_ERROR = 13;

	public static final int MODE_IDLE = 0;
	public static final int MODE_LOCAL = 1;
	public static final int MODE_SHOUTCAST = 2;
	public static final int MODE_FM = 3;
	
	public int mode=MODE_IDLE;
	public int status=STATUS_STOPPED;
	
	public String path;
	
	public int slot;
	public String radio_station_name;
	public String station_id;
	public String show_id;
	
	public int frequency;
	public long slotradio_offset;
	/**
	 * -1 means unknown, both here and after clear, so readers should check for negatives before
	 * computing progress.
	 */
	public long position = -1;
	public long duration = -1;
	// song specific
	public String artist;
	public String title;
	public String album;
	public int song_id;
	public int artist_id;
	public int album_id;
	public int playlist_id = 0;
	public int playlist_position;
	public int song_type;
	public int track_num;
	public String temp_youtubeurl;
	public String album_art_url;
	public String extern_song_id = "";
	/** -1 when not buffering */
	public int buffering_progress = -1;

	public boolean useDB = true;
	public boolean song_state_requested = false;

	public boolean lyricsDisabled = false;
	/** -1 as not set */
	public int lyricsGroupId = -1;

	public String stream_url;

	public int startedFrom = 1;

	public int fmUiMode;

	/**
	 * Builds a new Song on each call and copies only track fields; mode, status, position,
	 * duration, frequency, slot, playlist fields and buffering_progress stay behind. lyricsGroupId
	 * goes into the differently named lyrics_groupId.
	 */
	public Song getSong() {
		Song s = new Song();
		s.song_id = song_id;
		s.path = path;
		s.title = title;
		s.artist = artist;
		s.album = album;
		s.album_id = album_id;
		s.artist_id = artist_id;
		s.temp_youtubeurl = temp_youtubeurl;
		s.useDB = useDB;
		s.song_type = song_type;
		s.track_num = track_num;
		s.album_art_url = album_art_url;
		s.radio_station_name = radio_station_name;
		s.slotradio_offset = slotradio_offset;
		s.extern_song_id = extern_song_id;
		s.song_state_requested = song_state_requested;
		s.lyricsDisabled = lyricsDisabled;
		s.stream_url = stream_url;
		s.lyrics_groupId = lyricsGroupId;
		s.station_id = station_id;
		s.show_id = show_id;
		s.startedFrom = startedFrom;
		return s;
	}
	
	/**
	 * Resets track fields and status, but leaves mode, frequency, slot, artist_id, album_id,
	 * extern_song_id, station_id, show_id, stream_url and the lyrics fields as they were. A later
	 * getSong can therefore carry, for example, the previous album_id next to a null album.
	 * song_id becomes -1, not the field default of 0.
	 */
	public void clear() {
		radio_station_name = null;
		album_art_url = null;
		temp_youtubeurl = null;
		path = null;
		
		album = null;
		title = null;
		artist = null;

		duration=-1;	
		position=-1;
		song_id = -1;
		song_type = -1;
		
		buffering_progress = -1;
		useDB = true;
		playlist_id = 0;

		status = STATUS_STOPPED;

		slotradio_offset=0;
		startedFrom = 1;
	}
	
	/**
	 * The order must match writeToParcel field for field, because a Parcel has no field names. A
	 * new field must be appended at the same place in both methods, or every later value shifts.
	 */
	public void readFromParcel(Parcel p) {
		artist = p.readString();
		title = p.readString();
		album = p.readString();
		path = p.readString();
		temp_youtubeurl = p.readString();
		album_art_url = p.readString();
		
		frequency = p.readInt();
		slot = p.readInt();
		radio_station_name = p.readString();
		position = p.readLong();
		duration = p.readLong();
		slotradio_offset = p.readLong();
		mode = p.readInt();
		status = p.readInt();
		song_id = p.readInt();
		artist_id = p.readInt();
		album_id = p.readInt();
		playlist_id = p.readInt();
		playlist_position = p.readInt();
		song_type = p.readInt();
		track_num = p.readInt();
		buffering_progress = p.readInt();
		// Booleans travel as ints, and any value other than 1 reads back as false.
		useDB = (p.readInt() == 1);
		extern_song_id = p.readString();
		
		song_state_requested = (p.readInt() == 1);
		lyricsDisabled = (p.readInt() == 1);
		stream_url = p.readString();
		lyricsGroupId = p.readInt();
		station_id = p.readString(); 
		show_id = p.readString();
		startedFrom = p.readInt();
	}
	
	public MPDStatus() {}
	
	public MPDStatus(Parcel p) {
		readFromParcel(p);
	}
	
	@Override
	public void writeToParcel(Parcel p, int whoknows) {
		writeToParcel(p);
	}
	
	public void writeToParcel(Parcel p) {
		p.writeString(artist);
		p.writeString(title);
		p.writeString(album);
		p.writeString(path);
		p.writeString(temp_youtubeurl);
		p.writeString(album_art_url);
		
		p.writeInt(frequency);
		p.writeInt(slot);
		p.writeString(radio_station_name);
		p.writeLong(position);
		p.writeLong(duration);
		p.writeLong(slotradio_offset);
		p.writeInt(mode);
		p.writeInt(status);
		p.writeInt(song_id);
		p.writeInt(artist_id);
		p.writeInt(album_id);
		p.writeInt(playlist_id);
		p.writeInt(playlist_position);
		p.writeInt(song_type);
		p.writeInt(track_num);
		p.writeInt(buffering_progress);
		p.writeInt(useDB ? 1 : 0);
		p.writeString(extern_song_id);
		p.writeInt(song_state_requested ? 1 : 0);
		p.writeInt(lyricsDisabled ? 1 : 0);
		p.writeString(stream_url);
		p.writeInt(lyricsGroupId);
		p.writeString(station_id);
		p.writeString(show_id);
		p.writeInt(startedFrom);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public MPDStatus clone() {
		MPDStatus status = null;
		try {
			status = (MPDStatus) super.clone();
		} catch (CloneNotSupportedException e) {
			
		}
		return status;
	}
	
	/** true when playing, paused or buffering */
	public boolean isStatusActive() {
		return isStatusActive(this);
	}

	/** true when playing, paused or buffering */
	public static boolean isStatusActive(MPDStatus status) {
		return isStatusActive(status.status);
	}
	
	/**
	 * STATUS_BUFFERING (6) returns true, while STATUS_STOPPED (2) and STATUS_SONG_FINISHED (4)
	 * return false.
	 */
	public static boolean isStatusActive(int status) {
		switch (status) {
			case STATUS_PLAYING:
			case STATUS_PAUSED:
			case STATUS_BUFFERING:
				return true;
			default:
				return false;
		}
	}
	
	@Override
	public String toString() {
		// Only five fields are printed, and null strings show as 'null'.
		final String q = "\'";
		return "{ " +
			"path=" + q + path + q + "," +
			"status=" + q + status + q + "," +
			"mode=" + q + mode + q + "," +
			"artist=" + q + artist + q + "," +
			"title=" + q + title + q +
		 "}";
	}
	
	public boolean isLocal() {
		return MODE_LOCAL == mode;
	}

	/**
	 * Dereferences s, so it must not be null. It leaves status, mode, position and duration
	 * unchanged, so a caller that switches tracks sets those separately.
	 */
	public void setSong(Song s) {
		song_id = s.song_id;
		path = s.path;
		title = s.title;
		artist = s.artist;
		album = s.album;
		album_id = s.album_id;
		artist_id = s.artist_id;
		temp_youtubeurl = s.temp_youtubeurl;
		useDB = s.useDB;
		song_type = s.song_type;
		track_num = s.track_num;
		album_art_url = s.album_art_url;
		radio_station_name = s.radio_station_name;
		slotradio_offset = s.slotradio_offset;
		extern_song_id = s.extern_song_id;
		song_state_requested = s.song_state_requested;
		lyricsDisabled = s.lyricsDisabled;
		stream_url = s.stream_url;
		lyricsGroupId = s.lyrics_groupId;
		station_id = s.station_id;
		show_id = s.show_id;
		startedFrom = s.startedFrom;
	}
	
	/**
	 * Android uses this to rebuild instances from a Parcel; it delegates to the Parcel
	 * constructor, which reads in writeToParcel order.
	 */
	public static final Parcelable.Creator<MPDStatus> CREATOR
	= new Parcelable.Creator<MPDStatus>() {
		@Override
		public MPDStatus createFromParcel(Parcel in) {
			return new MPDStatus(in);
		}

		@Override
		public MPDStatus[] newArray(int size) {
			return new MPDStatus[size];
		}
	};
	
}
