/*
 * Turns telephony call-state changes into start and end callbacks for one listener. The
 * constructor registers with the TelephonyManager at once, each state change then reaches the
 * listener through onCallStateChanged, and close unregisters and drops the listener.
 */
package com.pelvazo.common.receiver;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class ActiveCallReceiver extends PhoneStateListener {
    public interface OnCallStartEndListener {
        void onCallStart();
        void onCallEnd();
    }
    
    private OnCallStartEndListener mListener = null;
    private TelephonyManager mMgr = null;
    
    public ActiveCallReceiver(Context context, OnCallStartEndListener listener) {
        mListener = listener;
        mMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        mMgr.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
    }
    
    public void close() {
        mListener = null;
        mMgr.listen(this, PhoneStateListener.LISTEN_NONE);
    }
    
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        // Ringing and off-hook both count as a start, so one call can fire onCallStart twice: once
        // while ringing and again when answered.
        if (state == TelephonyManager.CALL_STATE_OFFHOOK ||
                state == TelephonyManager.CALL_STATE_RINGING) {
            if (mListener != null)
                mListener.onCallStart();
        } else if (state == TelephonyManager.CALL_STATE_IDLE) {
            if (mListener != null)
                mListener.onCallEnd();
        }
    }
    
    public boolean isInCall() {
        // Also true while the phone is only ringing.
        return mMgr.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }
}
