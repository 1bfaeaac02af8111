/*
 * Shows the strings of an array one after another, advancing every mDelay milliseconds through a
 * Runnable that reposts itself on the view's message queue. setText and regaining window focus
 * cancel any pending post before posting again, so only one cycle runs at a time. Losing focus
 * stops the cycle.
 */
package com.motorola.cmp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

public class TextArraySwitcher extends TextSwitcher implements Runnable,
		ViewSwitcher.ViewFactory {

	/**
	 * Milliseconds between strings; setDelay applies from the next repost.
	 */
	private long mDelay = 4500;
	private int mTextSize = 16;

	private Context mCtx;

	private String[] mStrings;

	private int mIndex;

	public TextArraySwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
		mCtx = context;
		setFactory(this);
	}

	public void setText(String[] strings) {
		stopUpdateThread();
		mStrings = strings;
		mIndex = 0;
		startUpdateThread();
	}

	public void setAnimations(int inResource, int outResource) {
		this.setInAnimation(AnimationUtils.loadAnimation(mCtx, inResource));
		this.setOutAnimation(AnimationUtils.loadAnimation(mCtx, outResource));
	}

	public void setDelay(long d) {
		mDelay = d;
	}

	private synchronized void stopUpdateThread() {
		removeCallbacks(this);
	}

	private synchronized void startUpdateThread() {
		post(this);
	}

	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);

		if (hasWindowFocus) {
			stopUpdateThread();
			startUpdateThread();
		} else {
			stopUpdateThread();
		}
	}

	public void run() {

		// A null or empty array sets no text and posts nothing, ending the cycle.
		if (mStrings != null && mStrings.length > 0) {
			// Wraps after the last string: with three strings, index 3 resets to 0.
			if (mIndex > mStrings.length - 1) {
				mIndex = 0;
			}
			super.setText(mStrings[mIndex++]);
			postDelayed(this, mDelay);
		}
	}

	public View makeView() {
		TextView t = new TextView(mCtx);
		t.setTextSize(mTextSize);
		t.setTextColor(0xFFFFFFFF);
		return t;
	}

}
