package com.pelvazo.common.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;

import com.pelvazo.common.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Base service that calls startForeground and stopForeground by reflection when they exist, and
 * otherwise falls back to setForeground plus its own notification.
 */
public abstract class PelvaZoService extends Service {

	private NotificationManager mNM;

	private static final int NOTIF_NONE = -1;
	
	private static final Class[] mStartForegroundSignature = new Class[] {
	    int.class, Notification.class};
	private static final Class[] mStopForegroundSignature = new Class[] {
	    boolean.class};
	
	private Method mStartForeground;
	private Method mStopForeground;
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];
	private int mLastNotifId = NOTIF_NONE;
	
	protected abstract String getLogTag();
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		try {
            // Looking these up by reflection lets the class load where the methods are absent. If
            // either lookup fails, both are nulled so start and stop always take the same path.
            mStartForeground = getClass().getMethod("startForeground",
                    mStartForegroundSignature);
            mStopForeground = getClass().getMethod("stopForeground",
                    mStopForegroundSignature);
        } catch (NoSuchMethodException e) {
            // Running on an older platform.
            mStartForeground = mStopForeground = null;
        }
	}

    /**
     * This is a wrapper around the new startForeground method, using the older
     * APIs if it is not available.
     */
    public void startForegroundCompat() {
        startForegroundCompat(NOTIF_NONE, null);
    }

    public void startForegroundCompat(int id, Notification notification) {
        // If we have the new startForeground API, then use it.
        if (mStartForeground != null) {
        	
        	// The no-argument overload passes null, so an empty notification is substituted here.
        	if (null ==  notification) {
        		notification = new Notification();
        	}

            // The argument arrays are shared fields, so concurrent calls would overwrite each
            // other's arguments.
            mStartForegroundArgs[0] = Integer.valueOf(id);
            mStartForegroundArgs[1] = notification;
            try {
                mStartForeground.invoke(this, mStartForegroundArgs);
            } catch (InvocationTargetException e) {
                // Should not happen.
                Log.e(getLogTag(), "Unable to invoke startForeground", e);
            } catch (IllegalAccessException e) {
                // Should not happen.
                Log.e(getLogTag(), "Unable to invoke startForeground", e);
            }
            return;
        }

        // Fall back on the old API.
        setForeground(true);
        if (null != notification) {
        	mNM.notify(id, notification);
        	// Remembered so that stopForegroundCompat(true) can cancel the same notification. It
        	// stays NOTIF_NONE when nothing was posted.
        	mLastNotifId = id;
        }
        else {
        	mLastNotifId = NOTIF_NONE;
        }
    }

    public void stopForegroundCompat() {
    	stopForegroundCompat(NOTIF_NONE);
    }
    
    public void stopForegroundCompat(int notifId) {
        // If we have the new stopForeground API, then use it.
        if (mStopForeground != null) {
            // TRUE also removes the notification. notifId is ignored on this path.
            invokeStopForeground(true);
            return;
        }

        // Fall back on the old API.  Note to cancel BEFORE changing the
        // foreground state, since we could be killed at that point.
        if (NOTIF_NONE != notifId) {
            mNM.cancel(notifId);
        }
        setForeground(false);
    }
    
    public void stopForegroundCompat(boolean removeNotif) {
    	// true cancels the last notification posted by the fallback path; false leaves it showing.
    	if (mStopForeground != null) {
    		invokeStopForeground(removeNotif);
    		return;
    	}
    	stopForegroundCompat(removeNotif ? mLastNotifId : NOTIF_NONE);
    }

    private void invokeStopForeground(boolean removeNotif) {
        mStopForegroundArgs[0] = Boolean.valueOf(removeNotif);
        try {
            mStopForeground.invoke(this, mStopForegroundArgs);
        } catch (InvocationTargetException e) {
            // Should not happen.
            Log.e(getLogTag(), "Unable to invoke stopForeground", e);
        } catch (IllegalAccessException e) {
            // Should not happen.
            Log.e(getLogTag(), "Unable to invoke stopForeground", e);
        }
    }
}
