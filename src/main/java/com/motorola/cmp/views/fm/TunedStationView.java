/*
 * Builds a station card in code as a vertical stack of views, which setStation fills from an
 * FMStation.
 */
package com.motorola.cmp.views.fm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.motorola.cmp.R;
import com.motorola.cmp.common.model.FMStation;
import com.motorola.cmp.fm.FMUtils;

/**
 * A station card: preset number, frequency, stereo indicator, and the RDS name and text. It shows
 * the tuned station in tuning mode and each preset in the presets gallery.
 */
public class TunedStationView extends LinearLayout {
    private final TextView mPreset;
    private final TextView mFreq;
    private final ImageView mStereo;
    private final TextView mPs;
    private final TextView mRt;

    public TunedStationView(Context context) {
        this(context, null);
    }

    public TunedStationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        // Side padding is twice the top and bottom padding: 16 dp against 8 dp.
        setPadding(2 * pad, pad, 2 * pad, pad);
        // Children stack in the order they are added: preset, frequency, stereo icon, RDS name,
        // RDS text.
        mPreset = addText(14);
        mFreq = addText(28);
        mStereo = new ImageView(context);
        mStereo.setImageResource(R.drawable.fm_stereo_indicator);
        addView(mStereo);
        mPs = addText(20);
        mRt = addText(14);
    }

    private TextView addText(float sizeSp) {
        TextView text = new TextView(getContext());
        // The size is in sp, so it follows the user's font scale.
        text.setTextSize(sizeSp);
        text.setGravity(Gravity.CENTER_HORIZONTAL);
        text.setMaxLines(1);
        addView(text);
        return text;
    }

    public void setStation(FMStation station) {
        // A slot of 0 or below means the station is not a preset, and the field shows empty text.
        mPreset.setText(station.preset_slot > 0 ? String.valueOf(station.preset_slot) : "");
        mFreq.setText(FMUtils.formatFrequency(getContext(), station.freq));
        // INVISIBLE keeps the icon's space, so the lines below do not move as stereo comes and
        // goes.
        mStereo.setVisibility(station.isStereo ? View.VISIBLE : View.INVISIBLE);
        // station and station.rds must be non-null; every field is set on each call, so a reused
        // card keeps no values from an earlier station.
        mPs.setText(station.rds.ps);
        mRt.setText(station.rds.rt);
    }

    /** listener.onClick runs on a long press of the card. */
    public void setContentOnLongClickListener(final View.OnClickListener listener) {
        setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so no normal click follows it.
                listener.onClick(v);
                return true;
            }
        });
    }
}
