/*
 * Provides helpers that copy an input stream until end of stream, either into an output stream or
 * into a new byte array, one byte per read and write call.
 */
package com.pelvazo.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtils {

	public static void InputStreamToOutputStream(InputStream in, OutputStream out) throws IOException {
		int c;
		while ((c = in.read()) != -1) {
            out.write(c);
        }
	}

	public static byte[] inputStreamToByteArray(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int c;
		// Ends when read returns -1; an empty stream gives a zero-length array, and neither stream
		// is closed here.
		while ((c = in.read()) != -1) {
            out.write(c);
        }
		return out.toByteArray();
	}

}
