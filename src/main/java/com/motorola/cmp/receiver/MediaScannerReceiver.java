/*
 * Turns the system media scanner's start and finish broadcasts into onStart and onFinished calls
 * for subclasses. startListening registers this receiver at runtime for both actions, and
 * stopListening undoes that.
 */
package com.motorola.cmp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.motorola.cmp.common.Log;

public class MediaScannerReceiver extends BroadcastReceiver {


	@Override
	public void onReceive(Context context, Intent intent) {
		
		Log.v("PelvaZo","MediaScannerReceiver receiving, action is: " + intent.getAction());
		
		if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(intent.getAction())) {
			onStart();
		} else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(intent.getAction())) {
			onFinished();
		}
	}

	// for subclasses to override
	public void onStart() {
		
	}
	
	// for subclasses to override
	public void onFinished() {
		
	}
	
	
    public void startListening(Context context) {
    	IntentFilter filterStarted = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
    	IntentFilter filterFinished = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_FINISHED);
    	// Scanner broadcasts carry a file URI as data, so a filter without the file scheme would
    	// not match them.
    	filterStarted.addDataScheme("file");
    	filterFinished.addDataScheme("file");
    	context.registerReceiver(this, filterStarted);
    	context.registerReceiver(this, filterFinished);
    }
    
    public void stopListening(Context context) {
    	// One call removes both registrations, because both were made for this same receiver
    	// instance.
    	context.unregisterReceiver(this);
    }
}
