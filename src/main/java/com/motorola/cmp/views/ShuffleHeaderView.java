/*
 * Builds a list header with one or two text lines, an album cover and an indicator image,
 * inflating a different layout for each line count. Its height comes from the theme:
 * listPreferredHeight when selectable, albumThumbSize otherwise, and 60 pixels if the attribute
 * does not resolve. Setters change the text, the album art, the indicator's visibility and the
 * background style after construction.
 */
package com.motorola.cmp.views;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.motorola.cmp.R;
import com.motorola.cmp.common.AndroidUtils;
import com.pelvazo.common.model.Song;

public class ShuffleHeaderView extends RelativeLayout {

    private TextView mTxt1;
    private TextView mTxt2;
    private AlbumView mAlbumArt;

    public ShuffleHeaderView(Context context, int lines, boolean selectable) {
        super(context);

        // Any other count is rejected before anything is inflated.
        if (lines != 1 && lines != 2) {
            throw new IllegalArgumentException("Lines must be 1 or 2");
        }

        if (lines == 1) {
            LayoutInflater.from(context).inflate(R.layout.shuffle_header, this, true);
        } else {
            LayoutInflater.from(context).inflate(R.layout.shuffle_header2, this, true);
        }

        TypedValue tv = new TypedValue();
        int height = 60;
        if (selectable) {
            // Selectable headers get a 9 pixel left inset in raw pixels, the same value
            // setShowAlbumArt applies when art is shown.
            setPadding(9, 0, 0, 0);
            if (context.getTheme().resolveAttribute(R.attr.listPreferredHeight, tv, true)) {
                height = (int) tv.getDimension(context.getResources().getDisplayMetrics());
            }
        } else {
            setPadding(0, 0, 0, 0);
            // Non-selectable headers take the height of an album thumbnail instead of a list row.
            if (context.getTheme().resolveAttribute(R.attr.albumThumbSize, tv, true)) {
                height = (int) tv.getDimension(context.getResources().getDisplayMetrics());
            }
        }

        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, height);

        this.setLayoutParams(lp);
        this.setGravity(Gravity.CENTER_VERTICAL);
        mTxt1 = (TextView) this.findViewById(R.id.text1);
        mTxt2 = (TextView) this.findViewById(R.id.text2);
        // setGradientBackground null-checks mTxt2 before styling it.
        mAlbumArt = (AlbumView) this.findViewById(R.id.albumcover);

        setGradientBackground(true);
    }

    public void setText(int s) {
        setText(getContext().getString(s));
    }

    public void setText(String txt) {
        mTxt1.setText(txt);
    }

    /**
     * The right text padding grows from 20 to 55 scaled units when the indicator is shown; the
     * left stays at 10. img_indicator is looked up again on every call.
     */
    public void setShowIndicator(boolean show) {
        if (show) {
            mTxt1.setPadding(AndroidUtils.getScaledPixels(getContext(), 10), 0,
                    AndroidUtils.getScaledPixels(getContext(), 55), 0);
        } else {
            mTxt1.setPadding(AndroidUtils.getScaledPixels(getContext(), 10), 0,
                    AndroidUtils.getScaledPixels(getContext(), 20), 0);
        }
        findViewById(R.id.img_indicator).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setShowAlbumArt(boolean show) {
        // Overrides the inset chosen in the constructor, so the last call wins. GONE also frees
        // the cover's layout space.
        this.setPadding(show ? 9 : 0, 0, 0, 0);

        mAlbumArt.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setAlbumArt(Song s) {
        mAlbumArt.setSong(s);
    }

    public void setGradientBackground(boolean grad) {
        // The background and both text styles change together; the bold major style is kept in
        // both looks.
        if (grad) {
            this.setBackgroundResource(R.color.listview_selector);
            mTxt1.setTextAppearance(getContext(), R.style.listHeaderTextMajorBold);
            if (mTxt2 != null) {
                mTxt2.setTextAppearance(getContext(), R.style.listHeaderTextMinor);
            }
        } else {
            this.setBackgroundDrawable(null);
            mTxt1.setTextAppearance(getContext(), R.style.textMajorBold);
            if (mTxt2 != null) {
                mTxt2.setTextAppearance(getContext(), R.style.textMinor);
            }
        }
    }

    public void setText2(String txt) {
        mTxt2.setText(txt);
    }

    public void setText2(int s) {
        setText2(getContext().getString(s));
    }
}
