package com.motorola.cmp.views.fm;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.motorola.cmp.fm.FMUtils;

/**
 * The tuning dial: a part of the band scale with the needle fixed in the middle. Dragging moves
 * the scale; on release the dial settles on the nearest valid channel. The listener hears
 * onTuneChanged(false, ...) when a drag starts and onTuneChanged(true, freq) when the dial has
 * settled after a drag or an animated setFrequency.
 */
public class ScrollableDialView extends SmallAnalogDial {

    public interface OnTuneChangedListener {
        void onTuneChanged(boolean tuned, int nearestValidFreq);
    }

    /* 100 kHz of scale take this many dp */
    private static final float DP_PER_100_KHZ = 12;
    private static final int SETTLE_MS = 200;

    private OnTuneChangedListener mListener;
    private ValueAnimator mAnimator;
    private float mDownX;
    private int mDownFreq;

    public ScrollableDialView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTuneChangedListener(OnTuneChangedListener listener) {
        mListener = listener;
    }

    /** Moves the needle to freq (kHz), animated over animMs when that is above 0. */
    public void setFrequency(final int freq, int animMs) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        if (animMs <= 0 || mFreq <= 0) {
            setCurrentFreq(freq);
            return;
        }
        mAnimator = ValueAnimator.ofInt(mFreq, freq).setDuration(animMs);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                setCurrentFreq((Integer) animation.getAnimatedValue());
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mCancelled && mListener != null) {
                    mListener.onTuneChanged(true, freq);
                }
            }
        });
        mAnimator.start();
    }

    private float pxPerKHz() {
        return DP_PER_100_KHZ * mDensity / 100;
    }

    @Override
    protected float getSpan() {
        return getWidth() / pxPerKHz();
    }

    @Override
    protected float getLeftFreq() {
        return mFreq - getSpan() / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mAnimator != null) {
                    mAnimator.cancel();
                }
                mDownX = event.getX();
                mDownFreq = mFreq;
                getParent().requestDisallowInterceptTouchEvent(true);
                if (mListener != null) {
                    mListener.onTuneChanged(false, FMUtils.nearestValidFreq(getContext(), mFreq));
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                int freq = mDownFreq + (int) ((mDownX - event.getX()) / pxPerKHz());
                setCurrentFreq(Math.max(mSettings.getMinFreq(), Math.min(mSettings.getMaxFreq(), freq)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setFrequency(FMUtils.nearestValidFreq(getContext(), mFreq), SETTLE_MS);
                return true;
        }
        return super.onTouchEvent(event);
    }
}
