/*
 * A started service that posts the crash report carried in its start intent to a fixed
 * error-reporting URL on a background thread, then stops itself. onStart reads the debug string
 * and subject extras. When a debug string is present, sendReport builds a form-encoded body that
 * includes the device id and software version supplied by subclasses, and sends it. When the
 * thread finishes, whether or not the send worked, it messages mHandler, which calls stopSelf with
 * that request's start id.
 */
package com.pelvazo.common.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.pelvazo.common.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public abstract class AbsCrashReportService extends Service {

	private final static String API_URL = "http://lyrics.example/lyrics/services/submitError";
	public static final String KEY_DEBUG_STRING = "debug_string";
	public static final String KEY_SUBJECT = "subject";

    /**
     * Created without a looper argument, the handler runs on the thread that constructs the
     * service, so stopSelf is called from there rather than from the worker thread.
     */
    private final Handler mHandler = new Handler() {
        @Override 
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.v("LyricsApp", "CrashReportService stopSelf() called");
            // stopSelf(int) stops the service only if this start id is the latest one, so a newer
            // start request keeps it running.
            stopSelf(msg.arg1);
        }
    };

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		String debugString = intent.getStringExtra(KEY_DEBUG_STRING);
        String subject = intent.getStringExtra(KEY_SUBJECT);

        // Without a debug string, no report is sent.
        if (debugString != null)
		{
            sendReport(debugString, subject, startId);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	private void sendReport(final String debugString, final String subject, final int startId)
	{
		Log.e("LyricsApp", "CATCHING UNCAUGHT EXCEPTION");
		final Thread thread = new Thread()
		{
		    @Override
		    public void run()
		    {
		    	super.run();
				OutputStreamWriter wr = null;
				BufferedReader rd = null;
				try
				{
					String data  = URLEncoder.encode("errMsg", "UTF-8") + "=" + URLEncoder.encode(debugString, "UTF-8");
					data += "&" + URLEncoder.encode("device", "UTF-8") + "=" + URLEncoder.encode(getDeviceId_2(), "UTF-8");
					data += "&" + URLEncoder.encode("subject", "UTF-8") + "=" + URLEncoder.encode("[android-error] (" + getSoftwareVersion() + ") " + subject, "UTF-8");
		             
					URL url = new URL(API_URL);
					URLConnection conn = url.openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(15000);
					conn.setDoOutput(true);
		             
					wr = new OutputStreamWriter(conn.getOutputStream());
					wr.write(data);
					wr.flush();
		             
					rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		             
					while (rd.readLine() != null);
		             
					wr.close();
					rd.close();
		             
					Log.e("LyricsApp", "Error log sent to server");
				}
				catch(Exception e)
				{
					Log.e("LyricsApp", "Could not send error log: " + e.getMessage());
				} finally {
					closeQuietly(wr);
					closeQuietly(rd);

	        		// the handler stops the service once the report is done
	            	mHandler.sendMessage(mHandler.obtainMessage(0, startId, 0));
				}
		   }
		};
		thread.start();
	} 

	private static void closeQuietly(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (IOException e) {
			// ignored
		}
	}

	protected abstract String getDeviceId_2();
	
	protected abstract String getSoftwareVersion();
}
