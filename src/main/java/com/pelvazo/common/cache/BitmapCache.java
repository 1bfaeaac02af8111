/*
 * Caches Bitmaps under String keys by wrapping each one in a BitmapWrapper, whose estimateSize
 * lets the hard cache evict by byte count as well as by entry count.
 */
package com.pelvazo.common.cache;

import android.graphics.Bitmap;

public class BitmapCache extends WrapperCache<String, Bitmap, BitmapCache.BitmapWrapper>
{
	public static final int DEF_MAX_REFERENCES = 500;
	public static final int DEF_MAX_SIZE = 500 * 1024;

	private final WrapperFactory<Bitmap, BitmapWrapper> mFactory = new WrapperFactory<Bitmap, BitmapWrapper>()
	{
		@Override
		public BitmapWrapper createWrapper(final Bitmap value)
		{
			return new BitmapWrapper(value);
		}

		@Override
		public Bitmap getValue(final BitmapWrapper wrapper)
		{
			return wrapper.mBitmap;
		}
	};

	/**
	 * Constructs the cache.
	 *
	 * @param maxHardReferences the hard cache reference spots
	 * @param maxHardSize the hard cache size in bytes
	 */
	public BitmapCache(final int maxHardReferences, final int maxHardSize)
	{
		super(maxHardReferences, maxHardSize);
	}

	/** Constructs the cache. */
	public BitmapCache()
	{
		this(DEF_MAX_REFERENCES, DEF_MAX_SIZE);
	}

	@Override
	protected WrapperFactory<Bitmap, BitmapWrapper> getWrapperFactory()
	{
		return mFactory;
	}

	public static class BitmapWrapper implements HardCache.SizeProvider
	{
		public final Bitmap mBitmap;

		public BitmapWrapper(final Bitmap bitmap)
		{
			mBitmap = bitmap;
		}

		@Override
		public int estimateSize()
		{
			// Bytes are row bytes times height, e.g. a 100 by 50 ARGB_8888 bitmap gives 400 times
			// 50 = 20000, so 25 fit in the default 500 KB; null or empty bitmaps count as 0.
			return mBitmap == null || mBitmap.getWidth() < 1 || mBitmap.getHeight() < 1 ? 0 :
				mBitmap.getRowBytes() * mBitmap.getHeight();
		}
	}
}
