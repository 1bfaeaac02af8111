/*
 * Shows a song's lyrics in a scroller that highlights the top line. A spinner, an error text and a
 * sync indicator are layered with it in one relative layout. Lyrics status changes choose which of
 * scroller, spinner or error is visible. Status 1 shows the spinner; 0 and 7 load every line and
 * move to the line for the current position; 8 and all other statuses show an error message. The
 * scroller's padding depends on whether the lyrics have timing, and it is reapplied after status
 * changes and after state restore. Line moves animate only between neighbouring lines.
 */
package com.motorola.cmp.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.motorola.cmp.R;
import com.motorola.cmp.common.SongLyrics;
import com.pelvazo.common.AndroidUtils;

public class LyricView extends AbsLyricView {

    private TextListScroller mLyricTextScroller;
    private final ProgressBar mProgress;
    private final TextView mError;
    private final ImageView mSyncInd;

    /**
     * Top offset of the current line in unscaled units, used when the layout attributes give none.
     */
    public static final int DEFAULT_CUR_LINE_OFFSET = 35;
    public static final int DEFAULT_HIGHLIGHT_TEXT_APPEARANCE = R.style.textLyricCur;

    /**
     * Unscaled padding values, each converted with AndroidUtils.getScaledPixels where applied.
     */
    public static final int DEFAULT_PADDING = 0;
    public static final int LEFT_PADDING = 30;
    public static final int RIGHT_PADDING = 30;

    public LyricView(Context context) {
        this(context, null);
    }

    public LyricView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setPadding(DEFAULT_PADDING, DEFAULT_PADDING, DEFAULT_PADDING, DEFAULT_PADDING);
        FrameLayout.LayoutParams fillParentLayout = new FrameLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        RelativeLayout.LayoutParams centerLayout = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
        centerLayout.addRule(RelativeLayout.CENTER_IN_PARENT);

        RelativeLayout main = new RelativeLayout(context);
        main.setGravity(Gravity.CENTER);
        main.setLayoutParams(fillParentLayout);

        int highlightTextAppearance = R.style.textLyricCur;
        int topOffset = -1;

        // Index 0 of the AnimatedLyricView attributes gives the highlight appearance and index 2
        // the top offset, with -1 meaning no dimension was set.
        if (attrs != null) {
            TypedArray lvta = context.obtainStyledAttributes(attrs, R.styleable.LyricView);
            lvta.recycle();

            TypedArray alvta = context.obtainStyledAttributes(attrs, R.styleable.AnimatedLyricView);
            highlightTextAppearance = alvta.getResourceId(0, DEFAULT_HIGHLIGHT_TEXT_APPEARANCE);
            topOffset = (int) alvta.getDimension(2, -1.0f);
            alvta.recycle();
        }

        // A negative offset, whether from missing attributes or an unset dimension, falls back to
        // 35 scaled units.
        if (topOffset < 0) {
            topOffset = AndroidUtils.getScaledPixels(getContext(), DEFAULT_CUR_LINE_OFFSET);
        }

        // The highlight appearance goes to the top line; every other line uses textMinor.
        mLyricTextScroller = new HighlightableTextListScrollerView(getContext(),
                highlightTextAppearance);
        mLyricTextScroller.setTopOffset(topOffset);
        mLyricTextScroller.setTextAppearance(context, R.style.textMinor);
        mLyricTextScroller.setGravity(Gravity.CENTER);

        int padding = AndroidUtils.getScaledPixels(getContext(), DEFAULT_PADDING);
        // Interim padding; updateTextScrollerPadding replaces it at the end of the constructor.
        mLyricTextScroller.setPadding(padding, padding,
                AndroidUtils.getScaledPixels(getContext(), RIGHT_PADDING), padding);

        mLyricTextScroller.setVerticalFadingEdgeEnabled(true);
        main.addView(mLyricTextScroller, fillParentLayout);

        // The spinner is centred and stays GONE until setVisibile picks it.
        RelativeLayout.LayoutParams lp_spinner = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        lp_spinner.addRule(RelativeLayout.CENTER_IN_PARENT);

        mProgress = new ProgressBar(getContext());
        mProgress.setLayoutParams(lp_spinner);
        mProgress.setVisibility(GONE);
        main.addView(mProgress);

        mError = new TextView(getContext());
        mError.setTextAppearance(getContext(), R.style.textMinor);
        mError.setLines(2);
        mError.setGravity(Gravity.CENTER);
        mError.setVisibility(GONE);
        mError.setLayoutParams(centerLayout);
        main.addView(mError);

        // The sync indicator sits top right with 5 pixel margins. It starts INVISIBLE, so its
        // layout space is kept.
        mSyncInd = new ImageView(getContext());
        mSyncInd.setImageResource(R.drawable.no_sync_indicator);

        RelativeLayout.LayoutParams ind_lp = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ind_lp.setMargins(0, 5, 5, 0);
        ind_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ind_lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        mSyncInd.setVisibility(INVISIBLE);
        main.addView(mSyncInd, ind_lp);

        this.addView(main);

