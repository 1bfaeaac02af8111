package com.pelvazo.common;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the most recently used entries, up to a fixed count. Values are held softly, so the
 * garbage collector may drop them under memory pressure; get then returns null.
 */
public class LruCache<K, V> {

    private static final int MAX_ENTRIES = 50;

    protected Map<K, CacheReference<K, V>> cache =
            new LinkedHashMap<K, CacheReference<K, V>>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<K, CacheReference<K, V>> eldest) {
                    return size() > MAX_ENTRIES;
                }
            };

    public void put(K key, V value) {
        cache.put(key, new CacheReference<K, V>(value));
    }

    public V get(K key) {
        CacheReference<K, V> ref = cache.get(key);
        if (ref == null) {
            return null;
        }
        V value = ref.get();
        if (value == null) {
            cache.remove(key);
        }
        return value;
    }

    public static class CacheReference<K, V> extends SoftReference<V> {
        public CacheReference(V value) {
            super(value);
        }
    }
}
