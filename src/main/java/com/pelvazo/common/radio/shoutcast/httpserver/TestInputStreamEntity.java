/*
 * Copies an input stream to the output in 4 KB reads until end of stream. It reports
 * Long.MAX_VALUE as its length and refuses getContent, so the body can only be reached through
 * writeTo.
 */
package com.pelvazo.common.radio.shoutcast.httpserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.InputStreamEntity;

public class TestInputStreamEntity extends InputStreamEntity {

    private static final int BUFFER_SIZE = 1024*4;

    /** Always reports the maximum length */
    @Override
    public long getContentLength() {
    	return Long.MAX_VALUE;
    }
    
    public TestInputStreamEntity (InputStream instream, long length) {
    	super(instream, length);
    }
    
    @Override
    public InputStream getContent() throws IOException {
    	// Throws instead of returning the stream; writeTo reaches the stream through
    	// super.getContent.
    	throw new RuntimeException("getContent() called");
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        if (outstream == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }
        // writeTo does not close this stream.
        InputStream instream = super.getContent();

        byte[] buffer = new byte[BUFFER_SIZE];
        int l;
        while ((l = instream.read(buffer)) != -1) {
        	outstream.write(buffer, 0, l);
        }
    }
}
