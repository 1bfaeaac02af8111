/*
 * Draws the image flipped top to bottom, like a reflection, by wrapping ImageView's normal drawing
 * in a transformed canvas; the constructors all chain to the three-argument one.
 */
package com.pelvazo.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ReflectedImageView extends ImageView {

	public ReflectedImageView(Context context) {
		this(context, null);
	}
	
	public ReflectedImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ReflectedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		Matrix mat = new Matrix();
		// The three steps add up to a vertical flip: with width 100 and height 50, corner (0,0)
		// rotates to (100,50), mirrors to (-100,50), then shifts back to (0,50).
		mat.postRotate(180, getWidth() / 2, getHeight() /2 );
		//Scale it Horizontally
		mat.postScale(-1, 1);
		mat.postTranslate( getWidth(), 0.0f);
	    canvas.concat(mat);
		super.onDraw(canvas);
		// Restoring keeps the flip from affecting later drawing on the same canvas.
		canvas.restore();
	}

}
