package com.pelvazo.common.cache;

/** The wrapper cache implementation. */
public abstract class WrapperCache<Key, Value, Wrapper> extends AbstractCache<Key, Wrapper>
{
	/**
	 * Converts between stored wrappers and caller values, so a wrapper can supply a size estimate
	 * that counts toward the byte limit.
	 */
	public interface WrapperFactory<Value, Wrapper>
	{
		/**
		 * Creates the wrapper.
		 * @param value the value
		 * @return the wrapper
		 */
		Wrapper createWrapper(Value value);

		/**
		 * Returns the wrapper's value.
		 * @param wrapper the wrapper
		 * @return the value
		 */
		Value getValue(Wrapper wrapper);
	}

	/**
	 * Constructs the cache.
	 *
	 * @param maxHardReferences the hard cache reference spots
	 * @param maxHardSize the hard cache size in bytes
	 */
	public WrapperCache(final int maxHardReferences, final int maxHardSize)
	{
		super(maxHardReferences, maxHardSize);
	}

	/** Constructs the cache. */
	public WrapperCache()
	{
	}

	/**
	 * Returns the wrapper factory to manipulate with the wrapper.
	 * @return the wrapper factory
	 */
	protected abstract WrapperFactory<Value, Wrapper> getWrapperFactory();

	/**
	 * Puts the specified value into the cache.
	 * @param key the key
	 * @param value the value
	 * @param replace true to replace existing values
	 * @param ttl the ttl value
	 */
	public void put(final Key key, final Value value, final long ttl, final boolean replace)
	{
		// Every put stores a fresh wrapper, even when the same value is put again.
		putInternal(key, getWrapperFactory().createWrapper(value), ttl, replace);
	}

	/**
	 * Puts the specified value into the cache.
	 * @param key the key
	 * @param value the value
	 * @param ttl the ttl value
	 */
	public void put(final Key key, final Value value, final long ttl)
	{
		put(key, value, ttl, true);
	}

	/**
	 * Puts the specified value into the cache.
	 * @param key the key
	 * @param value the value
	 * @param replace true to replace existing values
	 */
	public void put(final Key key, final Value value, final boolean replace)
	{
		// Without a ttl the entry never expires.
		put(key, value, INVALID_TTL, replace);
	}

	/**
	 * Puts the specified value into the cache.
	 * @param key the key
	 * @param value the value
	 */
	public void put(final Key key, final Value value)
	{
		// By default any existing value is replaced.
		put(key, value, true);
	}

	/**
	 * Gets the wrapper from the cache for a given key.
	 * @param key the key
	 * @return the value or null
	 */
	public Wrapper getWrapper(final Key key)
	{
		// Returns the stored wrapper itself rather than the unwrapped value.
		return getInternal(key);
	}

	/**
	 * Gets the value from the cache for a given key.
	 * @param key the key
	 * @return the value or null
	 */
	public Value get(final Key key)
	{
		// Null when the key is missing, has expired, or its soft reference was cleared.
		final Wrapper wrapper = (Wrapper) getInternal(key);
		return wrapper != null ? getWrapperFactory().getValue(wrapper) : null;
	}

	/**
	 * Checks whether the cache contains the given key.
	 * @param key the key
	 * @return true if the cache contains the key
	 */
	protected boolean contains(final Key key)
	{
		return containsInternal(key);
	}

	/**
	 * Removes the value from the cache.
	 * @param key the key
	 */
	public void remove(final Key key)
	{
		removeInternal(key);
	}
}
