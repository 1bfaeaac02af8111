/*
 * Draws a slider from four stacked drawables: background, secondary progress, main progress and
 * thumb. Their bounds are recomputed from the progress values on every draw. The stack is built in
 * onSizeChanged once the view has a nonzero size, because its vertical offsets come from the
 * height, so onDraw needs that step to have run. Progress setters clamp to 0..max and request a
 * redraw. While the slider is seekable, touches set the progress from the touch x and pass it to
 * an optional listener.
 */
package com.motorola.cmp.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.motorola.cmp.R;
import com.motorola.cmp.common.AndroidUtils;

/**
 * HorizontalSlider.java - A better looking progress bar/slider control
 */
public class HorizontalSlider extends View {

    /**
     * Horizontal inset in unscaled units, read through getPadding; the thumb centre stays inside
     * this inset on each side.
     */
    private static final int PADDING = 6;

    private long mProgress = 0;
    private long mSecProgress = 0;
    private boolean mSeekable = true;

    private boolean mShowThumb = true;

    private LayerDrawable mLayers;
    private Context mCtx;
    /**
     * Upper bound for both progress setters, and the divisor of every fraction in getBoundsRect
     * and onTouchEvent.
     */
    private long mMax = 100;

    private int mThumb_width;
    private int mThumb_height;
    /**
     * Vertical offsets that centre the thumb and the background bars in the view height;
     * initLayers sets them.
     */
    private int mThumbMargTop;
    private int mTopPad;
    private int mBottomPad;

    private OnProgressTouchEvent mListener;

