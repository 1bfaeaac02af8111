/*
 * Lyric view that shows lines in a scrolling list with a highlighted current line, plus a centred
 * spinner, a centred two-line error text and a sync indicator in the top-right corner. Status
 * changes from the base class choose which of these is visible and fill the list. moveLyrics
 * scrolls the list, animating only one-line steps. The list's padding depends on whether timing is
 * available and is recomputed on status changes and restores. On restore, restoreState rebuilds
 * the list from the saved lyrics and tells the base whether to reposition.
 */
package com.motorola.cmp.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.motorola.cmp.R;
import com.motorola.cmp.common.SongLyrics;
import com.pelvazo.common.AndroidUtils;

public class AnimatedLyricView extends AbsLyricView {

    /**
     * These padding values go through getScaledPixels before use.
     */
    public static final int LEFT_PADDING = 30;
    public static final int RIGHT_PADDING = 30;
    public static final int DEFAULT_CUR_LINE_OFFSET = 35;
    public static final int DEFAULT_PADDING = 0;
    public static final int DEFAULT_HIGHLIGHT_TEXT_APPEARANCE = R.style.textLyricCur;

    final private TextListScroller mLyricTextScroller;
    final private ImageView mSyncInd;
    final private ProgressBar mProgress;
    final private TextView mError;

    public AnimatedLyricView(Context context) {
        this(context, null);
    }

