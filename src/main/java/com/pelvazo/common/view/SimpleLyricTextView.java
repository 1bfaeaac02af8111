/*
 * Shows song lyrics as one spannable text, colours the current line apart from earlier and later
 * ones, and scrolls the parent ScrollView to keep that line in view. When the lyrics status
 * reports success, initList builds the text and records where each lyric starts. moveLyrics then
 * moves the prev, selected and next spans to match those offsets and calls scrollToCurrentLine,
 * which either jumps or starts a timed smooth scroll that reposts itself. Touch or D-pad input on
 * the parent ScrollView pauses automatic scrolling, and manualScrollRunnable resumes it after a
 * delay. Subclasses supply the text shown for each failing status.
 */
package com.pelvazo.common.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.pelvazo.common.model.LyricLine;
import com.pelvazo.common.model.SongLyrics;

import java.util.List;

public abstract class SimpleLyricTextView extends AbsLyricView implements
		OnTouchListener, OnKeyListener {

	private static final int DEFAULT_PROGRESS_BAR_ID = 0;
	private static final int DEFAULT_VISIBLE_PREV_LINES_COUNT = 2;
	/**
	 * All three are milliseconds: a smooth scroll steps every 50 ms and ends after 500 ms, which
	 * is about ten steps, and manual input pauses automatic scrolling for 7000 ms.
	 */
	private static final int SCROLL_DELAY = 50;
	private static final int SCROLL_TIME = 500;
	private static final int MANUAL_SCROLL_DELAY = 7000;

	// Default Font Style
	private static final int DEFAULT_SEL_COLOR = 0xFFE37B24;
	private static final int DEFAULT_PREV_COLOR = 0xFFBBBBBB;
	private static final int DEFAULT_NEXT_COLOR = 0xFFFFFFFF;
	private static final int DEFAULT_SEL_FONT_STYLE = Typeface.BOLD;
	private static final int DEFAULT_PREV_FONT_STYLE = Typeface.NORMAL;
	private static final int DEFAULT_NEXT_FONT_STYLE = Typeface.NORMAL;

	// Member Variable
	private int[] mTimeMarksPos = null;
	/**
	 * The buffer is the TextView's own text, so span changes made on it show in the view. The
	 * offsets array above holds one entry per lyric plus a final entry for the total length.
	 */
	private Spannable mSpannStr = null;
	private TextView mText;
	private View mProgress;
	private ScrollView mScrollView = null;
	/**
	 * Holds the smooth-scroll step that is running, or null when none is running; a step reposts
	 * itself only while this field is non-null.
	 */
	private Runnable mScrollRunnable = null;
	/**
	 * Index into the offsets array, used by scrollToCurrentLine.
	 */
	private int mCurrentLineIndex = 0;
	/**
	 * mEnableScroll is false while the user is scrolling by hand. mNeverScroll stops input
	 * handlers from scheduling the resume.
	 */
	private boolean mEnableScroll = true;
	private boolean mNeverScroll = false;
	private boolean mAnimEnabled = true;

	// DEFAULT THEME
	protected CharacterStyle mSelMarkerColorStyle = new ForegroundColorSpan(
			DEFAULT_SEL_COLOR);
	protected CharacterStyle mPrevMarkerColorStyle = new ForegroundColorSpan(
			DEFAULT_PREV_COLOR);
	protected CharacterStyle mNextMarkerColorStyle = new ForegroundColorSpan(
			DEFAULT_NEXT_COLOR);
	protected CharacterStyle mSelMarkerFontStyle = new StyleSpan(
			DEFAULT_SEL_FONT_STYLE);
	protected CharacterStyle mPrevMarkerFontStyle = new StyleSpan(
			DEFAULT_PREV_FONT_STYLE);
	protected CharacterStyle mNextMarkerFontStyle = new StyleSpan(
			DEFAULT_NEXT_FONT_STYLE);
	/**
	 * Counts text layout lines, not lyrics; each lyric takes at least two layout lines because of
	 * the blank line after it.
	 */
	protected int mVisiblePrevLinesCount = DEFAULT_VISIBLE_PREV_LINES_COUNT;

	
	public SimpleLyricTextView(Context context
			, ParamsProvider paramsProvider) {
		this(context, paramsProvider, (AttributeSet)null);
	}
	
	/**
	 * Adds a full-width TextView and a hidden, centred ProgressBar; both are built from the same
	 * attrs.
	 */
	public SimpleLyricTextView(Context context, 
			AbsLyricView.ParamsProvider paramsProvider,
			AttributeSet attrs) {
		super(context, paramsProvider, attrs);
		mText = new TextView(context, attrs);
		addView(mText
				, new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.FILL_PARENT
						, FrameLayout.LayoutParams.WRAP_CONTENT));
		mProgress = new ProgressBar(context, attrs);
		mProgress.setVisibility(View.GONE); // Initially gone
		mProgress.setId(DEFAULT_PROGRESS_BAR_ID);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        addView(mProgress, lp);
	}
	
	/**
	 * Joins every lyric with a blank line and stores the start offset of each one. For example,
	 * lyrics rendered as "ab" and "c" give "ab\n\nc\n\n" and offsets {0, 4, 7}.
	 */
	private void initList() {
		List<LyricLine> lines = getLyrics().getAllLyrics();
		int size = lines.size();
		mTimeMarksPos = new int[size + 1];
		mText.setGravity(Gravity.TOP | Gravity.LEFT);
		final StringBuilder sb = new StringBuilder();
		mTimeMarksPos[0] = 0;
		for (int i = 0; i < size; i++) {
			LyricLine lyric = lines.get(i);
			sb.append(lyric.toString() + "\n\n");
			mTimeMarksPos[i + 1] = sb.length();
		}
		// SPANNABLE makes getText return a Spannable, which the cast on the next line relies on.
		mText.setText(sb.toString(), BufferType.SPANNABLE);
		mSpannStr = (Spannable) mText.getText();
		mText.setGravity(Gravity.CENTER_HORIZONTAL);
		// Default Color Span
		if (mSpannStr.length() > 0) {
			// Every line starts out styled as upcoming; empty lyrics get no span.
			mSpannStr.setSpan(mNextMarkerColorStyle, 0, mSpannStr.length()
					, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			mSpannStr.setSpan(mNextMarkerFontStyle, 0, mSpannStr.length()
					, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
	
	private void showError(int state) {
        mText.setGravity(Gravity.CENTER);
        mText.setText(getNoLyricString(state));
	}
	
	private void showProgress(boolean show) {
        if (mProgress != null) {
            mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
	
	/**
	 * Scrolls linearly in time toward dest. For example, going from 0 to 1000 gives 2 px/ms, so
	 * the view is at 200 after 100 ms and lands exactly on 1000 after 500 ms. overrideMode lets
	 * the scroll run even while manual scrolling has turned mEnableScroll off.
	 */
	private void startLyricSmoothScroll(final int dest, boolean overrideMode) {
        // Cancels any running scroll so two step chains never move the view at once.
        stopLyricSmoothScroll();
        if (mScrollView == null || !(mEnableScroll || overrideMode)) {
            return;
        }
        final int original = mScrollView.getScrollY();
        final int toY = dest;
        // The float cast keeps fractions: 300 px over 500 ms gives 0.6 px/ms rather than 0.
        final float speed = (float)(dest - original) / SCROLL_TIME;
        
        final long t1 = System.currentTimeMillis();
        mScrollRunnable = new Runnable() {
			@Override
            public void run() {
				if (mScrollView == null) {
					return;
				}
				long t = System.currentTimeMillis() - t1;
				// Once the duration has passed, the step jumps to the exact target and does not
				// repost, which ends the chain.
				if (t > SCROLL_TIME) {
					mScrollView.scrollTo(0, toY);
				} else {
					mScrollView.scrollTo(0, (int)(speed * t) + original);
                    if (mScrollRunnable != null) {
                        postDelayed(mScrollRunnable, SCROLL_DELAY);
                    }
				}
            }
        };
        post(mScrollRunnable);
	}
	
	/**
	 * Removes the pending step and clears the field, so a step that is already running will not
	 * repost either.
	 */
	private void stopLyricSmoothScroll() {
        if (mScrollRunnable != null) {
            removeCallbacks(mScrollRunnable);
            mScrollRunnable = null;
        }
    }
	@Override
	protected void clearLyrics() {
        mText.setText("");
    }
	
    /**
     * Returns the position of the lyric line that getNextLyricLine picks for this time, or -1 when
     * there is none.
     */
    public long currentLinePos(long time) {
        LyricLine line = getLyrics().getNextLyricLine(time);
        return line != null ? line.getPosition() : -1;
    }
	
	protected abstract String getNoLyricString(int state);

	/**
	 * Splits the text into three ranges: [0, start of current) gets the prev styles, [current
	 * start, next start) gets the selected styles, and [next start, end) gets the next styles.
	 * With offsets {0,4,7,10} and current 1, these are 0-4, 4-7 and 7-10. currentLyricLine must be
	 * below the number of lyrics, since currentLyricLine + 1 indexes the offsets array.
	 */
	@Override
	protected void moveLyrics(int prevLyricLine, int currentLyricLine) {
		// set color span
        if (mSpannStr != null && mTimeMarksPos != null) {
        	// Removing all six spans first matters because an empty range below is skipped;
        	// without this, its span would stay at its old position.
        	mSpannStr.removeSpan(mSelMarkerColorStyle);
            mSpannStr.removeSpan(mPrevMarkerColorStyle);
            mSpannStr.removeSpan(mNextMarkerColorStyle);
            mSpannStr.removeSpan(mSelMarkerFontStyle);
            mSpannStr.removeSpan(mPrevMarkerFontStyle);
            mSpannStr.removeSpan(mNextMarkerFontStyle);
            
            int end = mTimeMarksPos[0];
            int start = mTimeMarksPos[currentLyricLine];
            if (end >= 0 && start > end) {
            	mSpannStr.setSpan(mPrevMarkerColorStyle, end, start
            			, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            	mSpannStr.setSpan(mPrevMarkerFontStyle, end, start
            			, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            
            end = mTimeMarksPos[currentLyricLine];
            start = mTimeMarksPos[currentLyricLine + 1];
            if (end >= 0 && start > end) {
            	mSpannStr.setSpan(mSelMarkerColorStyle, end, start
            			, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            	mSpannStr.setSpan(mSelMarkerFontStyle, end, start
            			, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            end = mTimeMarksPos[currentLyricLine + 1];
            start = mTimeMarksPos[mTimeMarksPos.length - 1];
            if (end >= 0 && start > end) {
            	mSpannStr.setSpan(mNextMarkerColorStyle, end, start
            			, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            	mSpannStr.setSpan(mNextMarkerFontStyle, end, start
            			, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // Position
        mCurrentLineIndex = currentLyricLine;
        // Animates only when moving ahead by exactly one line; any other jump snaps straight to
        // the line.
        scrollToCurrentLine(false, currentLyricLine - prevLyricLine == 1);
	}
	
	 /**
	  * Hooks up only when the direct parent is a ScrollView. Otherwise mScrollView stays null and
	  * every scroll request does nothing.
	  */
	 @Override
     protected void onAttachedToWindow() {
		 super.onAttachedToWindow();
         if (getParent() != null && getParent() instanceof ScrollView) {
             mScrollView = (ScrollView)getParent();
             mScrollView.setOnTouchListener(this);
             mScrollView.setOnKeyListener(this);
             mEnableScroll = true;
         }
     }
	 
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Cancels the scroll and releases the ScrollView's listeners and reference.
		stopLyricSmoothScroll();
        if (mScrollView != null) {
            mScrollView.setOnTouchListener(null);
            mScrollView.setOnKeyListener(null);
            mScrollView = null;
        }
	}
	
	/**
	 * Up and down keys pause automatic scrolling and restart the 7-second resume timer. Returning
	 * false leaves the key for the ScrollView to handle.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_DPAD_UP
				|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN) && !mNeverScroll) {
			stopLyricSmoothScroll();
			mEnableScroll = false;
			removeCallbacks(manualScrollRunnable);
			postDelayed(manualScrollRunnable, MANUAL_SCROLL_DELAY);
		}
        return false;
    }
	
	@Override
	protected void onLyricsStatusChanged(SongLyrics lyrics, int status) {
		super.onLyricsStatusChanged(lyrics, status);
		// Statuses 0 and 7 build the text, status 1 shows the progress bar, and any other status
		// shows the subclass's error text.
		switch (status) {
        case 0:
        case 7:
        	initList();
        	showProgress(false);
            break;
        case 1:
        	showProgress(true);
            break;
        default:
        	showError(status);
        	showProgress(false);
            break;
        }
	}

	 /**
	  * Any touch pauses scrolling and cancels a pending resume. Only ACTION_UP schedules a new
	  * resume, so scrolling stays off while a finger is down; with automatic scrolling disabled,
	  * nothing here turns it back on.
	  */
	 @Override
    public boolean onTouch(View v, MotionEvent event) {
        stopLyricSmoothScroll();
        mEnableScroll = false;

        removeCallbacks(manualScrollRunnable);
        if (event.getAction() == MotionEvent.ACTION_UP && !mNeverScroll) {
        	postDelayed(manualScrollRunnable, MANUAL_SCROLL_DELAY);
        }
        return false;
    }
	 
	 @Override
	protected boolean restoreState(AbsLyricViewState state) {
		// Reports success without reading the state.
		return true;
	}
	
	public void scrollToCurrentLine(boolean overrideMode, boolean animate) {
        if (mTimeMarksPos != null) {
            int i = Math.min(mCurrentLineIndex, mTimeMarksPos.length - 1);
            int charIndex = Math.max(0, mTimeMarksPos[i] - 1);
            int line = Math.max(0, mText.getLayout().getLineForOffset(charIndex)
            		- mVisiblePrevLinesCount); // Keep some previous lines above
            int py = mText.getLayout().getLineTop(line);
            if (line > 0) { // Make sure previous remains visible
            	py += mText.getLineHeight() * 2 / 3;
            }
            // Animation needs both the caller's flag and setSmoothAnimationsEnabled. The jump
            // branch applies the same enable-or-override gate that startLyricSmoothScroll checks.
            if (animate && mAnimEnabled) {
                startLyricSmoothScroll(py, overrideMode);
            } else if (mScrollView != null && (mEnableScroll || overrideMode)) {
                mScrollView.scrollTo(0, py);
            }
        }
    }
	
	public void setAutomaticScrollingEnabled(boolean on) {
        mNeverScroll = !on;
    }
	
	/**
	 * Each style setter detaches the old span so it does not linger in the text; the new one is
	 * applied at the next moveLyrics.
	 */
	public final void setNextMarkerColorStyle(CharacterStyle nextMarkerSpan) {
		if (mSpannStr != null) mSpannStr.removeSpan(mNextMarkerColorStyle);
		mNextMarkerColorStyle = nextMarkerSpan;
	}

	public final void setNextMarkerFontStyle(CharacterStyle nextMarkerSpan) {
		if (mSpannStr != null) mSpannStr.removeSpan(mNextMarkerFontStyle);
		this.mNextMarkerFontStyle = nextMarkerSpan;
	}

	public final void setPrevMarkerColorStyle(CharacterStyle prevMarkerSpan) {
		if (mSpannStr != null) mSpannStr.removeSpan(mPrevMarkerColorStyle);
		mPrevMarkerColorStyle = prevMarkerSpan;
	}

	public final void setPrevMarkerFontStyle(CharacterStyle prevMarkerSpan) {
		if (mSpannStr != null) mSpannStr.removeSpan(mPrevMarkerFontStyle);
		this.mPrevMarkerFontStyle = prevMarkerSpan;
	}

	/**
	 * The new view takes over the old one's visibility and the old one is hidden; the new view is
	 * not added to this layout here.
	 */
	public void setProgressBar(View view) {
        if (mProgress != view) {
            View old = mProgress;
            mProgress = view;
            if (old != null) {
                mProgress.setVisibility(old.getVisibility());
                old.setVisibility(View.GONE);
            }
        }
    }

	public final void setSelMarkerColorStyle(CharacterStyle selMarkerSpan) {
		if (mSpannStr != null) mSpannStr.removeSpan(mSelMarkerColorStyle);
		mSelMarkerColorStyle = selMarkerSpan;
	}

	public final void setSelMarkerFontStyle(CharacterStyle selMarkerSpan) {
		if (mSpannStr != null) mSpannStr.removeSpan(mSelMarkerFontStyle);
		this.mSelMarkerFontStyle = selMarkerSpan;
	}
	
	public void setSmoothAnimationsEnabled(boolean on) {
        mAnimEnabled = on;
    }
	
	/**
	 * Runs after the manual-scroll pause: it turns automatic scrolling back on and scrolls to the
	 * current line, animated if animations are enabled.
	 */
	private Runnable manualScrollRunnable = new Runnable() {
        
		@Override
        public void run() {
            mEnableScroll = true;
            scrollToCurrentLine(true, true); // Force a scroll to current line
        }
    };
}
