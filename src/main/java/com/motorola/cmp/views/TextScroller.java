/*
 * Shows one line of text and, when it is wider than the view, scrolls it back and forth one pixel
 * every 50 ms, pausing 2 s at each end. setText measures the text and starts the cycle. run moves
 * the scroll offset and reposts itself on the view's queue, and window focus starts or stops it.
 */
package com.motorola.cmp.views;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextScroller extends TextView implements Runnable {

	private static final int SCROLL_DELAY = 50;
	private static final int STOP_SCROLL_DELAY = 2000;
	
	private static final int SCROLL_AMMOUNT = 1;

	private String mText;
	private int mTextWidth;
	private int mScrollDx;

	public TextScroller(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setHorizontallyScrolling(true);
		setEllipsize(null);
		setSingleLine();
	}

	public TextScroller(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TextScroller(Context context) {
		this(context, null);
	}

	// Utility to start and stop the scroll thread
	private synchronized void stopUpdateThread() {
		removeCallbacks(this);
	}

	private synchronized void startUpdateThread() {
		post(this);
	}

	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		if (hasWindowFocus) {
			startUpdateThread();
		} else {
			stopUpdateThread();
		}
	}

	public void setText(String text) {
		// Newlines are removed to keep one line; unchanged text skips the reset so a running
		// scroll continues.
		text = text.toString().replace("\n", "");
		if (!text.equals(mText)) {
			super.setText(text);
			stopUpdateThread();

			mText = text;
			mTextWidth = getTextWidth(getPaint(), text);
			mScrollDx = SCROLL_AMMOUNT;
			scrollTo(0, 0);
			
			if (mTextWidth > getWidth())
			  startUpdateThread();
		}
	}

	/**
	 * Sums the per-character advance widths and rounds the total to whole pixels.
	 */
	private int getTextWidth(Paint p, String s) {
		float[] widths = new float[s.length()];
		p.getTextWidths(s, widths);
		float loc_widthf = 0;
		for (float w : widths) {
			loc_widthf += w;
		}
		return Math.round(loc_widthf);
	}

	public void run() {
		if (mText != null && mText.length() > 0) {
			// don't scroll if our text is smaller than the view
			int maxWidth = mTextWidth - getWidth();
			// Example: 300 px of text in a 200 px view gives maxWidth 100. Scrolling runs right
			// until scrollX 101 exceeds it, pauses, then turns back at scrollX -1.
			if (maxWidth < 0) {
				stopUpdateThread();
			} else {
				scrollBy(mScrollDx, 0);
				boolean paused = false;
				if (getScrollX() > maxWidth) {
					mScrollDx = -SCROLL_AMMOUNT;
					paused = true;
				} else if (getScrollX() < 0) {
					mScrollDx = SCROLL_AMMOUNT;
					paused = true;
				}

				// Removing pending posts first keeps a single callback queued even if focus
				// changes posted extra ones.
				removeCallbacks(this);
				if (paused)
					postDelayed(this, STOP_SCROLL_DELAY);
				else
					postDelayed(this, SCROLL_DELAY);
			}
		} else {
			stopUpdateThread();
		}
	}

}
