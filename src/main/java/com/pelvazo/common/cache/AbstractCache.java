package com.pelvazo.common.cache;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Vector;

/** The cache base implementation. */
public abstract class AbstractCache<Key, Value> implements OnLowMemory
{

	/** The ttl value which means that a value never expires. */
	public static final long INVALID_TTL = 0;

	/**
	 * Weak references keep registration alone from holding a cache alive. Collected entries are
	 * pruned in finalize.
	 */
	private static final Vector<WeakReference<OnLowMemory>> LISTENERS = new Vector<WeakReference<OnLowMemory>>();

	private static final Object LOCK = new Object();

	private final Object mLockObject = new Object();
	private final HardCache<Key, CachedValue<Value>> mHardCache;
	private final SoftCache<Key, CachedValue<Value>> mSoftCache;

	/**
	 * Values evicted from the hard cache move to the soft cache and stay reachable until the
	 * garbage collector needs the memory.
	 */
	private final HardCache.Listener<Key, CachedValue<Value>> mListener = new HardCache.Listener<Key, CachedValue<Value>>()
	{
		@Override
		public void onRemovedFromCache(final Key key, final CachedValue<Value> value)
		{
			// put the value into the soft cache so gc can handle it
			mSoftCache.put(key, value, true);
		}
	};

	/**
	 * Constructs the cache.
	 * @param maxHardReferences the hard cache reference spots
	 * @param maxHardSize the hard cache size in bytes
	 */
	public AbstractCache(final int maxHardReferences, final int maxHardSize)
	{
		mHardCache = new HardCache<Key, CachedValue<Value>>(maxHardReferences, maxHardSize, mListener);
		mSoftCache = new SoftCache<Key, CachedValue<Value>>();

		// Registers this cache so handleLowMemory can clear it.
		synchronized (LOCK)
		{
			LISTENERS.add(new WeakReference<OnLowMemory>(this));
		}
	}

	/** Constructs the cache. */
	public AbstractCache()
	{
		this(HardCache.DEF_MAX_REFERENCES, HardCache.DEF_MAX_SIZE);
	}

	/**
	 * Puts the specified value into the cache.
	 * @param key the key
	 * @param value the value
	 * @param ttl the ttl (time to live) value in ms
	 * @param replace true to replace existing values
	 */
	protected void putInternal(final Key key, final Value value, final long ttl, final boolean replace)
	{
		if (key == null || value == null)
		{
			throw new IllegalArgumentException("key/value is null");
		}

		// Zero means the value never expires; any negative ttl is rejected.
		if (ttl <= 0 && ttl != INVALID_TTL)
		{
			throw new IllegalArgumentException("ttl is invalid: " + ttl);
		}

		synchronized (mLockObject)
		{
			mHardCache.put(key, new CachedValue<Value>(value, ttl), replace);
		}
	}

	/**
	 * Gets the value from the cache for a given key.
	 * @param key the key
	 * @return the value or null
	 */
	protected Value getInternal(final Key key)
	{
		if (key == null)
		{
			throw new IllegalArgumentException("key is null");
		}

		synchronized (mLockObject)
		{
			CachedValue<Value> value = mHardCache.get(key);

			if (value == null)
			{
				value = mSoftCache.get(key);
			}

			// Example: with ttl 5000 ms, an entry created at 1000 and read at 7000 has diff 6000,
			// so it is removed and null is returned. A negative diff, from the clock moving back,
			// also counts as expired.
			if (value != null && value.mTtl != INVALID_TTL)
			{
				// check for expired objects
				final long diff = System.currentTimeMillis() - value.mCreationTime;
				if (diff < 0 || diff > value.mTtl)
				{
					// The lock is reentrant, so removing while holding it is fine.
					removeInternal(key);
					return null;
				}
			}

			return value != null ? value.mValue : null;
		}
	}

	/**
	 * Removes the specified value from the cache.
	 * @param key the key
	 */
	protected void removeInternal(final Key key)
	{
		synchronized (mLockObject)
		{
			mHardCache.remove(key);
			mSoftCache.remove(key);
		}
	}

	/**
	 * Checks whether the cache contains the given key.
	 * @param key the key
	 * @return true if the cache contains the key
	 */
	protected boolean containsInternal(final Key key)
	{
		// Goes through getInternal, so an expired entry counts as absent and is removed as a side
		// effect.
		return getInternal(key) != null;
	}

	/** Clears the cache. */
	public void clear()
	{
		synchronized (mLockObject)
		{
			mHardCache.clear();
			mSoftCache.clear();
		}
	}

	/**
	 * Clears the cache according to the pattern.
	 * @param pattern the pattern
	 */
	public void clear(final Object pattern)
	{
		// Iterator removal drops matches from both levels without calling the hard cache listener.
		synchronized (mLockObject)
		{
			doClear(mHardCache.getIterator(), pattern);
			doClear(mSoftCache.getIterator(), pattern);
		}
	}

	/**
	 * Performs the cleaning.
	 * @param keys the keys
	 * @param pattern the pattern
	 */
	private void doClear(final Iterator<Key> keys, final Object pattern)
	{
		for (Iterator<Key> i = keys; i.hasNext();)
		{
			if (compareKeyByPattern(i.next(), pattern))
			{
				i.remove();
			}
		}
	}

	/**
	 * Compares the specified key to the pattern.
	 * @param key the key
	 * @param pattern the pattern
	 * @return true if the key matches to the pattern
	 */
	protected boolean compareKeyByPattern(final Key key, final Object pattern)
	{
		// By default a key matches when it starts with the pattern string. Other key types never
		// match unless a subclass overrides this.
		if (key instanceof String && pattern instanceof String)
		{
			return ((String) key).startsWith((String) pattern);
		}

		return false;
	}

	@Override
	public void onLowMemory()
	{
		clear();
	}

	/**
	 * Informs the caches to handle the low memory event.
	 */
	public static void handleLowMemory()
	{
		synchronized (LOCK)
		{
			for (final WeakReference<OnLowMemory> ref : LISTENERS)
			{
				final OnLowMemory listener = ref.get();
				if (listener != null)
				{
					listener.onLowMemory();
				}
			}
		}
	}

	/**
	 * Returns the lock object.
	 * @return the lock object
	 */
	protected final Object getLockObject()
	{
		// Lets subclasses make compound operations atomic under the same lock.
		return mLockObject;
	}

	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();

		// Removes this cache and any already-collected caches from the listener list.
		synchronized (LOCK)
		{
			for (int i = LISTENERS.size() - 1; i >= 0; i--)
			{
				final OnLowMemory listener = LISTENERS.elementAt(i).get();
				if (listener == this || listener == null)
				{
					LISTENERS.remove(i);
				}
			}
		}
	}

	/**
	 * The class for the cached value.
	 *
	 * @param <Value> the value type
	 */
	private static class CachedValue<Value> implements HardCache.SizeProvider
	{
		private final Value mValue;
		private final long mCreationTime;
		private final long mTtl;

		/**
		 * Constructs the cached value.
		 * @param value the value
		 * @param ttl the ttl value in ms
		 */
		public CachedValue(final Value value, final long ttl)
		{
			mValue = value;
			mTtl = ttl;
			mCreationTime = System.currentTimeMillis();
		}

		@Override
		public int estimateSize()
		{
			// The size comes from the wrapped value only if it is a SizeProvider. Otherwise it
			// counts as 0 bytes and is limited only by the reference count.
			return mValue == null ? 0 : mValue instanceof HardCache.SizeProvider ? ((HardCache.SizeProvider) mValue).estimateSize() : 0;
		}
	}

}
