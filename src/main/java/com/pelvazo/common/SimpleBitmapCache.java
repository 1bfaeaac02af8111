package com.pelvazo.common;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.Map;

public class SimpleBitmapCache extends LruCache<String, Bitmap> {

    /*
     * Not really working well for large images because we're storing references
     * and not sizes of each object in the cache
     */
    public int getRoughSize() {
        // Sums width times height in pixels, not bytes; entries whose reference returns null add
        // nothing.
        Iterator<Map.Entry<String, CacheReference<String, Bitmap>>> iter = cache.entrySet().iterator();
        int size = 0;
        while (iter.hasNext()) {
            Map.Entry<String, CacheReference<String, Bitmap>> next = iter.next();
            Bitmap bitmap = next.getValue().get();
            if (bitmap != null) {
                size += bitmap.getWidth() * bitmap.getHeight();
            }
        }
        return size;
    }

    @Override
    public void put(String key, Bitmap value) {
        // An existing key keeps its old value, so a new bitmap for the same key is ignored.
        if (cache.containsKey(key))
            return; // don't put a key in if it's already there
        super.put(key, value);
    }
}
