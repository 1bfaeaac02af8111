/*
 * Holds one advertisement and the network actions tied to it. AdParser creates instances and fills
 * the public fields while parsing. The class implements Parcelable, so writeToParcel and the
 * Parcel constructor must read and write the same fields in the same order. registerClick and
 * loadPixel make their requests on new threads and only log failures, while loadBitmap blocks the
 * calling thread.
 */
package com.motorola.cmp.advertising;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import com.motorola.cmp.common.StringUtilsExtended;
import com.motorola.cmp.common.User;
import com.pelvazo.common.Log;
import com.pelvazo.common.model.Song;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class Advertisement implements Parcelable
{
	private static final String CLICK_URL = "http://lyrics.example/services/adClicked.php?";
	
	public final String provider;
	public String url;
	public String img_url;
	public String text;
	public String[] pixel_urls;
	
	/**
	 * Not set anywhere in this class; it is only carried through the parcel.
	 */
	public boolean shown;
	/**
	 * Stays null until loadBitmap decodes img_url successfully.
	 */
	public Bitmap img_bitmap;
	
	public Advertisement(String the_provider)
	{
		shown = false;
		img_bitmap = null;
		provider = the_provider;
	}
	
	public int describeContents()
	{
		return 0;
	}
	
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(provider);
		dest.writeString(url);
		dest.writeString(img_url);
		dest.writeString(text);
		dest.writeStringArray(pixel_urls);
		// The flag is written as a one-element boolean array, and the Parcel constructor reads it
		// back the same way.
		dest.writeBooleanArray(new boolean[] {shown});
		dest.writeParcelable(img_bitmap, 0);
	}
	
	public Advertisement(Parcel in)
	{
		provider = in.readString();
		url = in.readString();
		img_url = in.readString();
		text = in.readString();
		pixel_urls = in.createStringArray();
		// The array must have length 1 to match the one written by writeToParcel.
		boolean[] shown_temp = new boolean[1];
		in.readBooleanArray(shown_temp);
		shown = shown_temp[0];
		img_bitmap = in.readParcelable(getClass().getClassLoader());
	}

	/**
	 * Parcel uses this creator to rebuild instances and arrays of this type.
	 */
	public static final Parcelable.Creator<Advertisement> CREATOR = new Parcelable.Creator<Advertisement>() {
		public Advertisement createFromParcel(Parcel in) {
			return new Advertisement(in);
		}

		public Advertisement[] newArray(int size) {
			return new Advertisement[size];
		}
	};

	/**
	 * Registers a click to the advertising provider for this ad.
	 * 
	 * @param ctx - used only to extract userID
	 */
	public void registerClick(final Song song, final boolean lyrics_displayed, final Context ctx)
	{
		// The request runs on its own thread, so the method returns at once and the caller never
		// sees a failure.
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				try {
					String api = CLICK_URL;
					if (song != null)
					{
						api = StringUtilsExtended.appendQueryString(api, "artist", song.artist);
						api = StringUtilsExtended.appendQueryString(api, "title", song.title);
						api = StringUtilsExtended.appendQueryString(api, "album", song.album);
					}
					
					User u = User.getInstance(ctx);
					// A verified user is identified by email, any other user by the temporary id.
					String userId = u.isVerified ? u.email : u.temporaryId;
					api = StringUtilsExtended.appendQueryString(api, "userId", userId);
					
					api = StringUtilsExtended.appendQueryString(api, "lyrics", lyrics_displayed ? "true" : "false");
					api = StringUtilsExtended.appendQueryString(api, "ad", provider);
					
					URL url = new URL(api);
					URLConnection conn = url.openConnection();
					StringUtilsExtended.slurp(conn.getInputStream());
					
					Log.d("LyricsPlayer", "Registered click: " + api);
				} catch (Exception e) {
					Log.e("LyricsPlayer", "Couldn't send click", e);
				}
			}
		};
		t.start();
	}
	
	public void loadBitmap()
	{
		// Does nothing when there is no image URL or a bitmap is already loaded; after a failure
		// img_bitmap stays null, so a later call tries again.
		if (img_url != null && img_url.length() > 0 && img_bitmap == null)
		{
			try {
				URL dlUrl = new URL(img_url);
				URLConnection conn = dlUrl.openConnection();
				conn.setReadTimeout(15000);
				conn.setConnectTimeout(10000);
				conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; U; Android 1.0; en-us; dream) AppleWebKit/525.10+ (KHTML, like Gecko) Version/3.0.4 Mobile Safari/523.12.2");
				
				InputStream is = conn.getInputStream();
				try {
					// BitmapFactory.decodeStream returns null for data it cannot decode, which
					// leaves img_bitmap null.
					img_bitmap = BitmapFactory.decodeStream(is);
				} finally {
					is.close();
				}
			} catch (Exception e) {
				Log.e("LyricsPlayer", "Could not fetch image: " + img_url, e);
			}
		}
	}
	
	public void loadPixel()
	{
		// Copies the array reference into a final local so the thread iterates a fixed array even
		// if pixel_urls is reassigned later.
		final String[] px_urls = pixel_urls;
		if (px_urls != null && px_urls.length > 0)
		{
			Thread t = new Thread() {
				@Override
				public void run()
				{
					super.run();
					
					for (String px_url: px_urls)
					{
						// Each pixel is requested on its own, so one failed URL does not stop the
						// others.
						try {
							URL url = new URL(px_url);
							URLConnection conn = url.openConnection();
							conn.setReadTimeout(15000);
							conn.setConnectTimeout(10000);
							StringUtilsExtended.slurp(conn.getInputStream());
							Log.d("LyricsPlayer", "Loaded pixel: " + px_url);
						} catch (Exception e) {
							Log.e("LyricsPlayer", "Could not slurp pixel: " + px_url, e);
						}
					}
				}
			};
			
			t.start();
		}
	}
}
