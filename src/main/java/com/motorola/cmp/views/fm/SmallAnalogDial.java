package com.motorola.cmp.views.fm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.motorola.cmp.fm.FMSettings;

/**
 * A frequency scale with a red needle at the current frequency (kHz). This dial shows the whole
 * band of the FM region; ScrollableDialView shows the part around the needle.
 */
public class SmallAnalogDial extends View {
    protected final FMSettings mSettings;
    protected final float mDensity;
    protected int mFreq;
    private final Paint mScalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mNeedlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SmallAnalogDial(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSettings = FMSettings.getDefaultInstance(context);
        mDensity = getResources().getDisplayMetrics().density;
        mScalePaint.setColor(Color.LTGRAY);
        mScalePaint.setStrokeWidth(mDensity);
        mScalePaint.setTextSize(12 * mDensity);
        mScalePaint.setTextAlign(Paint.Align.CENTER);
        mNeedlePaint.setColor(Color.RED);
        mNeedlePaint.setStrokeWidth(2 * mDensity);
    }

    public void setCurrentFreq(int freq) {
        mFreq = freq;
        invalidate();
    }

    /** The kHz the view's width shows: the band with half a MHz either side. */
    protected float getSpan() {
        return mSettings.getMaxFreq() - mSettings.getMinFreq() + 1000;
    }

    /** The frequency at the left edge. */
    protected float getLeftFreq() {
        return mSettings.getMinFreq() - 500;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        if (w == 0 || h == 0) {
            return;
        }
        int min = mSettings.getMinFreq();
        int max = mSettings.getMaxFreq();
        float left = getLeftFreq();
        float span = getSpan();
        float pxPerKHz = w / span;
        // ticks at least 6 dp apart, labels (whole MHz) at least three text sizes apart
        int tick = 100;
        while (tick * pxPerKHz < 6 * mDensity) {
            tick *= tick % 500 == 0 ? 2 : 5;
        }
        int label = Math.max(1000, tick);
        while (label * pxPerKHz < 3 * mScalePaint.getTextSize()) {
            label *= 2;
        }
        for (int f = (int) Math.ceil(left / tick) * tick; f <= left + span; f += tick) {
            if (f < min || f > max) {
                continue;
            }
            float x = (f - left) * pxPerKHz;
            boolean labelled = f % label == 0;
            canvas.drawLine(x, 0, x, h * (labelled ? 0.45f : 0.25f), mScalePaint);
            if (labelled) {
                canvas.drawText(String.valueOf(f / 1000), x, h - mScalePaint.descent(), mScalePaint);
            }
        }
        if (mFreq > 0) {
            float x = (mFreq - left) * pxPerKHz;
            canvas.drawLine(x, 0, x, h, mNeedlePaint);
        }
    }
}
