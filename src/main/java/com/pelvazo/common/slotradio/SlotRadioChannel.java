package com.pelvazo.common.slotradio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelvazo.common.AlbumArt;
import com.pelvazo.common.AndroidUtils;
import com.pelvazo.common.model.Song;

import java.io.File;

/**
 * Represents the songs for a given channel.  Broken into a current song and
 * a next song convenience
 */
public class SlotRadioChannel
{
	/** The first song in playlist will be 0 */
	public static final int SONG_CURRENT = 0;
	/** 1 will be the second song in the playlist */
	public static final int SONG_NEXT = 1;
	
	/** Index of this channel */
	public final int channel_index;
	/** Channel name of this station */
	public final String channel_name;
	
	public SlotRadioChannel(int channelIndex, String channelName)
	{
		channel_index = channelIndex;
		channel_name = channelName;
	}

	public Bitmap getAlbumArt(Context context, int which, int reqWidth, int reqHeight) throws LibraryInvalidException
	{
		return getAlbumArt(context, this.channel_index, which, reqWidth, reqHeight);
	}

	public Song getSong(Context context, int which) throws LibraryInvalidException
	{
		// Positions other than SONG_CURRENT and SONG_NEXT are a caller error, so they throw
		// unchecked. A missing row throws LibraryInvalidException instead.
		if (which > SONG_NEXT || which < SONG_CURRENT)
			throw new IllegalArgumentException("which must be 0 or 1");
		
		Song s = SlotLibraryDataUtil.getSong(context, channel_index, which);
		if (s == null)
			throw new LibraryInvalidException();
		
		return s;
	}
	
	/**
	 * A utility function for getting album art for a particular slotradio song
	 * 
	 * @param channelIndex  The slot radio channel index (station number)
	 * @param which  The song in the playlist (0-base index)
	 * @param reqWidth if this and reqHeight are > 0, virtually shrink the bitmap to make this the required width
	 * @param reqHeight if this and reqWidth are > 0, virtually shrink the bitmap to make this the required height
	 * @throws LibraryInvalidException if the song or its art file is missing
	 */
	public static Bitmap getAlbumArt(Context context, int channelIndex, int which, int reqWidth, int reqHeight)
		throws LibraryInvalidException
	{
		if (which > SONG_NEXT || which < SONG_CURRENT)
			throw new IllegalArgumentException("which must be 0 or 1");
		
		Song s = SlotLibraryDataUtil.getSong(context, channelIndex, which);
		if (s == null)
			throw new LibraryInvalidException();
		
		// The art file name comes from the song itself, and the file must already be in the art
		// folder.
		File artFile = new File(SlotRadioLibrary.getAlbumArtFolder(context),
				AlbumArt.getFileName(s, null));
		if (!artFile.exists())
			throw new LibraryInvalidException();
		
		String filePathStr = artFile.getAbsolutePath();
		BitmapFactory.Options options = AndroidUtils.getBitmapOptionsDecode();
		if (reqWidth > 0 && reqHeight > 0)
		{
			// The first decode reads only the image dimensions so a sample size can be chosen. The
			// flag is then cleared so the second decode loads pixels. If either requested size is
			// 0 or less, the image is decoded at full size.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePathStr, options);
			AndroidUtils.calcBitmapSampleSize(options, reqWidth, reqHeight);
			options.inJustDecodeBounds = false;
		}

		// BitmapFactory returns null if the file cannot be decoded.
		return BitmapFactory.decodeFile(filePathStr, options);
	}
	
	@Override
	public String toString()
	{
		// Example: index 3 with name "Rock" gives "(3) Rock".
		StringBuilder sb = new StringBuilder();
		sb.append("(");
		sb.append(channel_index);
		sb.append(") ");
		sb.append(channel_name);
		return sb.toString();
	}
}
