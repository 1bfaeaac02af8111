/*
 * Lays out tab indicator views in a row or column, with optional image dividers between them, and
 * reports clicks as tab positions. addTab gives each indicator default weighted layout params and
 * the shared click listener, then appends it. mTabs and the child views grow together, but child
 * indices are offset by any dividers. Selection is visual only, and tag lookups take the first Tab
 * in mTabs that accepts the tag.
 */
package com.motorola.cmp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelvazo.common.tabs.Tab;

import java.util.ArrayList;
import java.util.List;

public class TabHolder extends LinearLayout {
    /**
     * Tabs in insertion order; an index here is what getTab(int) and the listener use, whatever
     * dividers sit between the children.
     */
    private List<Tab> mTabs = new ArrayList<Tab>();
    /**
     * Zero (the default) or a negative value means no divider is added.
     */
    private int mSepRes;
    private OnTabClickedListener mListener;

    public TabHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabHolder(Context context) {
        super(context);
    }

    public void setSeparatorResource(int res) {
        mSepRes = res;
    }
    public void setOnTabClickedListener(OnTabClickedListener l) {
        mListener = l;
    }

    public void addTab(Tab t) {
        View v = t.getIndicator();
        // Layout params the caller already set are kept; only indicators without any get the
        // defaults below.
        if (v.getLayoutParams() == null) {
            LayoutParams lp;
            if (v instanceof ImageView) {
                ((ImageView) v).setScaleType(ImageView.ScaleType.CENTER);
                // Width 0 with weight 1 gives every defaulted indicator an equal share of the row
                // width.
                lp = new LayoutParams(0, LayoutParams.FILL_PARENT, 1);
            } else {
                lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            }
            lp.setMargins(0, 0, 0, 0);
            v.setLayoutParams(lp);
        }

        v.setClickable(true);
        v.setFocusable(true);
        v.setOnClickListener(mClickListener);

        // A divider goes before every tab except the first, so three tabs become tab, divider,
        // tab, divider, tab.
        if (mTabs.size() > 0) {
            addSeparator();
        }
        addView(v);
        mTabs.add(t);
    }

    private void addSeparator() {
        if (mSepRes > 0) {
            ImageView img = new ImageView(getContext());
            img.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
            img.setImageResource(mSepRes);
            addView(img);
        }
    }

    /**
     * Overwrites every indicator's params for the current orientation, making the other dimension
     * 0 and weighted; dividers keep theirs.
     */
    public void invalidateIndicators() {
        for (Tab t : mTabs) {
            LayoutParams lp;
            if (t.getIndicator() instanceof ImageView) {
                ((ImageView) t.getIndicator()).setScaleType(ImageView.ScaleType.CENTER);
                if (getOrientation() == HORIZONTAL) {
                    lp = new LayoutParams(0, LayoutParams.FILL_PARENT, 1);
                } else {
                    lp = new LayoutParams(LayoutParams.FILL_PARENT, 0, 1);
                }
            } else {
                if (getOrientation() == HORIZONTAL) {
                    lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
                } else {
                    lp = new LayoutParams(LayoutParams.WRAP_CONTENT, 0, 1);
                }
            }
            lp.setMargins(0, 0, 0, 0);
            t.getIndicator().setLayoutParams(lp);
        }
    }

    public void setSelectedTab(String tag) {
        setSelectedTab(getTab(tag));
    }
    public void setSelectedTab(int i) {
        setSelectedTab(getTab(i));
    }
    /**
     * Clearing all indicators first leaves at most one selected; the String overload passes null
     * when no tab matches.
     */
    public void setSelectedTab(Tab t) {
        setAllUnselected();
        t.getIndicator().setSelected(true);
    }
    private void setAllUnselected() {
        for (Tab t : mTabs) {
            t.getIndicator().setSelected(false);
        }
    }
    public Tab getTab(int i) {
        return mTabs.get(i);
    }
    /**
     * Keys without top-byte bits are read as tab indices, so getTag(1) returns
     * getTab(1).getTags()[0].
     */
    public String getTag(int i) {
        // Resource id keys from View.getTag(int) carry package bits in the top byte.
        if((i >>> 24) != 0) {
            Object tag = super.getTag(i);
            return tag instanceof String ? (String) tag : null;
        }
        return mTabs.get(i).getTags()[0];
    }
    public Tab getTab(String tag) {
        int i = getTabIndex(tag);
        return (i>=0) ? mTabs.get(i) : null;
    }
    public int getTabIndex(String tag) {
        for (int i=0; i < mTabs.size(); ++i) {
            if (mTabs.get(i).isTagValid(tag)) {
                return i;
            }
        }
        return -1;
    }
    private OnClickListener mClickListener = new OnClickListener() {
		public void onClick(View view) {
            if (mListener == null) {
                return;
            }
            // Matches by identity in mTabs rather than by child position, which dividers would
            // shift.
            for (int i=0; i < mTabs.size(); ++i) {
                if (mTabs.get(i).getIndicator() == view) {
                    mListener.OnTabClicked(view, i);
                    return;
                }
            }
		}
	};

    public static interface OnTabClickedListener {
        public void OnTabClicked(View v, int i);
    }
}
