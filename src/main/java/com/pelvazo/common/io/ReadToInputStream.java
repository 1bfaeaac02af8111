package com.pelvazo.common.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * ReadToInputStream
 * 
 * This is an InputStream extension that can skip over parts of the underlying data
 * looking for data signifying the beginning of interesting data. This is useful if 
 * you are looking for information in an XML document and don't care about any of the data 
 * before it.
 * 
 */
public class ReadToInputStream extends InputStream {
	
	protected InputStream mStream;

	public ReadToInputStream(InputStream src) {
		mStream = src;
	}
	
	@Override
	public int read() throws IOException {
		return mStream.read();
	}
	
	/**
	 * Reads and discards bytes until str is found, leaving the stream positioned after the match.
	 * If there is no match, the stream is read to its end and false is returned.
	 */
	public boolean readToString(String str) throws IOException {
		// A null or empty search string is rejected before anything is read.
		if (str == null || str.length() <= 0) {
			throw new IllegalArgumentException("Must supply string to find.");
		}
		
		int max = str.length() - 1;
		
		try {
			int len = 0;
			int c;

			
			// Each byte is cast to a char and compared directly with str, with no charset
			// decoding.
			while ( (c = read()) != -1) {
				
				// len marks the current index in the keyword that we are searching for.
				// c is the current character we are comparing.
				
				// if the current character is expected, increment the len counter
				if ((char) c == str.charAt(len) ) { 
					len++;
					// once len passes the last index of the string, return true.
					if (len > max) return true; 
				} else {
					// otherwise fall back to the longest matched tail, c included, that still
					// starts str.
					String seen = str.substring(0, len) + (char) c;
					int k = len;
					len = 0;
					for (; k > 0; k--) {
						if (str.startsWith(seen.substring(seen.length() - k))) {
							len = k;
							break;
						}
					}
				}
			}
		} catch (IOException e) {
			// The I/O error is passed on unchanged.
			throw e;
		}

		// if we get here, there was no match before the stream stopped.
		return false;	
	}
	
}
