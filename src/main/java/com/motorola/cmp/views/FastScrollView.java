/*
 * Draws a fast-scroll thumb over a child ListView and lets the user drag it to jump through the
 * list. Adding a ListView child makes this view its scroll listener; on each scroll where the
 * adapter agrees through FastScrollableAdapter, the thumb is placed in proportion to the first
 * visible row and mHideThumb is scheduled. A press on the visible thumb is intercepted, and the
 * moves that follow map the thumb position to a row, either through a letter A-Z or as a fraction
 * of the count, and select that row. Thumb position, drag state and letter are shared between the
 * scroll, touch and draw paths.
 */
package com.motorola.cmp.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * Wraps a ListView (its child) and, for adapters that ask for it, shows a thumb at the right edge
 * while the list scrolls. Dragging the thumb jumps through the list and shows the first letter
 * of the row reached.
 */
public class FastScrollView extends FrameLayout implements AbsListView.OnScrollListener,
        ViewGroup.OnHierarchyChangeListener {

    /**
     * Implemented by the list's adapter, possibly behind one WrapperListAdapter; moveThumb also
     * casts it to ListAdapter to get the count.
     */
    public interface FastScrollableAdapter {
        boolean useFastScroller();

        /** When true, the thumb picks a letter A-Z and getAlphaIndex gives its row. */
        boolean supportsAlphaJumping();

        /** Pixels from the list top at which a jumped-to row is placed. */
        int getTopOffset();

        /**
         * Used only without alpha jumping; gives the letter shown for the row at position, counted
         * without header rows.
         */
        char getFirstLetter(int position);

        /**
         * Returns the row for the letter, counted without header rows; a negative value means no
         * jump and no selection.
         */
        int getAlphaIndex(char letter);
    }

    /**
     * Milliseconds the thumb stays after the last scroll or after a drag ends.
     */
    private static final int HIDE_DELAY = 1500;

    private ListView mList;
    private boolean mThumbVisible;
    private boolean mDragging;
    /**
     * Top of the thumb in pixels, kept between 0 and the view height minus the thumb height.
     */
    private int mThumbY;
    /**
     * 0 means no letter, and the overlay is then skipped even during a drag.
     */
    private char mLetter;
    private final int mThumbW;
    private final int mThumbH;
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mOverlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLetterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    /**
     * Posted after each scroll and each release, and removed before being reposted, so only the
     * last one fires.
     */
    private final Runnable mHideThumb = new Runnable() {
        public void run() {
            mThumbVisible = false;
            invalidate();
        }
    };

    public FastScrollView(Context context) {
        this(context, null);
    }

    public FastScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mThumbW = (int) (24 * density);
        mThumbH = (int) (48 * density);
        mThumbPaint.setColor(0xAA888888);
        mOverlayPaint.setColor(0xCC000000);
        mLetterPaint.setColor(Color.WHITE);
        mLetterPaint.setTextSize(48 * density);
        mLetterPaint.setTextAlign(Paint.Align.CENTER);
        setWillNotDraw(false);
        // The ListView is found through this listener when it is added as a child, not at
        // construction.
        setOnHierarchyChangeListener(this);
    }

    public void onChildViewAdded(View parent, View child) {
        if (child instanceof ListView) {
            mList = (ListView) child;
            // Replaces any scroll listener set on the list before.
            mList.setOnScrollListener(this);
        }
    }

    public void onChildViewRemoved(View parent, View child) {
        if (child == mList) {
            mList = null;
            // Hides the thumb so that dispatchDraw no longer draws it for a list that is gone.
            mThumbVisible = false;
        }
    }

    private FastScrollableAdapter getScrollableAdapter() {
        if (mList == null) {
            return null;
        }
        ListAdapter adapter = mList.getAdapter();
        // Unwraps one level, such as the wrapper a ListView puts around its adapter when header or
        // footer views exist.
        if (adapter instanceof WrapperListAdapter) {
            adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
        }
        if (adapter instanceof FastScrollableAdapter && ((FastScrollableAdapter) adapter).useFastScroller()) {
            return (FastScrollableAdapter) adapter;
        }
        return null;
    }

    public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
        // Skips during a drag so the finger keeps control of the thumb, and when the whole list
        // fits; the latter also keeps the divisor below above zero.
        if (mDragging || totalCount <= visibleCount || getScrollableAdapter() == null) {
            return;
        }
        // Example: height 1000, thumb 96, first row 50 of 210 with 10 visible gives 904 * 50 / 200
        // = 226 pixels from the top; the last scroll position puts it at 904, the bottom.
        mThumbY = (getHeight() - mThumbH) * firstVisible / (totalCount - visibleCount);
        mThumbVisible = true;
        removeCallbacks(mHideThumb);
        postDelayed(mHideThumb, HIDE_DELAY);
        invalidate();
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw first, so the thumb and the letter overlay sit on top of the list.
        super.dispatchDraw(canvas);
        if (!mThumbVisible) {
            return;
        }
        int w = getWidth();
        mRect.set(w - mThumbW, mThumbY, w, mThumbY + mThumbH);
        // The corner radius is a quarter of the thumb width.
        canvas.drawRoundRect(mRect, mThumbW / 4f, mThumbW / 4f, mThumbPaint);
        if (mDragging && mLetter != 0) {
            float size = mLetterPaint.getTextSize() * 2;
            float cx = w / 2f;
            float cy = getHeight() / 2f;
            // A square overlay in the middle of the view, each side twice the text size.
            mRect.set(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2);
            canvas.drawRoundRect(mRect, size / 8, size / 8, mOverlayPaint);
            // Ascent is negative, so subtracting half of ascent plus descent puts the vertical
            // middle of the glyphs at cy.
            canvas.drawText(String.valueOf(mLetter), cx,
                    cy - (mLetterPaint.ascent() + mLetterPaint.descent()) / 2, mLetterPaint);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only a press inside the thumb's rectangle while it is shown starts a drag; other touches
        // reach the list as usual.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && mThumbVisible
                && ev.getX() >= getWidth() - mThumbW
                && ev.getY() >= mThumbY && ev.getY() <= mThumbY + mThumbH) {
            mDragging = true;
            removeCallbacks(mHideThumb);
            // Taking the down event sends it and the rest of the gesture to onTouchEvent here,
            // whose ACTION_DOWN case moves the thumb at once.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mDragging) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
            moveThumb(ev.getY());
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mDragging = false;
            // The thumb stays for HIDE_DELAY after release; mLetter keeps its value, but the
            // overlay needs mDragging and is no longer drawn.
            postDelayed(mHideThumb, HIDE_DELAY);
            invalidate();
            break;
        }
        return true;
    }

    private void moveThumb(float y) {
        FastScrollableAdapter adapter = getScrollableAdapter();
        if (adapter == null) {
            return;
        }
        // At least 1, so the fraction below never divides by zero when the view is no taller than
        // the thumb.
        int track = Math.max(1, getHeight() - mThumbH);
        // Centres the thumb on the finger and clamps it to the track.
        mThumbY = Math.max(0, Math.min(track, (int) y - mThumbH / 2));
        float fraction = (float) mThumbY / track;
        int count = ((ListAdapter) adapter).getCount();
        int position;
        if (adapter.supportsAlphaJumping()) {
            // Maps the track to 26 letters: fraction 0 gives A, 1 gives Z, and 0.5 gives 12.5,
            // rounded to 13, which is N.
            mLetter = (char) ('A' + Math.round(fraction * 25));
            position = adapter.getAlphaIndex(mLetter);
        } else {
            // Example: fraction 0.5 of 40 rows gives row 20, and fraction 1 gives 40, clamped to
            // 39; an empty adapter gives -1.
            position = Math.min(count - 1, (int) (fraction * count));
            // An empty list shows no letter.
            mLetter = position >= 0 ? adapter.getFirstLetter(position) : 0;
        }
        if (position >= 0) {
            // Adds the header count because adapter positions exclude header rows while ListView
            // positions include them.
            mList.setSelectionFromTop(position + mList.getHeaderViewsCount(), adapter.getTopOffset());
        }
        invalidate();
    }
}
