/*
 * Defines the items a media search produces: an abstract AbsItem base, AbsDbItem for entries with
 * a numeric id and title, and Song, Album, Artist and RadioStation as concrete kinds. Each item
 * can travel as a Parcel or through Java serialization. Parceling is layered: each writeToParcel
 * first calls its parent, and each Parcel constructor first calls super(in). As a result, fields
 * are written and read in the same order from the base down, with id and title before any subclass
 * field.
 */
package com.pelvazo.common.media.search;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class MediaSearchItems {

	public MediaSearchItems() {
	}

	
	/**
	 * Writes and reads nothing itself, so the parcel layout is defined only by subclasses; getId
	 * is the one value every item must supply.
	 */
	public static abstract class AbsItem implements Parcelable, Serializable {
		private static final long serialVersionUID = -123449130023250067L;

		public AbsItem() {
			
		}
		
		public AbsItem(Parcel in) {
		}

		@Override
		public int describeContents() {
			// Zero declares that the parcel carries no special objects such as file descriptors.
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flag) {
		}
		
		public abstract int getId();
	}

	public static abstract class AbsDbItem extends AbsItem implements Serializable {
		private static final long serialVersionUID = 631480808477467737L;
		
		private int mId = 0;
		private String mTitle = null;
		
		public AbsDbItem(int id, String title) {
			mId = id;
			mTitle = title;
		}
		
		/**
		 * Reads the id and then the title, the same order writeToParcel writes them; changing one
		 * side without the other shifts every later field.
		 */
		public AbsDbItem(Parcel in) {
			super(in);
			mId = in.readInt();
			mTitle = in.readString();
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flag) {
			super.writeToParcel(dest, flag);
			dest.writeInt(mId);
			dest.writeString(mTitle);
		}
		
		/**
		 * Final, so every Song, Album and Artist reports the id given at construction or read from
		 * the parcel.
		 */
		@Override
		public final int getId() {
			return mId;
		}
		
		public final String getTitle() {
			return mTitle;
		}
	}
	
	public static class Song extends AbsDbItem implements Serializable {
		private static final long serialVersionUID = -1661310429104762921L;
		
		private String mArtist = null;
		private String mAlbum = null;
		private int mDuration = 0;
		
		public Song(int id, String title, String artist, String album, int duration) {
			super(id, title);
			mArtist = artist;
			mAlbum = album;
			mDuration = duration;
		}
		
		/**
		 * Reads artist, album and duration after the inherited id and title, matching
		 * writeToParcel below; e.g. Song(7, "T", "A", "B", 200000) is written as int 7, "T", "A",
		 * "B", int 200000.
		 */
		public Song(Parcel in) {
			super(in);
			mArtist = in.readString();
			mAlbum = in.readString();
			mDuration = in.readInt();
		}
		
		public final String getArtist() {
			return mArtist;
		}
		
		public final String getAlbum() {
			return mAlbum;
		}
		
		public final int getDuration() {
			return mDuration;
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flag) {
			super.writeToParcel(dest, flag);
			dest.writeString(mArtist);
			dest.writeString(mAlbum);
			dest.writeInt(mDuration);
		}
		
		/**
		 * Lets the platform rebuild a Song from a parcel by calling the Parcel constructor, and
		 * also allocates typed arrays.
		 */
		public static final Parcelable.Creator<Song> CREATOR = new Parcelable.Creator<Song>() {
			public Song createFromParcel(Parcel in) {
				return new Song(in);
			}

			public Song[] newArray(int size) {
				return new Song[size];
			}
		};

	}
	
	public static class Album extends AbsDbItem implements Serializable {
		private static final long serialVersionUID = 5799574461783978716L;
		
		private String mArtist = null;
		private int mNumberOfSongs = 0;
		
		public Album(int id, String title, String artist, int numberOfSongs) {
			super(id, title);
			mArtist = artist;
			mNumberOfSongs = numberOfSongs;
		}
		
		/**
		 * Reads the artist and then the song count after the inherited id and title, matching
		 * writeToParcel.
		 */
		public Album(Parcel in) {
			super(in);
			mArtist = in.readString();
			mNumberOfSongs = in.readInt();
		}
		
		public final String getArtist() {
			return mArtist;
		}
		
		public final int getNumberOfSongs() {
			return mNumberOfSongs;
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flag) {
			super.writeToParcel(dest, flag);
			dest.writeString(mArtist);
			dest.writeInt(mNumberOfSongs);
		}
		
		/**
		 * Rebuilds an Album through its Parcel constructor.
		 */
		public static final Parcelable.Creator<Album> CREATOR = new Parcelable.Creator<Album>() {
			public Album createFromParcel(Parcel in) {
				return new Album(in);
			}

			public Album[] newArray(int size) {
				return new Album[size];
			}
		};
		
	}

	public static class Artist extends AbsDbItem implements Serializable {
		private static final long serialVersionUID = -2472225315752796723L;
		
		private int mNumberOfAlbums = 0;
		private int mNumberOfSongs = 0;
		
		public Artist(int id, String title, int numberOfAlbums, int numberOfSongs) {
			super(id, title);
			mNumberOfAlbums = numberOfAlbums;
			mNumberOfSongs = numberOfSongs;
		}
		
		/**
		 * Both counts are ints read in the order writeToParcel writes them, after id and title.
		 */
		public Artist(Parcel in) {
			super(in);
			mNumberOfAlbums = in.readInt();
			mNumberOfSongs = in.readInt();
		}
		
		public final int getNumberOfAlbums() {
			return mNumberOfAlbums;
		}
		
		public final int getNumberOfSongs() {
			return mNumberOfSongs;
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flag) {
			super.writeToParcel(dest, flag);
			dest.writeInt(mNumberOfAlbums);
			dest.writeInt(mNumberOfSongs);
		}
		
		/**
		 * Rebuilds an Artist through its Parcel constructor.
		 */
		public static final Parcelable.Creator<Artist> CREATOR = new Parcelable.Creator<Artist>() {
			public Artist createFromParcel(Parcel in) {
				return new Artist(in);
			}

			public Artist[] newArray(int size) {
				return new Artist[size];
			}
		};
	}
	
	/**
	 * Extends AbsItem directly, so it has no title and its parcel holds only the URL.
	 */
	public static class RadioStation extends AbsItem implements Serializable {
		private static final long serialVersionUID = 1515513259477504576L;
		
		private String mUrl = null;
		
		public RadioStation(String url) {
			mUrl = url;
		}
		
		/**
		 * The URL is the only field read, matching the single string written in writeToParcel.
		 */
		public RadioStation(Parcel in) {
			super(in);
			mUrl = in.readString();
		}
		
		public final String getUrl() {
			return mUrl;
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flag) {
			super.writeToParcel(dest, flag);
			dest.writeString(mUrl);
		}
		
		public static final Parcelable.Creator<RadioStation> CREATOR = new Parcelable.Creator<RadioStation>() {
			public RadioStation createFromParcel(Parcel in) {
				return new RadioStation(in);
			}

			public RadioStation[] newArray(int size) {
				return new RadioStation[size];
			}
		};

		/**
		 * Always 0, so every station reports the same id and the URL is its only distinguishing
		 * field.
		 */
		@Override
		public int getId() {
			return 0;
		}
	}
}
