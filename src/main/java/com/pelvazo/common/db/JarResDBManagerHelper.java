/*
 * Supplies DatabaseManager with SQL scripts loaded as classpath resources under a path prefix,
 * /resources/ by default, and logs under its own tag.
 */
package com.pelvazo.common.db;

import com.pelvazo.common.Log;

import java.io.IOException;
import java.io.InputStream;

public class JarResDBManagerHelper implements DatabaseManager.Helper
{
    protected String mPath;

    public JarResDBManagerHelper()
    {
        this("/resources/");
    }

    /**
     * The prefix is joined directly to the file name, so it needs a trailing slash. A leading
     * slash makes the lookup start at the classpath root.
     */
    public JarResDBManagerHelper(String path)
    {
        mPath = path;
    }

    @Override
    public InputStream getFileStream(String filename) throws IOException
    {
        return this.getClass().getResourceAsStream(mPath + filename);
    }

    @Override
    public boolean hasFile(String filename)
    {
        return this.getClass().getResource(mPath + filename) != null;
    }

    @Override
    public void e(String message, Exception e)
    {
        Log.e("JarResDBManagerHelper", message, e);
    }

    @Override
    public void i(String message)
    {
        Log.i("JarResDBManagerHelper", message);
    }

    @Override
    public void e(String message)
    {
        Log.e("JarResDBManagerHelper", message);
    }
}
