package com.pelvazo.common.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

import com.pelvazo.common.Log;

/**
 * Static utility methods to help easen common bitmap tasks
 * 
 */
public class BitmapUtil {

	/**
	 * File decoding to 565 memory settings.
	*/
	public static Bitmap decode565(String pathName) {
		// Decode albumArt to 565
		BitmapFactory.Options mBitmapOptions = new BitmapFactory.Options();
		// RGB_565 stores two bytes per pixel and has no alpha channel, half the memory of
		// ARGB_8888.
		mBitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		mBitmapOptions.inDither = false; // explicitly disable
		// With inScaled off, the bitmap keeps the file's pixel size and is not adjusted for screen
		// density.
		mBitmapOptions.inScaled = false;
		
		// Returns null when the file cannot be decoded.
		return BitmapFactory.decodeFile( pathName, mBitmapOptions );
	}
	
	
	/** Basic 565 Options for reading bounds only. */
	private static BitmapFactory.Options getDecode565Options() {
		BitmapFactory.Options mBitmapOptions = new BitmapFactory.Options();
		mBitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		mBitmapOptions.inDither = true;
		// With bounds-only decoding, the decode call returns no bitmap and only fills outWidth and
		// outHeight, which calcSampleSize reads.
		mBitmapOptions.inJustDecodeBounds = true;
		return mBitmapOptions;
	}
	
	/**
	 * Decode a file to a 565 bitmap scaled to the given size.
	 * The bounds are read first to pick a sample size, then the sampled bitmap is decoded
	 * and scaled. Returns null if decoding fails.
	*/
	public static Bitmap decode565AndScale(String pathName, int finalWidth, int finalHeight) {
		Bitmap retBitmap = null;
		try {
			BitmapFactory.Options mBitmapOptions = getDecode565Options();
			
			//We want to always calculate first, because using the Bitmap.createScaledBitmap method we don't
			//know the size of the bitmap before allocating. 
			BitmapFactory.decodeFile( pathName, mBitmapOptions );
			calcSampleSize(mBitmapOptions, finalWidth, finalHeight);
			
			// Must be reset before the real decode, or the second call would again return no
			// pixels.
			mBitmapOptions.inJustDecodeBounds = false;
			// A failed decode or a size below 1 makes createScaledBitmap throw, which the catch
			// below turns into a null return.
			retBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile( pathName, mBitmapOptions ), finalWidth, finalHeight, false);
			
		} catch( Exception e ) {
			Log.e("BitmapUtil","Error decoding bitmap",e);
		}
		return retBitmap;
	}
	
	/**
	 * Resource version of decode565AndScale. Returns null if the resource could not be decoded.
	*/
	public static Bitmap decode565AndScale(Resources res, int resourceId, int finalWidth, int finalHeight) {
		// Unlike the file version, exceptions here reach the caller; only a null decode is turned
		// into a null return.
		BitmapFactory.Options mBitmapOptions = getDecode565Options();
		
		//We want to always calculate first, because using the Bitmap.createScaledBitmap method we don't
		//know the size of the bitmap before allocating. 
		BitmapFactory.decodeResource( res, resourceId, mBitmapOptions );
		calcSampleSize(mBitmapOptions, finalWidth, finalHeight);
		
		mBitmapOptions.inJustDecodeBounds = false;
		Bitmap scaledBitmap = BitmapFactory.decodeResource(res, resourceId, mBitmapOptions);
		Bitmap retBitmap = null;
		if(scaledBitmap != null) {
			retBitmap = Bitmap.createScaledBitmap(scaledBitmap,
					finalWidth, finalHeight, false);
		}
		
		return retBitmap;
	}
	
	/**
	 * Need to set inJustDecodeBounds = true on bitmapReadOptions before using.
	 * The lowest sampling from the list below is calculated and returned in the inSampleSize
	 * field of bitmapReadOptions.
	 * 
	 * Generated Sizes 1, 2, 4, 8...
	 * 
	 * @param bitmapReadOptions Options holding the decoded bounds; receives the sample size.
	 * @param width Width of smallest bounds if being resized.
	 * @param height Height of smallest bounds.
	 */
	public static void calcSampleSize(BitmapFactory.Options bitmapReadOptions, 
			int width, int height) {
		// A target below 1 returns early and leaves inSampleSize as the caller set it.
		if (width <1 || height < 1) return;
		int inSampleSize = 1;
		int w = bitmapReadOptions.outWidth >> 1;
		int h = bitmapReadOptions.outHeight >> 1;
		// Doubles the sample while half the current size still exceeds the target in both
		// dimensions, so the sampled image stays at least as large as the target. Example:
		// 1000x800 to 100x100 gives 4, decoding 250x200.
		while ( w > width && h > height) {
			inSampleSize <<= 1;
			w >>= 1;
			h >>= 1;
		}
		bitmapReadOptions.inSampleSize = inSampleSize;
	}

	/**
	 * Returns a copy of the image with a fading mirrored reflection of its lower fifth
	 * drawn below it, or null if the image is null.
	 */
	public static Bitmap getReflectedBitmap(Bitmap originalImage) {
		final int reflectionGap = 2;
		Bitmap bitmapWithReflection = null;
		if( originalImage != null ) {
			int width = originalImage.getWidth();
			int height = originalImage.getHeight();
	
			Matrix matrix = new Matrix();
			// Flips vertically, so the copied strip is a mirror image of the bottom fifth.
			matrix.preScale(1, -1);
	
			// height/5 is 0 for images under 5 pixels high, which createBitmap rejects.
			Bitmap reflectionImage = 
				Bitmap.createBitmap(originalImage, 0, height-height/5, 
						width, height/5, matrix, false);
	
			bitmapWithReflection = 
				Bitmap.createBitmap(width, (height + height/5), Bitmap.Config.ARGB_8888);
	
			Canvas canvas = new Canvas(bitmapWithReflection);
			canvas.drawBitmap(originalImage, 0, 0, null);
			Paint deafaultPaint = new Paint();
			// The default Paint is opaque black and fills the gap rows.
			canvas.drawRect(0, height, width, height + reflectionGap, deafaultPaint);
	
			canvas.drawBitmap(reflectionImage, 0, height + reflectionGap, null);
	
			Paint paint = new Paint();
			LinearGradient shader = new LinearGradient
				(0, originalImage.getHeight(), 0, 
						bitmapWithReflection.getHeight()+ reflectionGap, 
						0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP);
			paint.setShader(shader);
			// Set the Transfer mode to be porter duff and destination in
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			canvas.drawRect(0, height, width, 
					bitmapWithReflection.getHeight()+ reflectionGap, paint);
		}
		return bitmapWithReflection;
	}

}
