/*
 * Relays a SHOUTcast audio stream to an HTTP response while removing the in-band metadata blocks.
 * writeTo copies audio from the source to the output while counting nextMetaBlock down; when it
 * reaches zero, readMetadata consumes one metadata block, pulls out StreamTitle and notifies the
 * listener, and the count restarts at the metadata interval. The entity can be written only once,
 * because writeTo closes the source stream. The encoding and listener must be set before writeTo
 * runs to take effect.
 */
package com.pelvazo.common.radio.shoutcast.httpserver;

import com.pelvazo.common.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;

public class ShoutCastEntity extends AbstractHttpEntity {
	/**
	 * Receives each StreamTitle value parsed from a metadata block; it is called on the thread
	 * running writeTo.
	 */
	public interface OnStreamTitleChangedListener {
		public void streamTitleChanged(String newStreamTitle);
	}

	private static final int BUFFER_SIZE = 1024;
	private boolean mIsStreaming = false;
	private InputStream mStream;
	private String mStationName;
	private String mStreamTitle;
	/**
	 * Number of audio bytes between metadata blocks, taken from icy-metaint; zero means the stream
	 * has no metadata and is copied unchanged.
	 */
	private long meta_interval = 0;
	protected byte[] buff = new byte[BUFFER_SIZE];
	/**
	 * Charset name for decoding metadata text; null or a name that fails to decode falls back to
	 * the platform default charset.
	 */
	private String mEncoding;
	/**
	 * Audio bytes still to copy before the next metadata block; it starts at meta_interval and is
	 * reset to it after each block.
	 */
	private long nextMetaBlock = 0;
	private OnStreamTitleChangedListener mListener;

	public ShoutCastEntity(InputStream instream, long metaint, boolean chunked) throws IOException {
		if (instream == null) {
			throw new IllegalArgumentException("Source input stream may not be null");
		}
		setChunked(chunked);
		meta_interval = metaint;
		mStream = instream;
		this.mIsStreaming = true;
		nextMetaBlock = meta_interval;
	
		setContentType("audio/mpeg");
	}

	public void setEncoding(String encoding) {
		mEncoding = encoding;
	}

	public void setOnStreamTitleChangedListener(OnStreamTitleChangedListener lis) {
		mListener = lis;
	}

	public String getStationName() {
		return mStationName;
	}

	public InputStream getContent() throws IOException, IllegalStateException {
		throw new UnsupportedOperationException("ShoutCastEntity does not implement getContent()");
	}

	@Override
	public long getContentLength() {
		// A fixed 1024 * 1024 * 1024 = 1,073,741,824 bytes, reported whatever the stream actually
		// delivers.
		return 1024L * 1024L * 1024L;
	}

	public boolean isRepeatable() {
		return false;
	}

	public boolean isStreaming() {
		return this.mIsStreaming;
	}

	public void writeTo(final OutputStream outstream) throws IOException {
		Log.d("SCDebug", "writeTo() called");
		if (outstream == null) {
			throw new IllegalArgumentException("Output stream may not be null");
		}
		int l = 0;

		try {
		if(meta_interval == 0) { // no metadata: pass the stream through unchanged
			while ((l = mStream.read(buff)) != -1) {
				outstream.write(buff, 0, l);
			}
		} else {
			// l starts at 0, so the loop runs until a read returns -1; a read of 0 bytes just
			// loops again without changing the count.
			while (l >= 0) {
				if ( nextMetaBlock == 0 ) {
					readMetadata();
					nextMetaBlock = meta_interval;
				} else {
					// Example: with meta_interval 8192 and 8000 bytes already sent, 192 remain, so
					// a 192-byte buffer is used and the read cannot run into the metadata.
					if(BUFFER_SIZE > nextMetaBlock) {
						// read only up to the next metadata block
						byte[] tmp_buff = new byte[(int) nextMetaBlock];
	
						l = mStream.read(tmp_buff);
	    				if ( l > 0) {
	    					outstream.write(tmp_buff, 0, l);
	    					nextMetaBlock -= l;
	    				} 
					} else {
						// With 1024 or more audio bytes left, a full-buffer read cannot cross the
						// block boundary.
						l = mStream.read(buff);
	    				if ( l > 0) {
	    					outstream.write(buff, 0, l);
	    					nextMetaBlock -= l;
	    				} 
					}
				}
			} 
		}
		} finally {
			// The source is closed even when the player disconnects and a write throws.
			mStream.close();
		}

		// Reached only on normal completion; after an exception isStreaming still returns true.
		this.mIsStreaming = false;
	} 

	/**
	 * Consumes exactly one metadata block so the audio that follows stays aligned; writeTo calls
	 * it only when nextMetaBlock reaches zero.
	 */
	protected void readMetadata() throws IOException {
		// the length byte counts 16-byte blocks
		int len = mStream.read() * 16;
		
		// At end of stream read() returns -1, giving -16, so nothing more is read. Example: a
		// length byte of 2 means 32 bytes of text, and 0 means an empty block.
		if ( len >= 0 ) {
			byte[] metadata = new byte[len];
		    int bytes_read = 0;
		    int bytes_needed = len;
		    // read may return fewer bytes than asked for, so it repeats until the block is full or
		    // the stream ends.
		    while (bytes_needed > 0) {
				int readlen = mStream.read(metadata,bytes_read, bytes_needed);
				if (readlen < 0) {
					break;
				}
		    	bytes_read += readlen;
		    	bytes_needed -= readlen;
		    }
		    if ( len > 0 ) { 
		    	String m;
		    	
		    	if(mEncoding != null) {
		    		try {
		    			m = new String(metadata, mEncoding);
		    		} catch (Exception e) {
		    			m = new String(metadata);
		    		}
		    	} else {
		    		m = new String(metadata);
		    	}

		    	// A block without a ';' after its first character is ignored. Example:
		    	// StreamTitle='Artist - Song'; gives Artist - Song, since one leading and one
		    	// trailing quote are stripped.
		    	if(m.indexOf(";") > 0) {
		    		String[] lines = m.split(";");
		    		for(String line : lines) {
		    			if(line.indexOf("=") > 0) {
		    				final String args[] = line.split("=");
		    				if(args[0].equals("StreamTitle")) {
		    					mStreamTitle = args[1].replaceAll("^'|'$", "");
		    					Log.e("PelvaZo", "New StreamTitle = " + mStreamTitle);
		    					if(mListener != null) {
		    						// The listener runs on the streaming thread inside writeTo, so
		    						// a slow listener delays the audio.
		    						mListener.streamTitleChanged(mStreamTitle);
		    					}
		    				}
		    			}
		    		}
		    	}
		    } 
		} 
	}
}
