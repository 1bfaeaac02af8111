/*
 * Turns headset button broadcasts into commands for the PelvaZoMPD service, and does nothing while
 * a call is in progress. Play/pause, stop, next and previous keys each map to one service action,
 * sent once per press. The hook button is timed through a delayed handler message: releasing
 * before the timeout sends a single or double click, and holding past it opens
 * MusicPlayerActivity. The static fields carry press state between separate broadcasts and the
 * handler, so a press's down and up events must arrive in order.
 */
package com.motorola.cmp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.motorola.cmp.common.Log;
import com.motorola.cmp.player.MusicPlayerActivity;
import com.motorola.cmp.service.PelvaZoMPD;
import com.pelvazo.common.AndroidUtils;

public class HeadsetButtonReceiver extends BroadcastReceiver {

    /**
     * Event time of the last single-click release; it is reset to 0 after a double click so that a
     * third quick press starts a new pair.
     */
    private static long mLastClickTime = 0;
    /**
     * Shared by the media-key path and the hook path. It stays true from the first ACTION_DOWN
     * until ACTION_UP, so repeated down events from a held key are ignored.
     */
    private static boolean mDown = false;
    
    /**
     * Milliseconds the hook button must be held before the long-press message fires.
     */
    private static final int LONG_PRESS_DELAY = 1000;
    private static final int MSG_LONGPRESS_TIMEOUT = 1;
    /**
     * Set once the long press has launched the player, and cleared on each new press, so one hold
     * opens the activity at most once.
     */
    private static boolean mLaunched = false;

    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

            case MSG_LONGPRESS_TIMEOUT:
                // The message only arrives if no ACTION_UP removed it within LONG_PRESS_DELAY.
                if (!mLaunched) {
                    // msg.obj is the receiver context that was attached when the message was
                    // posted on ACTION_DOWN.
                    boolean isInCall = AndroidUtils.isInCall((Context)msg.obj);
                    if (isInCall == false)  {
                        removeMessages(MSG_LONGPRESS_TIMEOUT);
                        Context c = (Context)msg.obj;
                    
                        Intent i = new Intent(c, MusicPlayerActivity.class);
                        i.putExtra("headset_long_press", true);
                        // NEW_TASK is required because the activity is started from a non-activity
                        // context.
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                    
                        c.startActivity(i);
                        // Because the message has already been handled, the following ACTION_UP
                        // finds none pending and sends no click.
                        mLaunched = true;
                    }
                }
                break;
            }
        }
    };
	@Override
	public void onReceive(final Context context, final Intent intent) {

        Log.d("DEBUGDEBUG","RECEIVED A HEADSET BUTTON PRESS");

        // During a call the broadcast is left alone and not aborted, so other receivers still get
        // the key.
        boolean isInCall = AndroidUtils.isInCall(context);
        
        if (isInCall == false) {
            // double clicking cases
            KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) return;
            int keycode = event.getKeyCode();
            int action = event.getAction();
            long eventtime = event.getEventTime();
            
            String actionStr = null;
            
            // The stop key is sent as the same play/pause action; any other key code leaves
            // actionStr null.
            switch (keycode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                actionStr = "pelvazo.intent.action.PLAY_PAUSE";
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                actionStr = "pelvazo.intent.action.PLAY_PAUSE";
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                actionStr = "pelvazo.intent.action.SKIP_NEXT";
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                actionStr = "pelvazo.intent.action.SKIP_PREV";
                break;
            }
            
            if (actionStr != null) {
                // Only the first down of a press starts the service; repeats are skipped until the
                // up clears mDown.
                if (action == KeyEvent.ACTION_DOWN && !mDown) {
                    // only actually do this once per actionnumber
                    Intent actionIntent = new Intent(context, PelvaZoMPD.class);
                    actionIntent.setAction(actionStr);
                    context.startService(actionIntent);
                    mDown = true;
                } else if (action == KeyEvent.ACTION_UP) {
                    mDown = false;
                }
                // abortBroadcast is only valid on an ordered broadcast. It keeps lower-priority
                // receivers from handling the same key.
                if (isOrderedBroadcast()) {
                    abortBroadcast();
                }
            } else if (keycode == KeyEvent.KEYCODE_HEADSETHOOK) {
                // singleClick, doubleClick, longPress
                if (action == KeyEvent.ACTION_DOWN) {
                    if (!mDown) {
                        // The context rides along as msg.obj so the handler can check for a call
                        // and start the activity.
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_LONGPRESS_TIMEOUT, context), LONG_PRESS_DELAY);
                        mDown = true;
                        Log.v("PelvaZo", "Headset Button - ACTION_DOWN");
                        mLaunched = false;
                    }
                } else if (action == KeyEvent.ACTION_UP) {
                    Log.v("PelvaZo", "Headset Button - ACTION_UP");
                    // if the up is within our timeout period, it's a single click, otherwise it's a long press
                    if (mHandler.hasMessages(MSG_LONGPRESS_TIMEOUT)) {
                        mHandler.removeMessages(MSG_LONGPRESS_TIMEOUT);
                        // now check for double click
                        Intent stuff = new Intent(context, PelvaZoMPD.class);
                        // Example: a release at 5000 ms is a single click and stores 5000. A
                        // release at 5250 ms gives 250 < 300, which is a double click.
                        if (eventtime - mLastClickTime < 300) {
                            stuff.setAction("pelvazo.intent.action.HEADSET_DOUBLE_CLICK");
                            context.startService(stuff);
                            mLastClickTime = 0;
                        } else {
                            stuff.setAction("pelvazo.intent.action.HEADSET_SINGLE_CLICK");
                            context.startService(stuff);
                            mLastClickTime = eventtime;
                        }
                    }
                    mDown = false;
                }
                if (isOrderedBroadcast()) {
                    abortBroadcast();
                }
            }

        }
    }
}