    public HorizontalSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mCtx = context;
    }

    public HorizontalSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalSlider(Context context) {
        this(context, null);
    }

    public void setSeekable(boolean seekable) {
        this.mSeekable = seekable;
    }

    /**
     * Layer order sets the draw order: index 0 is drawn first and the thumb at index 3 draws over
     * both bars. For example, a height of 40 with a background intrinsic height of 11 gives a top
     * pad of 14 and a bottom pad of 15, the odd pixel going to the bottom.
     */
    private void initLayers() {
        Drawable[] layers = new Drawable[4];
        layers[0] = mCtx.getResources().getDrawable(R.drawable.slider_bg);
        layers[1] = mCtx.getResources().getDrawable(R.drawable.slider_color_light);
        layers[2] = mCtx.getResources().getDrawable(R.drawable.slider_color);
        layers[3] = mCtx.getResources().getDrawable(R.drawable.slider_thumb);

        mThumb_width = layers[3].getIntrinsicWidth();
        mThumb_height = layers[3].getIntrinsicHeight();
        mThumbMargTop = (getHeight() - mThumb_height) / 2;

        int bg_height = layers[0].getIntrinsicHeight();
        mTopPad = (getHeight() - bg_height) / 2;
        mBottomPad = getHeight() - bg_height - mTopPad;

        mLayers = new LayerDrawable(layers);
        mLayers.setId(2, 2);
    }

    /**
     * Sets the current progress to the specified value.
     * 
     * @param progress the new progress, between 0 and {@link #getMax()}
     */
    public void setProgress(long progress) {
        if (progress < 0) {
            progress = 0;
        } else if (progress > mMax) {
            progress = mMax;
        }

        mProgress = progress;
        postInvalidate();
    }

    /**
     * Gets the current progress.
     * 
     * @return the current progress, between 0 and {@link #getMax()}
     */
    public long getProgress() {
        return mProgress;
    }

    /**
     * Sets the current secondary progress to the specified value.
     * 
     * @param secProgress the new secondary progress, between 0 and {@link #getMax()}
     */
    public void setSecondaryProgress(long secProgress) {
        if (secProgress < 0) {
            secProgress = 0;
        } else if (secProgress > mMax) {
            secProgress = mMax;
        }

        mSecProgress = secProgress;
        postInvalidate();
    }

    /**
     * Gets the current secondary progress.
     * 
     * @return the current secondary progress, between 0 and {@link #getMax()}
     */
    public long getSecondaryProgress() {
        return mSecProgress;
    }

    public int getPadding() {
        return AndroidUtils.getScaledPixels(getContext(), PADDING);
    }

    /**
     * Layer indices that onDraw walks in order; each one matches a case in getBoundsRect.
     */
    private static final int[] IDS = new int[] {
            0, 1, 2, 3
    };

    /**
     * Bars 0 to 2 start at x 0 and are inset vertically by the pads. The thumb is placed on the
     * width less padding on both sides. Any index outside 0 to 3 gives null.
     */
    private Rect getBoundsRect(int layer) {
        Rect rect;
        float width = getWidth() - getPadding() * 2;

        switch (layer) {
            case 0:
                rect = new Rect(0, mTopPad, this.getWidth(), getHeight() - mBottomPad);
                break;
            case 1: {
                // For example, secondary progress 30 of 100 on a 200 pixel view ends at x 60.
                int left_sec = Math.round((getSecondaryProgress() / (float) mMax) * getWidth());
                rect = new Rect(0, mTopPad, left_sec, getHeight() - mBottomPad);
                break;
            }
            case 2: {
                int left_main = Math.round((getProgress() / (float) mMax) * getWidth());
                int padding = 0;
                if (mShowThumb) {
                    // Shifts the bar end from +padding/2 at progress 0 to -padding/2 at max. For
                    // example, padding 12 and progress 50 of 100 give round(-6 + 6) = 0.
                    padding = Math.round(((float) -getPadding() * getProgress() / mMax)
                            + (getPadding() / 2f));
                }
                rect = new Rect(0, mTopPad, left_main + padding, getHeight() - mBottomPad);
                break;
            }
            case 3:
                if (mShowThumb) {
                    // For example, with width 200 and padding 12 the travel is 176; progress 25 of
                    // 100 gives 44, so the thumb is centred at x 56.
                    int left_thumb = Math.round((getProgress() / (float) mMax) * width);
                    rect = new Rect(getPadding() + left_thumb - mThumb_width / 2, mThumbMargTop,
                            getPadding() + left_thumb + mThumb_width / 2, mThumbMargTop
                                    + mThumb_height);
                    break;
                } else {
                    // An empty rect hides the thumb while it stays in the layer stack.
                    rect = new Rect(0, 0, 0, 0);
                    break;
                }
            default:
                rect = null;
        }

        return rect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i : IDS) {
            mLayers.getDrawable(i).setBounds(getBoundsRect(i));
        }
        mLayers.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the parent's offered sizes whatever the spec mode is.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec));
    }

    public void setOnProgressTouchEventListener(OnProgressTouchEvent l) {
        mListener = l;
    }

    public void setMax(long max) {
        mMax = max;
    }

    public long getMax() {
        return mMax;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Zero sizes are skipped so the pads are never computed from a view with no height.
        if (w > 0 && h > 0) {
            initLayers();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result;

        // While seekable, every event is consumed and reported to the listener, UP and CANCEL
        // included; only DOWN and MOVE change the progress.
        if (mSeekable) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                float x_mouse = event.getX() - getPadding();
                float width = getWidth() - getPadding() * 2;

                // For example, width 200, padding 12 and touch x 100 give (88 / 176) * 100 = 50.
                // Negative results become 0 here, and setProgress caps values above max.
                int progress = Math.round(mMax * (x_mouse / width));
                if (progress < 0) {
                    progress = 0;
                }

                this.setProgress(progress);
            }

            if (mListener != null) {
                mListener.onProgressMouseEvent(this, event, this.getProgress());
            }
            result = true;
        } else {
            // When not seekable, default View handling applies and the listener gets nothing.
            result = super.onTouchEvent(event);
        }

        return result;
    }

    /**
     * Receives each touch while seekable, along with the progress after that event was applied.
     */
    public interface OnProgressTouchEvent {

        void onProgressMouseEvent(View view, MotionEvent event, long progress);
    }
}
