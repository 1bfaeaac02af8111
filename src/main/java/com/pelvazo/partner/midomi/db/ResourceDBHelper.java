package com.pelvazo.partner.midomi.db;

import android.util.Log;

import com.pelvazo.common.db.DatabaseManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * a Database helper that just loads files from the classpath resources
 */
public class ResourceDBHelper implements DatabaseManager.Helper {

	@Override
	public void e(String msg) {
		Log.e("Midomi", msg);
	}

	@Override
	public void e(String msg, Exception e) {
		Log.e("Midomi", msg, e);
	}

	@Override
	public void i(String msg) {
		Log.i("Midomi", msg);
	}

	/**
	 * Get a file input stream given a file's base name
	 * 
	 * @param fNameBase
	 * @return the resource stream, or null if there is no such resource
	 */
	@Override
	public InputStream getFileStream(String fNameBase) throws IOException {
		// The leading slash makes the lookup absolute from the classpath root, not from this
		// class's package. For example, "x.db" resolves to /resources/x.db.
		String path = "/resources/" + fNameBase;
		InputStream is = this.getClass().getResourceAsStream(path);
		return is;
	}

	@Override
	public boolean hasFile(String fNameBase) {
		String path = "/resources/" + fNameBase;
		// The stream is opened only to test whether the resource exists.
		InputStream is = this.getClass().getResourceAsStream(path);
		if (is == null)
			return false;
		else
			// let's not forget to close our stream!!
			try {
				// The stream is closed so the check leaves nothing open. A close failure is
				// ignored because the answer is already known.
				is.close();
			} catch (IOException e) {
			}
		return true;
	}

}