        updateTextScrollerPadding();
    }

    /**
     * Untimed lyrics get a top padding of 50 scaled units and timed lyrics get DEFAULT_PADDING.
     * The side paddings are the same in both cases.
     */
    private void updateTextScrollerPadding() {
        if (!hasTiming()) {
            mLyricTextScroller.setPadding(AndroidUtils.getScaledPixels(getContext(), LEFT_PADDING),
                    AndroidUtils.getScaledPixels(getContext(), 50),
                    AndroidUtils.getScaledPixels(getContext(), RIGHT_PADDING),
                    AndroidUtils.getScaledPixels(getContext(), DEFAULT_PADDING));
        } else {
            mLyricTextScroller.setPadding(AndroidUtils.getScaledPixels(getContext(), LEFT_PADDING),
                    AndroidUtils.getScaledPixels(getContext(), DEFAULT_PADDING),
                    AndroidUtils.getScaledPixels(getContext(), RIGHT_PADDING),
                    AndroidUtils.getScaledPixels(getContext(), DEFAULT_PADDING));
        }
    }

    @Override
    public void setSupportsTiming(boolean timing) {
        super.setSupportsTiming(timing);
        // Only the image follows the timing flag; onLyricsStatusChanged sets the indicator's
        // visibility.
        mSyncInd.setImageResource(timing ? R.drawable.no_sync_indicator
                : R.drawable.no_sync_indicator_sc);
    }

    @Override
    protected void moveLyrics(int current, int next) {
        moveLyrics(current, next, true);
    }

    /**
     * Clamps next to the last line index; with no lines the result is -1 and nothing moves. For
     * example, current 4 and next 5 may animate, current 4 and next 9 jumps, and current 0 with
     * next 0 jumps.
     */
    protected void moveLyrics(int current, int next, boolean withAnimation) {
        int min = Math.min(next, getLyrics().getLyricLineCount() - 1);

        if (min >= 0) {
            // We only animate the scroll if the target line is next to the
            // current line, or is the current line itself (other than the first)
            if (current + 1 == min || current - 1 == min || (current == min && current != 0)) {
                mLyricTextScroller.setTopItem(min, withAnimation);
            } else {
                mLyricTextScroller.setTopItem(min, false);
            }
        }
    }

    private void setShowSyncIndicator(boolean show) {
        mSyncInd.setVisibility(show ? VISIBLE : INVISIBLE);
    }

    @Override
    protected void onLyricsStatusChanged(SongLyrics lyrics, int status) {
        // As in AnimatedLyricView, the base first marks statuses 0 and 7 valid for setPosition.
        super.onLyricsStatusChanged(lyrics, status);
        switch (status) {
            case 1:
                setVisibile(mProgress);
                setShowSyncIndicator(false);
                break;
            case 0:
            case 7:
                setVisibile(mLyricTextScroller);
                updateTextScrollerPadding();
                // The indicator is shown only for lyrics without timing.
                setShowSyncIndicator(!hasTiming());
                // Loads every line, then moves to the position's line with current 0, so a target
                // of 1 may animate while any other target jumps.
                mLyricTextScroller.setItems(getLyrics().getAllLyrics());
                moveLyrics(0, getLyrics().getLyricIndex(getPos()));
                break;
            case 8:
                showError(R.string.lyrics_blocked_publisher);
                break;
            default:
                showError(R.string.no_lyrics_found);
                break;
        }

    }

    /**
     * Shows the error text, hides the other children and empties the scroller before setting the
     * message from the string resource.
     */
    private void showError(int err) {
        this.setVisibile(mError);
        clearLyrics();
        mError.setText(getContext().getString(err));
    }

    /**
     * The scroller is hidden with INVISIBLE, keeping its space, while the spinner and the error
     * use GONE. A view that is none of the three leaves all three hidden.
     */
    private void setVisibile(View visible) {
        visible.setVisibility(VISIBLE);
        if (!visible.equals(mProgress)) {
            mProgress.setVisibility(GONE);
        }

        if (!visible.equals(mError)) {
            mError.setVisibility(GONE);
        }

        if (!visible.equals(mLyricTextScroller)) {
            mLyricTextScroller.setVisibility(INVISIBLE);
        }
    }

    @Override
    protected void clearLyrics() {
        mLyricTextScroller.clearLyrics();
    }

    @Override
    protected boolean restoreState(AbsLyricViewState state) {
        boolean result;
        if (state.lyrics == null) {
            result = false;
        } else if (state.lyrics.getStatus() != 0) {
            onLyricsStatusChanged(state.lyrics, state.lyrics.getStatus());
            result = false;
        } else {
            mLyricTextScroller.setItems(state.lyrics.getAllLyrics());
            mLyricTextScroller.setTopItem(state.getLineIndex(), false);
            result = true;
        }

        return result;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Reapplies the timing-based padding once the base class has restored its state.
        super.onRestoreInstanceState(state);
        updateTextScrollerPadding();
    }

    /**
     * Parcelable saved state of a LyricView.
     */
    protected static class LyricViewState implements Parcelable {
        /**
         * Reads the fields in exactly the order writeToParcel writes them; changing one side alone
         * misaligns every later field. The boolean travels as an int, where 1 means true.
         */
        public LyricViewState(Parcel in) {
            text1 = in.readString();
            error = in.readString();
            progress = in.readInt();
            numLines = in.readInt();
            superState = in.readParcelable(getClass().getClassLoader());
            syncIndShown = (in.readInt() == 1);
        }

        public LyricViewState() {}

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(text1);
            dest.writeString(error);
            dest.writeInt(progress);
            dest.writeInt(numLines);
            dest.writeParcelable(superState, flags);
            dest.writeInt(syncIndShown ? 1 : 0);
        }

        /**
         * Parcelable requires this static creator to rebuild instances and arrays from a parcel.
         */
        public static final Parcelable.Creator<LyricViewState> CREATOR = new Creator<LyricViewState>() {

            @Override
            public LyricViewState createFromParcel(Parcel in) {
                return new LyricViewState(in);
            }

            @Override
            public LyricViewState[] newArray(int size) {
                return new LyricViewState[size];
            }
        };

        String text1;
        String error;
        int progress;
        int numLines;
        boolean syncIndShown;
        Parcelable superState;

    }

}
