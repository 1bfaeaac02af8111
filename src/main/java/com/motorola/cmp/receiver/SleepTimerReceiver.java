package com.motorola.cmp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.cmp.service.PelvaZoMPD;
import com.motorola.cmp.service.fm.FMControllerService;

/**
 * Stops both the player service and FM playback when the sleep timer fires, whichever is playing.
 */
public class SleepTimerReceiver extends BroadcastReceiver {
	
	public static String ACTION_GOTO_SLEEP = "com.pelvazo.intent.GOTO_SLEEP";

	@Override
	public void onReceive(Context ctx, Intent intent) {
		Intent i = new Intent(ctx, PelvaZoMPD.class);
		i.setAction("pelvazo.intent.action.STOP");
		ctx.startService(i);

		// Stop FM playback as well
		i = new Intent(ctx, FMControllerService.class);
		// FM uses its own action namespace, not the pelvazo one.
		i.setAction("com.motorola.cmp.fm.ACTION_STOP");
		ctx.startService(i);
	}
}
