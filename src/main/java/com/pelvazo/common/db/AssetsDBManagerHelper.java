/*
 * Supplies DatabaseManager with SQL scripts read from the app's assets, and logs its messages
 * under the tag AndroidDBManager.
 */
package com.pelvazo.common.db;

import android.content.Context;

import com.pelvazo.common.Log;

import java.io.IOException;
import java.io.InputStream;

public class AssetsDBManagerHelper implements DatabaseManager.Helper
{
    private Context mContext;

    public AssetsDBManagerHelper(Context context)
    {
        mContext = context;
    }

    @Override
    public InputStream getFileStream(String filename) throws IOException
    {
        return mContext.getAssets().open(filename);
    }

    /**
     * Only the top-level asset folder is listed, so a name inside a subfolder, such as sql/x.sql,
     * reports false. A failure to list the assets is logged and also reports false.
     */
    @Override
    public boolean hasFile(String filename)
    {
        String[] files;
        try {
            files = mContext.getAssets().list("");
        } catch (IOException e) {
            this.e("can not list asset files!", e);
            return false;
        }

        boolean res = false;
        for (int cnt1 = 0; cnt1 < files.length; cnt1++){
            if (filename.equals(files[cnt1])){
                res = true;
                break;
            }
        }
        return res;
    }

    @Override
    public void e(String message, Exception e)
    {
        Log.e("AndroidDBManager", message, e);
    }

    @Override
    public void i(String message)
    {
        Log.i("AndroidDBManager", message);
    }

    @Override
    public void e(String message)
    {
        Log.e("AndroidDBManager", message);
    }
}
