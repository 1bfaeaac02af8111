package com.pelvazo.common.cache;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;

/** The soft cache to hold objects in the memory. */
public class SoftCache<Key, Value>
{
	/**
	 * Values can vanish once the garbage collector clears their references. get then returns null
	 * even though the key is still present.
	 */
	private final HashMap<Key, SoftReference<Value>> mHashMap = new HashMap<Key, SoftReference<Value>>();

	/** Constructs the cache. */
	public SoftCache()
	{
	}

	/**
	 * Puts the specified value into the cache.
	 * @param key the key
	 * @param value the value
	 * @param replace true to replace existing elements
	 */
	public void put(final Key key, final Value value, final boolean replace)
	{
		if (key == null || value == null)
		{
			throw new IllegalArgumentException("key/value is null");
		}

		// Cleared references are dropped before each put so the map doesn't fill with dead keys.
		trim();
		if (replace || !mHashMap.containsKey(key))
		{
			mHashMap.put(key, new SoftReference<Value>(value));
		}
	}

	/**
	 * Gets the value from the cache for a given key.
	 * @param key the key
	 * @return the value or null
	 */
	public Value get(final Key key)
	{
		final SoftReference<Value> ref = mHashMap.get(key);
		return ref != null ? ref.get() : null;
	}

	/**
	 * Removes the value from the cache.
	 * @param key the key
	 */
	public void remove(final Key key)
	{
		mHashMap.remove(key);
	}

	/** Removes garbage collected references. */
	private void trim()
	{
		for (final Iterator<Key> i = mHashMap.keySet().iterator(); i.hasNext();)
		{
			final Key key = i.next();
			final SoftReference<Value> ref = mHashMap.get(key);
			final Value value = ref.get();
			if (value == null)
			{
				i.remove();
			}
		}
	}

	/** Clears the cache. */
	public void clear()
	{
		mHashMap.clear();
	}

	/**
	 * Returns the cache iterator.
	 * @return the cache iterator
	 */
	public Iterator<Key> getIterator()
	{
		// Removing through this iterator removes the key from the map itself.
		return mHashMap.keySet().iterator();
	}
}