    public AnimatedLyricView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setPadding(0, 0, 0, 0);
        final FrameLayout.LayoutParams fillParentLayout = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);

        final RelativeLayout.LayoutParams centerLayout = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        centerLayout.addRule(RelativeLayout.CENTER_IN_PARENT);

        final RelativeLayout main = new RelativeLayout(context);
        main.setGravity(Gravity.CENTER);
        main.setLayoutParams(fillParentLayout);

        // RESOURCE DEFAULTS
        int highlightTextAppearance = DEFAULT_HIGHLIGHT_TEXT_APPEARANCE;
        // -1 means unset; any negative result, whether read or defaulted, falls back to the scaled
        // DEFAULT_CUR_LINE_OFFSET.
        int topOffset = -1;

        // Extract/load attribute values
        if (attrs != null) {
            TypedArray lta = context.obtainStyledAttributes(attrs, R.styleable.LyricView);
            lta.recycle();

            TypedArray alvta = context.obtainStyledAttributes(attrs, R.styleable.AnimatedLyricView);
            // Index 0 gives the highlight text appearance and index 2 the top offset of the
            // current line.
            highlightTextAppearance = alvta.getResourceId(0, DEFAULT_HIGHLIGHT_TEXT_APPEARANCE);
            topOffset = (int) alvta.getDimension(2, -1);
            alvta.recycle();
        }

        // fall back to the default offset, scaled for the screen density
        if (topOffset < 0) {
            topOffset = AndroidUtils.getScaledPixels(getContext(), DEFAULT_CUR_LINE_OFFSET);
        }

        mLyricTextScroller = new HighlightableTextListScrollerView(getContext(), highlightTextAppearance);
        mLyricTextScroller.setTopOffset(topOffset);
        mLyricTextScroller.setTextAppearance(context, R.style.textNextLyric);
        mLyricTextScroller.setGravity(Gravity.CENTER);
        int padding = AndroidUtils.getScaledPixels(getContext(), DEFAULT_PADDING);
        // updateTextScrollerPadding replaces this padding at the end of the constructor.
        mLyricTextScroller.setPadding(padding,padding,
                                        AndroidUtils.getScaledPixels(getContext(), RIGHT_PADDING), padding);
        mLyricTextScroller.setVerticalFadingEdgeEnabled(true);
        main.addView(mLyricTextScroller, fillParentLayout);

        RelativeLayout.LayoutParams lp_spinner = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp_spinner.addRule(RelativeLayout.CENTER_IN_PARENT);

        mProgress = new ProgressBar(getContext());
        mProgress.setLayoutParams(lp_spinner);
        mProgress.setVisibility(View.GONE);
        main.addView(mProgress);

        mError = new TextView(getContext());
        mError.setTextAppearance(getContext(), R.style.textMinor);
        mError.setLines(2);
        mError.setGravity(Gravity.CENTER);
        mError.setVisibility(View.GONE);
        mError.setLayoutParams(centerLayout);

        main.addView(mError);

        mSyncInd = new ImageView(getContext());
        mSyncInd.setImageResource(R.drawable.no_sync_indicator);

        RelativeLayout.LayoutParams ind_lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The indicator margins are plain pixels: 5 at the top and 5 at the right.
        ind_lp.setMargins(0,5,5,0);
        ind_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ind_lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mSyncInd.setVisibility(View.INVISIBLE);

        main.addView(mSyncInd, ind_lp);

        addView(main);

        // No lyrics exist yet at this point, so hasTiming is false and the untimed padding with a
        // top of 50 applies.
        updateTextScrollerPadding();
    }

    private void updateTextScrollerPadding(){
        // Untimed lyrics get a scaled top padding of 50; timed lyrics start at the top with
        // DEFAULT_PADDING.
        if (!hasTiming()){
            mLyricTextScroller.setPadding(AndroidUtils.getScaledPixels(getContext(), LEFT_PADDING),
                                        AndroidUtils.getScaledPixels(getContext(), 50),
                                        AndroidUtils.getScaledPixels(getContext(), RIGHT_PADDING),
                                        AndroidUtils.getScaledPixels(getContext(), DEFAULT_PADDING));
        }
        else{
            mLyricTextScroller.setPadding(AndroidUtils.getScaledPixels(getContext(), LEFT_PADDING),
                                          AndroidUtils.getScaledPixels(getContext(), DEFAULT_PADDING),
                                          AndroidUtils.getScaledPixels(getContext(), RIGHT_PADDING),
                                          AndroidUtils.getScaledPixels(getContext(), DEFAULT_PADDING));
        }

    }

    @Override
    public void setSupportsTiming(boolean timing) {
        super.setSupportsTiming(timing);
        // Only the indicator image changes here; visibility and padding wait for the next status
        // change or restore.
        mSyncInd.setImageResource(timing ? R.drawable.no_sync_indicator : R.drawable.no_sync_indicator_sc);
    }

    @Override
    protected void moveLyrics(final int curLine, final int nextLine) {
        moveLyrics(curLine, nextLine, true);
    }

    protected void moveLyrics(final int curLine, final int nextLine, boolean animated) {
        int nextLineDisplay = Math.min(nextLine, getLyrics().getLyricLineCount()-1);     // get count of lyric lines from our lyrics object
        if (nextLineDisplay >= 0) {
            // animate when we move one line up/down
            if (curLine + 1 == nextLineDisplay || curLine - 1 == nextLineDisplay || (curLine == nextLineDisplay && curLine!=0)) {
                mLyricTextScroller.setTopItem(nextLineDisplay, animated);
            }
            else {
                mLyricTextScroller.setTopItem(nextLineDisplay, false);
            }
        }
    }


    private void setShowSyncIndicator(boolean show){
        mSyncInd.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void onLyricsStatusChanged(SongLyrics lyrics, int status) {
        // Super runs first, so mLyricValid matches the new status before the display changes.
        super.onLyricsStatusChanged(lyrics, status);
        switch (status) {
        case 7:
        case 0:
            mProgress.setVisibility(View.GONE);
            setShowSyncIndicator(!hasTiming());
            updateTextScrollerPadding();
            // Status 0 or 7 loads every line into the list; the sync indicator shows only when
            // timing is missing.
            mLyricTextScroller.setItems(getLyrics().getAllLyrics());
            // With timing, jumps to the line for the current position without animating.
            if (hasTiming()){
                moveLyrics(0, getLyrics().getLyricIndex(getPos()), false);
            }
            mError.setVisibility(View.GONE);
            break;
        case 1:
            mProgress.setVisibility(View.VISIBLE);
            setShowSyncIndicator(false);
            mError.setVisibility(View.GONE);
            break;
        case 2:
            mProgress.setVisibility(View.GONE);
            setShowSyncIndicator(false);
            showError(R.string.no_lyrics_found);
            break;
        // Unlike the other error cases, this one leaves the sync indicator as it was.
        case 8:
            mProgress.setVisibility(View.GONE);
            showError(R.string.lyrics_blocked_publisher);
            break;

        default:
            mProgress.setVisibility(View.GONE);
            setShowSyncIndicator(false);
            showError(R.string.no_lyrics_found);
        }
    }

    private void showError(final int err) {
        mError.setVisibility(View.VISIBLE);
        // The lines are cleared before the message is shown, so error text never sits over stale
        // lyrics.
        clearLyrics();
        mError.setText(getContext().getString(err));
    }

    @Override
    protected void clearLyrics(){
        mLyricTextScroller.clearLyrics();
    }

    @Override
    protected boolean restoreState(AbsLyricView.AbsLyricViewState state){
        // Null lyrics return false, so the base does not reposition.
        if(state.lyrics == null) {
            return false;
        }
        else if(state.lyrics.getStatus() != 0) {
            // Replays the non-zero status to rebuild the spinner, error or list, and returns false
            // so the base does not reposition.
            onLyricsStatusChanged(state.lyrics, state.lyrics.getStatus());
            return false;
        } else {
            // For status 0 the list is rebuilt and set to the saved line without animation.
            // Returning true then lets the base move to the line for the saved position.
            mLyricTextScroller.setItems(state.lyrics.getAllLyrics());
            mLyricTextScroller.setTopItem(state.getLineIndex(), false);
            return true;
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state){
        super.onRestoreInstanceState(state);
        // The restored lyrics and timing flag may differ from before, so the padding is recomputed
        // after super.
        updateTextScrollerPadding();
    }

    protected static class LyricViewState implements Parcelable {
        String text1 = null;
        String error = null;
        int progress;
        int numLines;
        boolean syncIndShown = false;

        Parcelable superState;

        public LyricViewState(Parcel in) {
            text1 = in.readString();
            error = in.readString();
            progress = in.readInt();
            numLines = in.readInt();
            // Read order must match writeToParcel: two strings, two ints, the parcelable, then the
            // flag stored as 1 or 0.
            superState = in.readParcelable(getClass().getClassLoader());
            syncIndShown = in.readInt() == 1;
        }

        public LyricViewState() { }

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

        public static final Parcelable.Creator<LyricViewState> CREATOR = new Parcelable.Creator<LyricViewState>() {
                public LyricViewState createFromParcel(Parcel in) {
                    return new LyricViewState(in);
                }

                public LyricViewState[] newArray(int size) {
                    return new LyricViewState[size];
                }
            };
    }
}
