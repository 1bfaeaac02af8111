package com.motorola.cmp.common;

/**
 * The app's name for the shared cache; CacheReference and every member come from it.
 */
public class LruCache<K, V> extends com.pelvazo.common.LruCache<K, V> {
}
