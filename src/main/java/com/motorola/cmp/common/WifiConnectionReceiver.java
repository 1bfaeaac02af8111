/*
 * Turns Wi-Fi network-state broadcasts into two subclass callbacks, one when a Wi-Fi network
 * reaches CONNECTED and one when it reaches DISCONNECTED. Register an instance with the filter
 * from getIntentFilter so it only receives that action.
 */
package com.motorola.cmp.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public abstract class WifiConnectionReceiver extends BroadcastReceiver {

	protected Context context;
	
	@Override
	public void onReceive(Context context, Intent intent) {
        // Stored before any callback so subclasses can use it there; each broadcast overwrites it.
        this.context = context;
        

	       String action = intent.getAction();

	       if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
	           NetworkInfo n = (NetworkInfo)intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

	           // A broadcast without network info ends here with no callback.
	           if (n == null) {
	        	   return;
	           }
	           
	           // Intermediate states such as CONNECTING match neither branch and are ignored.
	           if (NetworkInfo.State.CONNECTED.equals(n.getState()) && n.getType() == ConnectivityManager.TYPE_WIFI) {
		 
	        	   onWifiConnected(n);
	        	   
	           } else if (NetworkInfo.State.DISCONNECTED.equals(n.getState()) && n.getType() == ConnectivityManager.TYPE_WIFI) {
	        	   onWifiDisconnected(n);

	           }
	       }  
	}
	

	protected abstract void onWifiConnected(NetworkInfo info); 
	protected abstract void onWifiDisconnected(NetworkInfo info);

	
	/**
	 * Returns a new filter on each call.
	 */
	public static IntentFilter getIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		return filter;
	}	
	
}
