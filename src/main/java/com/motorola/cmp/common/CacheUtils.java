/*
 * Creates folders under a cmp directory on external storage when they are needed. The root path is
 * fixed when the class loads.
 */
package com.motorola.cmp.common;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class CacheUtils
{
	public static final String CACHE_ROOT =
			Environment.getExternalStorageDirectory().getAbsolutePath() + "/cmp/";
	public static File getCacheFolder(String folder) throws IOException
	{
		// A null folder gives the root itself; for example "img" gives CACHE_ROOT + "img".
		if (folder != null)
		{
			return getAbsFolder(CACHE_ROOT + folder);
		}
		else
		{
			return getAbsFolder(CACHE_ROOT);
		}
	}
	
	private static File getAbsFolder(String folder) throws IOException 
	{
		File f = new File(folder);
		if (!f.exists())
		{
			// mkdirs also creates missing parent folders; a false result becomes an IOException.
			if (!f.mkdirs())
			{
				throw new IOException("mkdirs() failed on " + folder);
			}
		}
		
		return f;
	}
}
