/*
 * Shows a list of items as one scrolled text and keeps a chosen item's first line centred
 * vertically. LyricHolder turns the items into text under a blank header, wrapping each to at most
 * two display lines with a blank line after it, and maps each item to its text line. refresh()
 * feeds it the current width and shows its text whenever items are set or the view is laid out.
 * scrollTo is overridden to do nothing, so the view moves only through forceScrollTo. That happens
 * at once or through mScrollHandler, which steps toward a ScrollTask's target every DELAY ms.
 */
package com.motorola.cmp.views;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.motorola.cmp.common.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

public class TextListScroller extends TextView {

    /**
     * Time in ms an animated scroll takes; animateYTo divides the distance by it to get a speed.
     */
    private static final int ANIM_DURATION = 300;
    
    /**
     * Wait in ms before the first animation step moves the view.
     */
    private static final int DEFAULT_ANIM_DELAY = 50;

    private static final int DEFAULT_TOP_OFFSET = 0;

    private static final int DELAY = 10;

    private long mLastUpdateTime;

    private int mLastTopItemIndex = -1;

    private int mTopOffset = DEFAULT_TOP_OFFSET;
    
    /**
     * Each step moves by elapsed ms times the speed, capped at the target when scrolling down, and
     * repeats until the target is reached or passed. mLastUpdateTime is reset only when the view
     * moved, so steps too small to move a whole pixel add up.
     */
    private Handler mScrollHandler = new Handler() {
        public void handleMessage(Message msg) {
        	super.handleMessage(msg);
			
            long time = System.currentTimeMillis();
            long delta = time - mLastUpdateTime;

            ScrollTask task = (ScrollTask) msg.obj;
            
            if (delta > 0) {
                int newY = (int) (delta * task.getScrollVelocity())
                        + TextListScroller.this.getScrollY();
                if (newY > task.getScrollTarget())
                    newY = task.getScrollTarget();

                if (newY != TextListScroller.this.getScrollY()) {
                    forceScrollTo(getScrollX(), newY);
                    mLastUpdateTime = time;
                }
            }

            if ((TextListScroller.this.getScrollY() < task.getScrollTarget() && task
                    .getScrollVelocity() > 0)
                    || (TextListScroller.this.getScrollY() > task
                            .getScrollTarget() && task.getScrollVelocity() < 0)) {
                // Message.obtain copies the message, since the one being handled is recycled after
                // handleMessage returns.
                sendMessageDelayed(Message.obtain(msg), DELAY);
            }
        }
    };

    private LyricHolder mLyricHolder;
    
    public TextListScroller(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The holder measures with a copy of this view's paint, so wrapping matches the drawn text
        // until setAssumeBold or setAssumeTextSize change the copy.
        mLyricHolder = new LyricHolder(getPaint());
    }

