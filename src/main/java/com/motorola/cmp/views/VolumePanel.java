/*
 * Displays a volume level as a short toast holding a line of text and a horizontal progress bar,
 * updated from messages posted to this handler.
 */
package com.motorola.cmp.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.cmp.R;

/**
 * Shows the FM volume for a moment. Send it a message with what MSG_VOLUME_CHANGED and the level
 * (0 to MAX_VOLUME) in arg1. Create it on the UI thread.
 */
public class VolumePanel extends Handler {
    public static final int MSG_VOLUME_CHANGED = 0;
    public static final int MAX_VOLUME = 15;

    private final Toast mToast;
    private final ProgressBar mLevel;

    public VolumePanel(Context context) {
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        // 12 dp converted to pixels for the padding.
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        view.setBackgroundColor(0xCC202020);
        TextView message = new TextView(context);
        message.setText(R.string.fm_volume_message);
        message.setTextColor(0xFFFFFFFF);
        view.addView(message);
        // The horizontal style gives a bar whose fill follows setProgress, not a spinner.
        mLevel = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mLevel.setMax(MAX_VOLUME);
        view.addView(mLevel);
        // One toast is built once and reused for every message.
        mToast = new Toast(context);
        mToast.setView(view);
        mToast.setDuration(Toast.LENGTH_SHORT);
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == MSG_VOLUME_CHANGED) {
            // ProgressBar clamps values outside 0 to MAX_VOLUME.
            mLevel.setProgress(msg.arg1);
            mToast.show();
        }
    }
}
