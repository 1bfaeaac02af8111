/*
 * Represents one playable item, whether a local media-store track, a YouTube video, or a radio or
 * remote stream, along with its playback and lyrics state. Instances come from the media store by
 * id or cursor, from legacy playlist tables, from a Video, or from a Parcel. clone, writeToParcel
 * and the Parcel constructor each handle the full field set and must stay in step. song_type holds
 * a TYPE_ bit, and the static predicates test it with masks to decide local, audio, streaming or
 * radio handling.
 */
package com.pelvazo.common.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.pelvazo.common.AndroidUtils;
import com.pelvazo.common.Log;
import com.pelvazo.common.StringUtils;
import com.pelvazo.common.media.MediaCursorFetcher;

import java.io.Serializable;

public class Song implements Cloneable, Parcelable, Serializable{

	private static final long serialVersionUID = -8840722223586290626L;

	/**
	 * These values are stored in startedFrom to record what a playback began from; the default is
	 * STARTED_SONGS.
	 */
	public static final int STARTED_SONGS = 1;
	public static final int STARTED_ALBUM = 2;
	public static final int STARTED_ARTIST = 3;
	public static final int STARTED_PLAYLIST = 4;

	/**
	 * Each type is a distinct bit, so one mask can test several kinds at once. For example,
	 * TYPE_SHOUTCAST is 16, and 16 & (2|4|16|64) is nonzero, which makes it streaming.
	 */
	public static final int TYPE_MUSIC_LOCAL = 1;
	public static final int TYPE_MUSIC_REMOTE = 1<<1;
	public static final int TYPE_VIDEO_YOUTUBE = 1<<2;
	public static final int TYPE_ONE_TIME_URL = 1<<3;
	public static final int TYPE_SHOUTCAST = 1<<4;
	public static final int TYPE_SLOTRADIO = 1<<5;
	public static final int TYPE_RADIOTIME = 1<<6;

	public boolean useDB = true;
	public int current_db_lyric_version = -1;
	public int song_id;
	public int artist_id;
	public int album_id;
	public String path;
	public String title;
	public String artist;
	public String album;
	public int duration;
	public String album_art_url;
	public int track_num;
	public int song_type;
	public String temp_youtubeurl;
	public String youtubeVideoId;
	public String radio_station_name;
	public long slotradio_offset;
	public String extern_song_id = "";
	public String stream_url;
	public String station_id;
	public String show_id;
	public boolean song_state_requested = false;
	public int start_offset = 0;
	public boolean lyricsDisabled = false;
	public int lyrics_groupId = -1;

	public int startedFrom = STARTED_SONGS;
	/**
	 * As a non-static inner class, each instance is tied to the Song that created it. Its message
	 * puts a fixed phrase before the given text.
	 */
	public class SongNotFoundException extends Exception{

		private static final long serialVersionUID = 56542123147L;

		final private String mPath;

		public SongNotFoundException(String path){
			mPath = path;
		}

		@Override
		public String getMessage() {
			return "Song not found at " +mPath;
		}
	}

	public Song(){
		useDB = true;
	}

	/**
	 * Builds a non-database YouTube entry from the video's title, artist, id and length in
	 * seconds. A null video is rejected.
	 */
	public Song(Video a_video){

		if(a_video == null)
			throw new IllegalArgumentException("Video cannot be null");

		title = a_video.song_title;
		artist = a_video.artist;
		youtubeVideoId = a_video.video_id;
		song_type = TYPE_VIDEO_YOUTUBE;
		useDB = false;
		duration = a_video.seconds;
	}

	/**
	 * Reads the first row of the media-store lookup and closes the cursor it received. It throws
	 * SongNotFoundException when no row exists.
	 */
	public Song(Context context, int song_id) throws SongNotFoundException{

		Cursor cursor = MediaCursorFetcher.getSongById(context, song_id);

		try{
			if(cursor != null && cursor.moveToFirst()) {
					init(cursor);
			}else {
				throw new SongNotFoundException("SongID: "+ song_id);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Reads the cursor's current row without moving it, so the caller must position the cursor
	 * first.
	 */
	public Song(Context context, Cursor cursor) throws SongNotFoundException{
		init(cursor);
	}


	/**
	 * A null cursor, a missing column or any read error all surface as a SongNotFoundException
	 * with an empty path.
	 */
	private void init(Cursor cursor) throws SongNotFoundException {
		try{
			if(cursor != null){

				song_id = cursor.getInt(cursor.getColumnIndexOrThrow(BaseColumns._ID));
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
				title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
				artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
				album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
				album_id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
				artist_id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID));
				track_num = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK));
				song_type = TYPE_MUSIC_LOCAL;
				duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));

