/*
 * Inflates the playlist header layout into a row sized for a list: full width, and as tall as the
 * theme's listPreferredHeight, or 60 pixels when that attribute does not resolve. The background
 * and the text style switch together between a header look and a plain look, and the header look
 * is the default.
 */
package com.motorola.cmp.views;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.motorola.cmp.R;

public class PlaylistHeaderView extends RelativeLayout {
    private TextView mTxt1;

    public PlaylistHeaderView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.playlist_header, this, true);

        TypedValue tv = new TypedValue();
        // Fallback height in raw pixels, not scaled.
        int height = 60;
        if (context.getTheme().resolveAttribute(R.attr.listPreferredHeight, tv, true)) {
            height = (int) tv.getDimension(context.getResources().getDisplayMetrics());
        }

        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, height);

        this.setLayoutParams(lp);
        this.setGravity(Gravity.CENTER_VERTICAL);
        // setText and setGradientBackground use this view without a null check, so the inflated
        // layout must contain text1.
        mTxt1 = (TextView) this.findViewById(R.id.text1);

        setGradientBackground(true);
    }

    public void setText(int s) {
        setText(getContext().getString(s));
    }

    public void setText(String txt) {
        mTxt1.setText(txt);
    }

    public void setGradientBackground(boolean grad) {
        if (grad) {
            this.setBackgroundResource(R.color.listview_selector);
            mTxt1.setTextAppearance(getContext(), R.style.listHeaderTextMajor);
        } else {
            this.setBackgroundDrawable(null);
            mTxt1.setTextAppearance(getContext(), R.style.textMajor);
        }
    }

}
