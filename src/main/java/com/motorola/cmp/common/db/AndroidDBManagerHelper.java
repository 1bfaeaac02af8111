/*
 * Gives DatabaseManager access to the app's bundled asset files and a logger, and all three log
 * methods tag their lines with the app_name string resource. getFileStream opens an asset by name,
 * and hasFile looks for an exact name match among the top-level asset entries.
 */
package com.motorola.cmp.common.db;

import android.content.Context;

import com.motorola.cmp.R;
import com.motorola.cmp.common.Log;
import com.pelvazo.common.db.DatabaseManager;

import java.io.IOException;
import java.io.InputStream;

public class AndroidDBManagerHelper implements DatabaseManager.Helper {

    private Context mContext;

    public AndroidDBManagerHelper(Context context) {
        mContext = context;
    }

    @Override
    public InputStream getFileStream(String fileName) throws IOException {
        return mContext.getAssets().open(fileName);
    }

    @Override
    public boolean hasFile(String filename) {
        boolean found = false;
        String[] items = null;
        try {
            // Listing the empty path returns only top-level asset entries, so a name containing a
            // subfolder path never matches.
            items = mContext.getAssets().list("");
        } catch (IOException e) {
            e("can not list asset files!", e);
            // A failed listing is logged and reported as a missing file instead of being thrown.
            return false;
        }

        for (int j = 0; j < items.length; j++) {
            if (filename.equals(items[j])) {
                found = true;
                break;
            }
        }
        return found;
    }

    @Override
    public void e(String message, Exception e) {
        Log.e(mContext.getString(R.string.app_name), message, e);
    }

    @Override
    public void i(String message) {
        Log.i(mContext.getString(R.string.app_name), message);
    }

    @Override
    public void e(String message) {
        Log.e(mContext.getString(R.string.app_name), message);
    }
}
