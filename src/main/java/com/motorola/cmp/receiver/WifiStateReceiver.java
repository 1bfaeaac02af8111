package com.motorola.cmp.receiver;

import android.content.Intent;
import android.net.NetworkInfo;

import com.motorola.cmp.common.WifiConnectionReceiver;
import com.motorola.cmp.service.PelvaZoDownloader;

/**
 * Restarts the downloader when wifi connects; disconnecting needs no action here.
 */
public class WifiStateReceiver extends WifiConnectionReceiver {

	@Override
	protected void onWifiConnected(NetworkInfo netInfo) {
		// We are online again, so let's start the downloader
		Intent i = new Intent(context, PelvaZoDownloader.class);
		// Ask the downloader to requeue its jobs now that wifi is up
		i.putExtra("requeue_on_wifi", true);
		// startService also reaches an already running downloader, so the requeue flag arrives
		// either way.
		context.startService(i);
	}

	@Override
	protected void onWifiDisconnected(NetworkInfo netInfo) {
	}

}