				useDB = true;
			}
			else{
				useDB = false;
				throw new SongNotFoundException("");
			}
		} catch (Exception e) {
			throw new SongNotFoundException("");
		}
	}

	/**
	 * Builds a new Song and copies each field by value. Strings are immutable, so sharing them
	 * does not couple the two copies. A new field is carried over only if it is also added here.
	 */
	public Object clone(){

		Song song = new Song();

		song.album = album;
		song.album_id = album_id;
		song.artist_id = artist_id;
		song.artist = artist;
		song.current_db_lyric_version = current_db_lyric_version;
		song.path = path;
		song.song_id = song_id;
		song.song_type = song_type;
		song.temp_youtubeurl = temp_youtubeurl;
		song.title = title;
		song.track_num = track_num;
		song.useDB = useDB;
		song.youtubeVideoId = youtubeVideoId;
		song.album_art_url = album_art_url;
		song.radio_station_name = radio_station_name;
		song.duration = duration;
		song.extern_song_id = extern_song_id;
		song.song_state_requested = song_state_requested;
		song.start_offset = start_offset;
		song.lyricsDisabled = lyricsDisabled;
		song.stream_url = stream_url;
		song.lyrics_groupId = lyrics_groupId;
		song.station_id = station_id;
		song.show_id = show_id;
		song.startedFrom = startedFrom;
		song.slotradio_offset = slotradio_offset;

		return song;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * The Parcel constructor reads these in exactly this order. Booleans travel as the ints 1 or
	 * 0, except useDB, which goes as a one-element boolean array.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(path);
		dest.writeString(title);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(youtubeVideoId);
		dest.writeString(temp_youtubeurl);
		dest.writeString(album_art_url);
		dest.writeString(radio_station_name);
		dest.writeInt(duration);
		dest.writeInt(song_id);
		dest.writeInt(artist_id);
		dest.writeInt(album_id);
		dest.writeInt(song_type);
		dest.writeInt(current_db_lyric_version);
		dest.writeInt(track_num);
		dest.writeString(stream_url);
		dest.writeString(station_id);
		dest.writeString(show_id);
		dest.writeBooleanArray(new boolean[]{useDB});
		dest.writeString(extern_song_id);
		dest.writeInt(song_state_requested ? 1 : 0);
		dest.writeInt(start_offset);
		dest.writeInt(lyricsDisabled ? 1 : 0);
		dest.writeInt(lyrics_groupId);
		dest.writeInt(startedFrom);
		dest.writeLong(slotradio_offset);
	}

	public Song(Parcel in){
		path = in.readString();
		title = in.readString();
		artist = in.readString();
		album = in.readString();
		youtubeVideoId = in.readString();
		temp_youtubeurl = in.readString();
		album_art_url = in.readString();
		radio_station_name = in.readString();
		duration = in.readInt();
		song_id = in.readInt();
		artist_id = in.readInt();
		album_id = in.readInt();
		song_type = in.readInt();
		current_db_lyric_version = in.readInt();
		track_num = in.readInt();
		stream_url = in.readString();
		station_id = in.readString();
		show_id = in.readString();
		// The array gets one slot before reading, to match the single value written for useDB.
		boolean[] selection = new boolean[1];
		in.readBooleanArray(selection);
		useDB = selection[0];
		extern_song_id = in.readString();
		// Any value other than 1 reads back as false.
		song_state_requested = (in.readInt() == 1) ? true : false;
		start_offset = in.readInt();
		lyricsDisabled = (in.readInt() == 1) ? true : false;
		lyrics_groupId = in.readInt();
		startedFrom = in.readInt();
		slotradio_offset = in.readLong();
	}

	public static final Parcelable.Creator<Song> CREATOR = new Parcelable.Creator<Song>(){
		public Song createFromParcel(Parcel in){
			return new Song(in);
		}

		public Song[] newArray(int size){
			return new Song[size];
		}

	};


	/**
	 * Builds a local song from a legacy playlist row, using that table's column names. It returns
	 * null for a null cursor or a missing column, and duration is left at 0.
	 */
	public static Song initLegacyPlaylistSong(Cursor cursor){

		try{
			if(cursor != null){
				Song s = new Song();

				s.song_id = cursor.getInt(cursor.getColumnIndexOrThrow("playlist_song_id"));
				s.path = cursor.getString(cursor.getColumnIndexOrThrow("song_path"));
				s.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
				s.artist = cursor.getString(cursor.getColumnIndexOrThrow("artist_name"));
				s.album = cursor.getString(cursor.getColumnIndexOrThrow("album_name"));
				s.song_type = TYPE_MUSIC_LOCAL;
				Log.e("PelvaZo", "ADD SONG DURATION !!!");
				return s;
			}
		} catch (Exception e) {
			Log.e("PelvaZo", "Error loading song", e);
		}

		return null;
	}

	/**
	 * Works like the playlist variant, but reads the legacy song table's columns and takes the
	 * song type from the caller.
	 */
	public static Song initLegacySong(Cursor cursor, int song_type){

		try{
			if(cursor != null){
				Song s = new Song();

				s.song_id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
				s.path = cursor.getString(cursor.getColumnIndexOrThrow("file_path"));
				s.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
				s.artist = cursor.getString(cursor.getColumnIndexOrThrow("artist_name"));
				s.album = cursor.getString(cursor.getColumnIndexOrThrow("album_name"));
				s.song_type = song_type;
				Log.e("PelvaZo", "ADD SONG DURATION !!!");
				return s;
			}
		} catch (Exception e) {
			Log.e("PelvaZo", "Error loading song", e);
		}

		return null;
	}

	/**
	 * Two songs match on artist, album, title and path alone; ids, type and stream fields are
	 * ignored.
	 */
	@Override
	public boolean equals(Object object) {
		if (!(object instanceof Song) || object == null) {
			return false;
		}
		Song s = (Song) object;
		return strEqual(s.artist, artist) && strEqual(s.album, album) &&
                strEqual(s.title, title) && strEqual(s.path, path);
	}

	// Two empty strings count as equal; an empty and a non-empty one do not
	private boolean strEqual(String a, String b) {
		// A value counts as missing when StringUtils.hasChars is false for it. availability counts
		// the missing sides: 0 compares the two texts, 2 is a match, and 1 is never a match.
		boolean isAvailableA = StringUtils.hasChars(a);
		boolean isAvailableB = StringUtils.hasChars(b);

		int availability = 0;
		availability += (isAvailableA ? 0 : 1);
		availability += (isAvailableB ? 0 : 1);

		switch (availability) {
		case 0:
			return AndroidUtils.isEqual(a, b);
		case 2:
			return true;
		}

		return false;
	}

	@Override
	public String toString() {
		return new StringBuilder()
				.append("Path:")
				.append(path)
				.append(", ")
				.append(artist)
				.append(", ")
				.append(title)
				.toString();
	}

	/**
	 * Local files, one-time URLs and slot radio are not streaming. Remote music, YouTube,
	 * SHOUTcast and RadioTime are.
	 */
	public boolean isStreaming() {
		return isStreaming(song_type);
	}

	/**
	 * True for every streaming type other than SHOUTcast, so YouTube and RadioTime also count as
	 * remote files.
	 */
	public boolean isRemoteFile() {
		return isStreaming() && !isShoutCast();
	}

	public boolean isShoutCast(){
		return isShoutCast(song_type);
	}

	public boolean isRadioTime(){
		return isRadioTime(song_type);
	}

	/**
	 * Unlike the other predicates, this one tests equality, so a value with any further bit set is
	 * not a video.
	 */
	public static boolean isVideo(int song_type) {
		return (song_type == TYPE_VIDEO_YOUTUBE);
	}

	public static boolean isLocal(int song_type) {
		return (song_type & TYPE_MUSIC_LOCAL) > 0;
	}

	/**
	 * Video and RadioTime types are not audio here; only the local, remote music and SHOUTcast
	 * bits count.
	 */
	public static boolean isAudio(int song_type) {
		return (song_type & (TYPE_MUSIC_LOCAL | TYPE_MUSIC_REMOTE | TYPE_SHOUTCAST)) > 0;
	}

	public static boolean isStreaming(int song_type) {
		return (song_type & (TYPE_MUSIC_REMOTE | TYPE_VIDEO_YOUTUBE | TYPE_SHOUTCAST | TYPE_RADIOTIME)) > 0;
	}

	public static boolean isShoutCast(int type){
		return ((type & TYPE_SHOUTCAST) > 0);
	}

	public static boolean isRadioTime(int type){
		return ((type & TYPE_RADIOTIME) > 0);
	}

	public static boolean isOneTimePlay(int type) {
		return (type & TYPE_ONE_TIME_URL) > 0;
	}
}
