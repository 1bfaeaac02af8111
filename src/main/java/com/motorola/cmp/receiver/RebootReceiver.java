/*
 * After the device finishes booting, resets the stored sleep time and sleep selection in the
 * private preferences file so that a timer from before the restart is no longer kept.
 */
package com.motorola.cmp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class RebootReceiver 
	extends BroadcastReceiver
{
	@Override
	public void onReceive(Context paramContext, Intent paramIntent) 
	{
		// Any other broadcast action is ignored.
		if (Intent.ACTION_BOOT_COMPLETED.equals(paramIntent.getAction()))
		{
			// Clear the sleep timer here...
			SharedPreferences sp = paramContext.getSharedPreferences("PelvaZoPrefsFile", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = sp.edit();
			ed.putLong("sleep_when", 0);
			ed.putString("sleep_selection","0");
			ed.commit();
		}
	}

}
