/*
 * Marks the line being made the top item with a text appearance span, then lets the base scroller
 * scroll to it. One span object, built from the appearance resource given to the constructor, is
 * reused on every call.
 */
package com.motorola.cmp.views;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;

import com.motorola.cmp.common.AndroidUtils;

public class HighlightableTextListScrollerView extends TextListScroller {
    private final int mTextAppearanceRes;
    private TextAppearanceSpan mSpan;

    public HighlightableTextListScrollerView(Context context, AttributeSet attrs, int defStyle, int res) {
        super(context, attrs, defStyle);
        mTextAppearanceRes = res;
    }

    public HighlightableTextListScrollerView(Context context, AttributeSet attrs, int res) {
        super(context, attrs);
        mTextAppearanceRes = res;
    }

    public HighlightableTextListScrollerView(Context context, int res) {
        super(context);
        mTextAppearanceRes = res;
    }

    @Override
    protected void setTopItem(int index, boolean withAnimation, int delay) {
        // Built on the first call rather than in a constructor, together with the bold flag and
        // the 14 unit text size, so these setup steps run once.
        if (mSpan == null) {
            mSpan = new TextAppearanceSpan(getContext(), mTextAppearanceRes);
            setAssumeBold(true);
            setAssumeTextSize(AndroidUtils.getScaledPixels(getContext(), 14));
        }

        LyricHolder lyricHolder = getLyricHolder();
        SpannableStringBuilder strBuilder = lyricHolder.getStrBuilder();
        // Removes every span on the shared builder, the previous highlight included, so only the
        // new top line ends up styled.
        strBuilder.clearSpans();
        int stratOffset = lyricHolder.getStartOffsetForLine(index);
        int endOffset = lyricHolder.getEndOffsetForLine(index);
        // An offset of -1 or an empty range, such as start 10 and end 10, leaves the text
        // unhighlighted but still sets it.
        if (stratOffset != -1 && endOffset != -1 && endOffset > stratOffset) {
            strBuilder.setSpan(mSpan, stratOffset, endOffset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(strBuilder);

        super.setTopItem(index, withAnimation, delay);
    }

}
