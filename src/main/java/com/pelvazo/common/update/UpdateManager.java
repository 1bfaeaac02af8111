package com.pelvazo.common.update;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.pelvazo.common.service.IUpdateCheckListener;
import com.pelvazo.common.service.IUpdateCheckService;
import com.pelvazo.common.service.UpdateCheckStatus;

import java.util.Vector;

/*
 * Update process:
 * 	- make a request to the service
 *  - Service gets back info about updates
 *  - If requires update:
 *  	- Store that information for the user
 *  - Always:
 *  	- stop/notify the listener
 */
public abstract class UpdateManager {
	/**
	 * Called on the manager's handler thread when a fetched or cached status says an update is
	 * required.
	 */
	public interface Listener {
		/* callback method includes data */
		public void onUpdateAvailable(UpdateCheckStatus status);
	};
	
	/**
	 * 10 * 60 * 1000 = 600000 ms between retries after an empty status.
	 */
	final private static int RECHECK_DELAY = 10*60*1000; //10 minutes
	
	private Context mContext = null;
	private IUpdateCheckService mServiceBinder;
	private final Handler mHandler = new Handler();
	private Vector<Listener> mListeners = new Vector<Listener>();
	private Class<?> mServiceClass = null;
	
	protected UpdateManager(Class<?> cls) {
		mServiceBinder = null;
		mServiceClass = cls;
	}
	
	
	/**
	 * Registers the listener binder before asking for a check, so the service's reply has a
	 * receiver.
	 */
	private ServiceConnection mUpdateCheckServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			try {
				mServiceBinder = IUpdateCheckService.Stub.asInterface(service);
				mServiceBinder.setListener(mUpdateCheckListenerBinder);
				mServiceBinder.checkForUpdate();
			} catch (RemoteException e) {
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			mServiceBinder = null;
		}
    };

    /**
     * Runs on a binder thread. The status is posted to mHandler so that onUpdateStatus and the
     * listeners run on the thread that created this manager. It is dropped if startUpdateCheck
     * never set a context.
     */
    private final IUpdateCheckListener.Stub mUpdateCheckListenerBinder = new IUpdateCheckListener.Stub() {
		public void onUpdateStatus(final UpdateCheckStatus status) throws RemoteException {
			if (mContext != null) {
				Runnable runnable = new Runnable() {
					public void run() {
						UpdateManager.this.onUpdateStatus(status);
					}
				};
				mHandler.post(runnable);
			}
		}
	};
    
    
    private void notifyListeners(UpdateCheckStatus status)
    {
    	// The Vector iterator is fail-fast, so a listener must not add or remove listeners from
    	// inside onUpdateAvailable.
    	for (Listener listener : mListeners) {
    		listener.onUpdateAvailable(status);
    	}
    }
    
    /**
     * Handles an incoming UpdateCheckStatus and
     * determines if we have notify the user or
     * application that we need to update.
     * 
     * Is effectively a handler for updated information.
     */
    private void onUpdateStatus(UpdateCheckStatus status) {
    	Log.d("PelvaZo", "UpdateManager:onUpdateStatus: " + status);
		// A null status means the check gave no answer. Another check is started after
		// RECHECK_DELAY with the last context.
		if (status != null) {
			// store that information for the user
			SharedPreferences prefs = mContext.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
			status.writeToPreferences(prefs);
			
			// The status is stored either way; listeners hear only about an update required
			// relative to getCurrentVersion.
			if (mContext != null && status.isUpdateRequired(getCurrentVersion())) {
				notifyUserAboutUpdate(status);
			}
			
		} else {
			// schedule another update check
			mHandler.postDelayed(new Runnable(){
				@Override
				public void run() {
					if (mContext != null && mServiceBinder != null) {
						try {
							mServiceBinder.checkForUpdate();
						} catch (RemoteException e) {
							Log.d("PelvaZo", "UpdateManager:recheck failed: " + e);
						}
					} else if (mContext != null) {
						startUpdateCheck(mContext);
					}
				}
			}, RECHECK_DELAY);
		}
    }
    
    protected void notifyUserAboutUpdate(UpdateCheckStatus status) {
    	notifyListeners(status);
    }
    
    
    /**
     * Adding the same listener multiple times
     * is allowed. It will filter out duplicates.
     * 
     * @param listener
     */
    public void addListener(Listener listener) {
    	// remove the listener if it already exists
    	removeListener(listener);
    	// Remove-then-add keeps each listener once. Re-adding an existing one moves it to the end
    	// of the notify order.
    	mListeners.add(listener);
    }
    
    public void removeListener(Listener listener) {
    	mListeners.remove(listener);
    }
    
    
    abstract protected String getCurrentVersion();
    abstract protected String getPreferencesName();
    
    
    /**
     * Needs startUpdateCheck to have set the context first.
     */
    public UpdateCheckStatus getCurrentStatus() {
    	SharedPreferences prefs = mContext.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
    	return UpdateCheckStatus.createFromSharedPreferences(prefs);
    }
    
    
    /**
     * Starts the check for updates unless a cached status
     * already says an update is required.
     * 
     * In that case it will immediately notify the listeners
     * of this state.
     */
    public void startUpdateCheck(Context ctx) {
    	Log.d("PelvaZo", "UpdateManager:startUpdateCheck");
    	mContext = ctx;
    	
    	final SharedPreferences prefs = mContext.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
    	UpdateCheckStatus status = UpdateCheckStatus.createFromSharedPreferences(prefs);
    	
    	// A cached status that already requires an update is reported directly, without contacting
    	// the service.
    	if (status != null && status.isUpdateRequired(getCurrentVersion())) {
			// no need to get another update check
    		// at the moment. Just show the version we've cached
			notifyUserAboutUpdate(status);
			
		} else if (mServiceBinder == null) {
    		// try to get new data
    		Log.d("PelvaZo", "UpdateManager:startUpdateCheck: starting service");
			// Reached only while unbound; the actual check request is made in onServiceConnected.
			// startService keeps the service alive independently of this binding.
			Intent i = new Intent(mContext, mServiceClass);
			mContext.startService(i);
			mContext.bindService(i, mUpdateCheckServiceConnection, Context.BIND_AUTO_CREATE);
    	}
    }
    
    
    protected Context getContext() {
    	return mContext;
    }
    
    
    /**
     * Detaches the listener and unbinds from the
     * update check service, if bound.
     */
    public void cancelUpdateCheck() {
    	// The listener is cleared before unbinding so no status arrives after cancelling.
    	// Exceptions from a dead service are ignored, and the binder reference is dropped
    	// regardless.
    	mHandler.removeCallbacksAndMessages(null);
    	if (mServiceBinder != null) 
		{
			try {
				mServiceBinder.setListener(null);
			} catch (Exception e) {}
		}
		if (mContext != null) {
			try {
				mContext.unbindService(mUpdateCheckServiceConnection);
			} catch (Exception e) {}
		}
		mServiceBinder = null;
    }
}