    public TextListScroller(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextListScroller(Context context) {
        this(context, null, 0);
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Re-wraps the items for the laid-out width and puts the last top item back without
        // animation.
        refresh();
    }
    
    public void setTopOffset(int topOffset){
    	mTopOffset = AndroidUtils.getScaledPixels(getContext(),topOffset);
    }
    
    public void clearLyrics(){
    	forceScrollTo(getScrollX(), 0);
    	setItems(null);
    	setText(null);
    }
    
    public void setAssumeBold(boolean isBold) {
        // Changes only the holder's measuring paint, and takes effect at the next rebuild from new
        // items, header or width.
        mLyricHolder.setPaintBold(isBold);
    }
    
    public void setAssumeTextSize(float size) {
        mLyricHolder.setPaintSize(size);
    }
    
    public void setItems(List<? extends Object> items){
    	mLyricHolder.setLyricLines(items);
    	mLastTopItemIndex = -1;
    	forceScrollTo(getScrollX(), 0);
    	
    	refresh();
    }
    
    private void refresh() {
        int maxWidth = getWidth() - getPaddingLeft() - getPaddingRight();

        mLyricHolder.setMaxDisplayWidth(maxWidth);
        setText(mLyricHolder.getStrBuilder());
        
        setTopItem(mLastTopItemIndex, false);
    }

    protected LyricHolder getLyricHolder() {
        return mLyricHolder;
    }

    public void setTopItem(int topItem) {
        setTopItem(topItem, true);
    }

    //call super method to bypass scrollTo's doing nothing.
    public void forceScrollTo(int x, int y){
    	super.scrollTo(x, y);
    }
    
    //enforce the NOP.
    public void scrollTo(int x, int y){
    }
    
    public void setTopItem(int topItem, boolean withAnim) {
        setTopItem(topItem, withAnim, DEFAULT_ANIM_DELAY);
    }

    protected void setTopItem(int topItem, boolean withAnim, int animDelay) {
        mLastTopItemIndex = topItem;

        int scrollLine = mLyricHolder.getTextLineIndexForLine(mLastTopItemIndex);
        // -1 comes back for an index outside the item list, including the initial -1, and then no
        // scroll happens.
        if (scrollLine != -1) {
            scrollToLine(scrollLine, withAnim, animDelay);
        }
    }

    public void scrollToLine(int line) {
        scrollToLine(line, true);
    }

    public void scrollToLine(int line, boolean withAnim) {
        scrollToLine(line, withAnim, DEFAULT_ANIM_DELAY);
    }

    protected void scrollToLine(int line, boolean withAnim, int animDelay) {
    	mTopOffset = (getHeight()-getPaddingTop()-getPaddingBottom())/2 - getLineHeight()/2;
        // Only the line's y is clamped at 0; subtracting the offset can give a negative scroll.
        int y = Math.max(0, getYForLines(line)) - mTopOffset;

        if (y != getScrollY()) {
            if (withAnim) {
                animateYTo(y, animDelay);
            } else {
            	forceScrollTo(getScrollX(), y);
            }
        }
    }

    private int getYForLines(int lines) {
    	return Math.round(getLineHeight() * lines );
    }

    private boolean animateYTo(int y, int animDelay) {
        // Only one animation runs; a new target replaces any step still queued.
        mScrollHandler.removeMessages(0);

        long time = System.currentTimeMillis();
        int deltaScrollY = y - getScrollY();
        // Speed in px per ms. Example: going from 20 to 120 gives about 0.33, covering the gap in
        // 300 ms once the delay has passed.
        float velocity = deltaScrollY / ((float) ANIM_DURATION);

        ScrollTask scrollTask = new ScrollTask(y, velocity);

        // Setting the last update into the future keeps delta at or below 0 for the first
        // animDelay ms, so early steps do not move.
        mLastUpdateTime = time + animDelay;
        Message msg = Message.obtain(mScrollHandler, 0, scrollTask);
        msg.sendToTarget();

        return true;
    }
    
    public void setTopLines(String str){
    	mLyricHolder.setHeader(str);
    }

    /**
     * Builds the shown text from the items and records, for each item, the text line and character
     * offsets where it sits.
     */
    static class LyricHolder {

    	private static final String DEFAULT_HEADER = "\n\n\n\n\n";
        private ArrayList<String> mLines;
        private int mWidth;
        private TextPaint mPaint;
        private SpannableStringBuilder mStrBuilder;
        private int[] mLineIndexes;
        private String mHeader;
        
        /**
         * For each item, the first character and the index of the newline that closes the blank
         * line after it. Example: item "ab" under the default header starts at 5 and ends at 8.
         */
        private int[] mStartOffsets;
        private int[] mEndOffsets;

        public LyricHolder(TextPaint paint) {
            mPaint = null;
            mLines = new ArrayList<String>();
            mWidth = 0;
            mStrBuilder = new SpannableStringBuilder(); 
            mLineIndexes = new int[] {};
            mHeader = DEFAULT_HEADER;
            
            mStartOffsets = new int[] {};
            mEndOffsets = new int[] {};

            mPaint = new TextPaint(paint);
            reinit();
        }

        public SpannableStringBuilder getStrBuilder(){
        	return mStrBuilder;
        }
        
        public int getLinesCount() {
            return mLines.size();
        }
        
        public int getTextLineIndexForLine(int line) {
            if (line >= 0 && line < mLineIndexes.length) {
                return mLineIndexes[line];
            }
            
            return -1;
        }
        
        public int getStartOffsetForLine(int line) {
            if (line >= 0 && line < mStartOffsets.length) {
                return mStartOffsets[line];
            }
            
            return -1;
        }
        
        public int getEndOffsetForLine(int line) {
            if (line >= 0 && line < mEndOffsets.length) {
                return mEndOffsets[line];
            }
            
            return -1;
        }
        
        public void setLyricLines(List<? extends Object> items){
        	mLines = new ArrayList<String>();
        	if (items != null){
        		for (Object item : items) {
        			mLines.add(item.toString());
        		} 
        	}
        	reinit();
        }

        public void setMaxDisplayWidth(int maxWidth) {
            if (maxWidth < 0)
                maxWidth = 0;
            // Rebuilds only when the width changes; negative widths count as 0.
            if (maxWidth != mWidth) {
                mWidth = maxWidth;
                reinit();
            }
        }
        
        public void setHeader(String header) {
            mHeader = header;
            reinit();
        }

        private void reinit() {
            mLineIndexes = new int[mLines.size()];
            mStartOffsets = new int[mLines.size()];
            mEndOffsets = new int[mLines.size()];

            mStrBuilder.clear();
            mStrBuilder.clearSpans();
            
            if (mWidth <= 0) {
                for (int i = 0; i < mLines.size(); i++) {
                    mLineIndexes[i] = 0;
                    mStartOffsets[i] = 0;
                    mEndOffsets[i] = 0;
                }
            } else {
            	mStrBuilder.append(mHeader);
            	
                // Starts at the line count of mHeader.
                int lineCount = 0;
                for (int c = 0; c < mHeader.length(); c++) {
                    if (mHeader.charAt(c) == '\n')
                        lineCount++;
                }
                for (int i = 0; i < mLines.size(); i++) {
                	
                    String line = mLines.get(i);

                    mLineIndexes[i] = lineCount;
                    mStartOffsets[i] = mStrBuilder.length();
                    
                    boolean isDoubled = appendWrappedText(mPaint, line, mWidth, mStrBuilder);
                    mStrBuilder.append("\n");
                    
                    mEndOffsets[i] = mStrBuilder.length()-1;
                    
                    // A wrapped item takes two text lines plus the blank one after it; otherwise
                    // it takes one plus the blank line.
                    if(isDoubled){
                    	lineCount += 3;
                    } else {
                    	lineCount += 2;
                    }
                }
                mStrBuilder.append("\n\n\n");
            }
        }
        
        /**
         * Appends text on at most two display lines and reports whether it needed two.
         */
        private static boolean appendWrappedText(Paint paint, String text, int width, SpannableStringBuilder strBuilder) {
			boolean isDoubled = false;

			if (Math.round(paint.measureText(text)) <= width) {
				strBuilder.append(text + "\n");

			} else {
				isDoubled = true;

				int count = paint.breakText(text, true, width, null);

				String line = text.substring(0, count);
				// Breaks the first line at the last space that fits, or mid-word when none does.
				int idx = line.lastIndexOf(" ");

				if (idx < 0)
					idx = line.length();

				strBuilder.append(text.substring(0, idx) + "\n");

				count = paint.breakText(text, idx, text.length(), true, width,
						null);

				if (count > 0) {
					// Skips the space at idx, if any, that ended the first line.
					line = text.substring(text.charAt(idx) == ' ' ? idx + 1 : idx, idx + count);
				} else {
					line = "";
				}

				// Marks cut-off text by replacing the last three characters of the second line
				// with "...". Example: if ten characters fit the width, "hello big world again"
				// gives "hello big" and "world ...".
				if (idx + count < text.length() && line.length() >= 3) {
					strBuilder.append(line.substring(0, line.length() - 3) + "...\n");
				} else {
					strBuilder.append(line + "\n");
				}
			}
			
			return isDoubled;
        }

        public void setPaintBold(boolean shouldBold) {
            mPaint.setTypeface(shouldBold ? Typeface.DEFAULT_BOLD
                    : Typeface.DEFAULT);
        }
        
        public void setPaintSize(float size) {
            mPaint.setTextSize(size);
        }
    }

    /**
     * Target scroll y and speed in px per ms, read by each step of one animation.
     */
    static class ScrollTask {
        private final int mScrollTarget;

        private final float mScrollVelocity;

        public ScrollTask(int scrollTarget, float scrollVelocity) {
            this.mScrollTarget = scrollTarget;
            this.mScrollVelocity = scrollVelocity;
        }

        public int getScrollTarget() {
            return mScrollTarget;
        }

        public float getScrollVelocity() {
            return mScrollVelocity;
        }
    }
   
}
