package com.pelvazo.common.cache;

import java.util.HashMap;
import java.util.Iterator;

/** The hard cache implementation with a LRU strategy. */
public class HardCache<Key, Value>
{
	public interface Listener<Key, Value>
	{
		/**
		 * Is called if the given value is removed from the cache.
		 * @param key the key
		 * @param value the value
		 */
		void onRemovedFromCache(final Key key, final Value value);
	}

	public interface SizeProvider
	{
		/**
		 * Returns the estimated value size.
		 * @return the estimated value size
		 */
		int estimateSize();
	}

	public static final int DEF_MAX_REFERENCES = 100;
	public static final int DEF_MAX_SIZE = 100 * 1024;

	private final int mMaxReferences;
	private final int mMaxSize;
	private final HashMap<Key, Item<Value>> mHashMap = new HashMap<Key, Item<Value>>();
	private final Listener<Key, Value> mListener;

	/**
	 * Constructs a hard cache with a LRU strategy.
	 * @param maxReferences the max number of the references (a spot for an object)
	 * @param maxSize the max cache size in bytes (only for the objects that implement the {@link SizeProvider})
	 * @param listener the listener for the current cache (can be null)
	 */
	public HardCache(final int maxReferences, final int maxSize, final Listener<Key, Value> listener)
	{
		// Negative limits become 0. With a limit of 0, every put evicts at once into the listener.
		mMaxReferences = Math.max(maxReferences, 0);
		mMaxSize = Math.max(maxSize, 0);
		mListener = listener;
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

		// With replace false, an existing entry stays untouched and its access time is not
		// refreshed.
		if (replace || !mHashMap.containsKey(key))
		{
			mHashMap.put(key, new Item<Value>(value));
			trim();
		}
	}

	/**
	 * Gets the value from the cache for a given key.
	 * @param key the key
	 * @return the value or null
	 */
	public Value get(final Key key)
	{
		final Item<Value> item = mHashMap.get(key);
		if (item != null)
		{
			// Reading refreshes the access time, which sets the LRU order.
			item.updateLastAccessTime();
		}

		return item != null ? item.getValue() : null;
	}

	/**
	 * Removes the value from the cache.
	 * @param key the key
	 */
	public void remove(final Key key)
	{
		// Unlike eviction, explicit removal doesn't call the listener.
		mHashMap.remove(key);
	}

	/** Removes the oldest values until the cache fits the reference and size limits. */
	private void trim()
	{
		// The count limit is applied first, evicting the least recently used entries regardless of
		// size.
		while (mHashMap.size() > mMaxReferences)
		{
			final Key key = getLatestKey(false);
			final Value value = mHashMap.remove(key).getValue();

			if (mListener != null)
			{
				mListener.onRemovedFromCache(key, value);
			}
		}

		// Example: a 100 KB limit holding three 40 KB entries totals 120 KB, so the oldest sized
		// entry is evicted, leaving 80 KB. The empty check ends the loop even when sizes don't add
		// up.
		int size = estimateSize();
		while (size > mMaxSize && mHashMap.size() != 0)
		{
			final Key key = getLatestKey(true);
			final Value value = mHashMap.remove(key).getValue();
			if (value instanceof SizeProvider)
			{
				size -= ((SizeProvider) value).estimateSize();
			}

			if (mListener != null)
			{
				mListener.onRemovedFromCache(key, value);
			}
		}
	}

	/**
	 * Returns the oldest key.
	 * @param withSize true to prefer the values that implement the {@link SizeProvider} with a positive size
	 * @return the key or null if there are no values
	 */
	private Key getLatestKey(final boolean withSize)
	{
		// The first entry seen is always a candidate. In size mode, later entries can replace it
		// only if they report a positive size, and such an entry always replaces an unsized
		// candidate. On equal times the earlier one in iteration order is kept.
		Key requiredKey = null;
		long oldestTime = Long.MAX_VALUE;
		boolean requiredSized = false;

		for (final Iterator<Key> i = mHashMap.keySet().iterator(); i.hasNext();)
		{
			final Key key = i.next();
			final Item<Value> item = mHashMap.get(key);
			final Value value = mHashMap.get(key).getValue();
			final boolean sized = value instanceof SizeProvider && ((SizeProvider) value).estimateSize() > 0;

			// we need to count only the value that implement the SizeProvider
			if (withSize && oldestTime != Long.MAX_VALUE && !sized)
			{
				continue;
			}

			if (item.mLastAccessTime < oldestTime || oldestTime == Long.MAX_VALUE || (withSize && !requiredSized))
			{
				oldestTime = item.mLastAccessTime;
				requiredKey = key;
				requiredSized = sized;
			}
		}

		return requiredKey;
	}

	/**
	 * Returns the size of the cache.
	 * @return the cache size in bytes
	 */
	private int estimateSize()
	{
		int size = 0;
		for (final Iterator<Key> i = mHashMap.keySet().iterator(); i.hasNext();)
		{
			final Value value = mHashMap.get(i.next()).getValue();
			if (value instanceof SizeProvider)
			{
				size += ((SizeProvider) value).estimateSize();
			}
		}

		return size;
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
		// Removing through this iterator bypasses the listener.
		return mHashMap.keySet().iterator();
	}

	/**
	 * The class for holding values.
	 * @param <Value> the value type
	 */
	private static class Item<Value>
	{
		private final Value mValue;
		private long mLastAccessTime;

		public Item(final Value value)
		{
			mValue = value;
			updateLastAccessTime();
		}

		/** Sets current time as last access time. */
		public void updateLastAccessTime()
		{
			mLastAccessTime = System.currentTimeMillis();
		}

		/**
		 * Returns the value.
		 * @return the value
		 */
		public Value getValue()
		{
			return mValue;
		}
	}
}
