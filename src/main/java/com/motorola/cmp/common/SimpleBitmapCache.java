/*
 * Caches bitmaps by string key on top of LruCache, keeping the first bitmap stored under each key,
 * and reports the total pixel count of the cached images as a rough size.
 */
package com.motorola.cmp.common;

import android.graphics.Bitmap;

import java.util.Map;

/** Simple LRU cache for bitmaps. */
public class SimpleBitmapCache extends LruCache<String, Bitmap> {
    
    public SimpleBitmapCache() {
        super();
    }
    
    @Override
    public void put(String key, Bitmap value) {
        // A key already in the cache keeps its first bitmap, so a later put with the same key is
        // dropped instead of replacing it.
        if (!cache.containsKey(key)) {
            super.put(key, value);
        }
    }
    
    public int getRoughSize() {
        //Calculate size of the images in the cache --
        int size=0;
        Bitmap b = null;
        for (Map.Entry<String,LruCache.CacheReference<String, Bitmap>> e: cache.entrySet()) { 
            b = e.getValue().get();
            // Each entry adds width times height, so a 100x50 bitmap adds 5000; a reference that
            // yields null adds nothing.
            if (b!=null) size += b.getWidth()*b.getHeight();
        }
        return size;
    }

}
