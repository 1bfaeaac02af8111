package com.motorola.cmp.common;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a stream, forwards single-byte reads and adds a scan-ahead helper. Bulk reads use
 * InputStream's defaults, which call read() once per byte.
 */
public class ReadToInputStream extends InputStream
{
    /**
     * The underlying {@link InputStream} we are wrapping.
     */
    protected InputStream mStream;

    /**
     * Simple constructor, just stores a reference to the InputStream passed in.
     * 
     * @param stream
     */
    public ReadToInputStream(InputStream stream)
    {
        mStream = stream;
    }

    /**
     * Read the InputStream until a sequence of bytes identical to a specified String is found.
     * 
     * @param string
     * @return true if the sequence was found, false if the end of the stream was encountered
     * @throws IOException
     * @throws IllegalArgumentException
     *             if string is invalid
     */
    public boolean readToString(String string) throws IOException
    {
        if (string == null || string.length() <= 0) throw new IllegalArgumentException("Must supply string to find.");
        int valid = 0;
        int length = string.length();

        try
        {
            char in;
            while (true)
            {
                in = (char) read();
                if (in == (char) -1) return false;
                if (in == string.charAt(valid))
                {
                    valid++;
                    if (valid >= length) return true;
                }
                else
                {
                    String seen = string.substring(0, valid) + in;
                    int k = valid;
                    valid = 0;
                    for (; k > 0; k--)
                    {
                        if (string.startsWith(seen.substring(seen.length() - k)))
                        {
                            valid = k;
                            break;
                        }
                    }
                }
            }
        }
        catch (IOException ioe)
        {
            throw ioe;
        }
    }

    /**
     * Simply calls the read() on the wrapped stream.
     */
    @Override
    public int read() throws IOException
    {
        return mStream.read();
    }
}
