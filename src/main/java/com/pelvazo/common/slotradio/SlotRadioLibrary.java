package com.pelvazo.common.slotradio;

import android.content.Context;

import java.io.File;

public class SlotRadioLibrary
{
	/**
	 * Get the folder where album art should reside in the library
	 */
	public static File getAlbumArtFolder(Context context)
	{
		File albumArtFolder;
		// the standalone slot radio app uses its own fixed art directory
		if (context.getPackageName().contains("standalone"))
			albumArtFolder = new File("/data/data/com.pelvazo.slotradio/files/art/");
		else
			albumArtFolder = new File(context.getFilesDir(), "/art/");
		// The folder is created on first use and returned whether or not mkdirs succeeds.
		if (!albumArtFolder.exists())
			albumArtFolder.mkdirs();
		return albumArtFolder;
	}
	
	/**
	 * Attempt to get all of the channels the library contains.
	 * Will throw an exception if library is not populated and cannot be
	 * read.
	 * 
	 * @throws LibraryInvalidException
	 */
	public SlotRadioChannel[] getAllChannels(Context context) throws LibraryInvalidException
	{
		SlotRadioChannel[] slotRadioChannels = SlotLibraryDataUtil.getAllChannels(context);
		// Both a missing cursor and an empty channels table count as an invalid library.
		if (slotRadioChannels == null || slotRadioChannels.length <= 0 )
			throw new LibraryInvalidException();
		
		return slotRadioChannels;
	}
	
	/**
	 * Attempt to get a slotradio channel at a given channelIndex.
	 * Will throw an exception if library is not populated and cannot be read.
	 */
	public SlotRadioChannel getChannel(Context context, int channelIndex) throws LibraryInvalidException
	{
		SlotRadioChannel channel = SlotLibraryDataUtil.getChannel(context, channelIndex);
		// null means no channel row has this index.
		if (channel == null)
			throw new LibraryInvalidException();
		
		return channel;
	}
	
	/**
	 * Attempt to get the number of library channels the library contains.
	 * Will throw an exception if library is not populated and cannot be
	 * read.
	 * 
	 * @throws LibraryInvalidException
	 */
	public int getNumChannels(Context context) throws LibraryInvalidException
	{
		int numStations = SlotLibraryDataUtil.getNumberChannels(context);
		// A count of 0 means the channels table is empty, which is treated as an unpopulated
		// library.
		if (numStations <= 0)
			throw new LibraryInvalidException();
		
		return numStations;	
	}
}
