/*
 * Posts a crash report to a fixed HTTP endpoint on a background thread, then stops the service for
 * the start request that carried the report. onStart opens a FlurryAgent session and reads the
 * debug text and subject from the intent extras. When debug text is present, it records the start
 * id and passes both strings to sendReport. sendReport builds a form-encoded body, writes it,
 * reads and discards the response, and then sends mHandler a message carrying the start id.
 * mHandler calls stopSelf on the thread that created the service, and onDestroy closes the
 * session.
 */
package com.motorola.cmp.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.motorola.cmp.R;
import com.motorola.cmp.common.FlurryAgent;
import com.motorola.cmp.common.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class CrashReportService extends Service {
	private static final String API_URL = "http://trac.lyricsplayer.example/submitError.php";
	
	/**
	 * Intent extra names that callers fill in; onStart reads the subject and the report body from
	 * them.
	 */
	public static final String KEY_SUBJECT = "subject";
	public static final String KEY_DEBUG_STRING = "debug_string";
	
	/**
	 * Start id of the latest request that carried debug text; sendReport copies it into a local
	 * before starting its thread, so a later onStart overwriting it cannot change which id that
	 * thread stops.
	 */
	private int mStartId;
	
	/**
	 * Created without an explicit looper, so messages are handled on the thread that built the
	 * service; arg1 holds the start id, and stopSelf(int) stops the service only if that id is
	 * still the most recent start.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.v("LyricsApp", "CrashReportService stopSelf() called");
			CrashReportService.this.stopSelf(msg.arg1);
		}
	};

	@Override
	public IBinder onBind(Intent i) {
		// Only started through intents; binding returns no interface.
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		FlurryAgent.onStartSession(this, this.getString(R.string.flurry_api_key));

		String dbg_msg;
		String subject;
		
		
		dbg_msg = intent.getStringExtra(KEY_DEBUG_STRING);
		subject = intent.getStringExtra(KEY_SUBJECT);
		
		// Without debug text, nothing is sent and no stop message is queued for this start id.
		if(dbg_msg!=null) {
			mStartId = startId;
			sendReport(dbg_msg, subject);
		}		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		FlurryAgent.onEndSession(this);
	}
	
    private void sendReport(final String d, final String s) {
		Log.e("LyricsApp", "CATCHING UNCAUGHT EXCEPTION");
		final int startId = mStartId;
    	
		Thread t = new Thread() {
    		public void run() {
    			super.run();
    			OutputStreamWriter wr = null;
    			BufferedReader rd = null;
		
    	    	try {
    	    		String subject;
    		    	// Each name and value is URL-encoded as UTF-8 and pairs are joined with &,
    		    	// e.g. a message "a b" becomes errMsg=a+b; a null subject extra is appended to
    		    	// the prefix as the text null.
    		    	String data = URLEncoder.encode("errMsg", "UTF-8") + "=" + URLEncoder.encode(d, "UTF-8");
    		    	
    		    	subject = "[android-error] (1.0) ";
    		    	
    		    	String device = "9100";
    			    data += "&" + URLEncoder.encode("device", "UTF-8") + "=" + URLEncoder.encode(device, "UTF-8");
     			    data += "&" + URLEncoder.encode("subject", "UTF-8") + "=" + URLEncoder.encode(subject + s, "UTF-8");
    			    
    		        URL url = new URL(API_URL);
    		        URLConnection conn = url.openConnection();
    		        // Enabling output makes the connection send the written body, which for an
    		        // HTTP URL turns the request into a POST.
    		        conn.setDoOutput(true);
    		        wr = new OutputStreamWriter(conn.getOutputStream());
    		        wr.write(data);
    		        wr.flush();

    		        // Get the response
    		        rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
    		        String line;
    		        while ((line = rd.readLine()) != null) {
    		            // response content is ignored, only drained
    		        }
    		        wr.close();
    		        rd.close();
    		        Log.e("LyricsApp", "Error log sent to server");
    	    	} catch (Exception e) {
    	    		Log.e("LyricsApp", "Could not send error log: "+e.getMessage());
    	    	}
    	    	finally {
    	    		closeQuietly(wr);
    	    		closeQuietly(rd);
    	    		// Sent from finally, so the stop request reaches the handler after success and
    	    		// failure alike.
    	    		mHandler.sendMessage(mHandler.obtainMessage(0, startId, 0));
    	    	}	    	
    		}
    	};
    	t.start();
    }	

    /**
     * Closes a stream that may never have been opened and ignores close errors, so the finally
     * block works on a partly set-up connection.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            // nothing more to do
        }
    }
}
