/*
 * Small file helpers for creating a directory path, checking readability and reading a whole file
 * into memory. They report failure as an exception, as false and as null respectively.
 */
package com.motorola.cmp.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileUtil {

	public static final String OLYMPUS_EXTERNAL_MOUNT_POINT = "/mnt/sdcard-ext";

	public static void createPath(String path) throws IOException {
		File file = new File(path);
		// An existing path passes even if it is a plain file rather than a directory.
		if (!file.exists()) {
			if (!file.mkdirs()) {
				throw new IOException("Unable to create directory " + path);
			}
		}
	}

	public static boolean fileExistsAndCanRead(String path) {
		// Any exception, such as the one from a null path, is reported as false.
		try {
			File file = new File(path);
			if (file.exists() && file.canRead()) {
				return true;
			}
		} catch (final Exception e) {
		}
		return false;
	}
	
	public static byte[] slurp(File f) {
		FileInputStream fis = null;		
		try {		
			if (!f.exists()) {
				return null;
			}
			
			final int read_size = (int) f.length();
			final byte[] slurp = new byte[read_size];
			
			fis = new FileInputStream(f);
			int bytes_read = 0;
			// read may return fewer bytes than requested, so the loop keeps filling from the
			// offset reached so far.
			while (bytes_read < slurp.length) {
				final int ret = fis.read(slurp, bytes_read, read_size-bytes_read);
				if (ret < 0) {
					break; // end of stream
				}
				bytes_read += ret;
			}
			
			// A file that shrank while being read leaves bytes missing; this exception is caught
			// below and turned into null.
			if (bytes_read<read_size){
				throw new IOException("Could not completely read file "+f.getName());
			}
			
			return slurp;
		} catch (Exception ex) {
			Log.e("PelvaZo","Could not slurp",ex);
			return null;
		} finally {
			if (fis != null) { 
				try { fis.close(); } catch (IOException iox) { }
			}
		}
	}
}
