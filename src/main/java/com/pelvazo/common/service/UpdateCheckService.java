/*
 * Runs one update check per binding, with the subclass supplying the URL, the binder given to
 * clients, and onStatus to receive the result. checkForUpdate starts a CheckUpdateTask only if
 * none is pending. The task downloads the URL body on a background thread and parses it with
 * UpdateCheckStatus.createFromJSON. It then passes the result to onStatus on the main thread and
 * stops the service. mCheckUpdateTask is the shared state: cancel clears it, and a finished task
 * reports only if it is still the current task and was not cancelled.
 */
package com.pelvazo.common.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.pelvazo.common.Log;
import com.pelvazo.common.http.HttpUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class UpdateCheckService extends Service
{
	/**
	 * Holds the pending task, or null; while it is non-null, further checkForUpdate calls do
	 * nothing.
	 */
	private CheckUpdateTask mCheckUpdateTask = null;
	
	protected abstract String getCheckUpdateUrl();
	protected abstract IBinder getBinder(Intent intent);
	protected abstract void onStatus(UpdateCheckStatus status);
	
	/** {@inheritDoc} */
	@Override
	public IBinder onBind(Intent intent)
	{
		Log.d("PelvaZo", "UpdateCheckService:onBind");
		return getBinder(intent);
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean onUnbind(Intent intent)
	{
		Log.d("PelvaZo", "UpdateCheckService:onUnbind");
		// One-off service, so finish once unbinding, which can result in cancellation
		stopSelf();
		// Returning false means onRebind is not called for a later bind.
		return false;
	}
	
	/**
	 * Cancels a pending check for update request
	 */
	protected void cancel()
	{
		Log.d("PelvaZo", "UpdateCheckService: Trying to cancel checking");
		if (null != mCheckUpdateTask)
		{
			// cancel(true) may interrupt the download thread. Clearing the field lets a later
			// check start fresh and makes the old task's onPostExecute skip reporting.
			mCheckUpdateTask.cancel(true);
			mCheckUpdateTask = null;
		}
	}

	/**
	 * Checks if there is no pending check for update task and runs a new one if necessary
	 */
	public void checkForUpdate()
	{
		Log.d("PelvaZo", "UpdateCheckService: Trying to check for update");
		// A repeated call while a task is running is ignored rather than starting a parallel
		// download.
		if (null == mCheckUpdateTask)
		{
			mCheckUpdateTask = new CheckUpdateTask();
			mCheckUpdateTask.execute();
		}
	}
	
	/********
	 * Implementation
	 ********/
	private class CheckUpdateTask extends AsyncTask<Void, Integer, UpdateCheckStatus>
	{
		/** {@inheritDoc} */
		@Override
		public UpdateCheckStatus doInBackground(Void... v)
		{
			Log.d("PelvaZo", "CheckUpdateTask: Check for updates...");
			
			InputStream inStream = null;
			DefaultHttpClient httpClient = null;
			try
			{
				httpClient = new DefaultHttpClient();
				HttpUtils.setConnectionTimeout(httpClient, 10);
				
				HttpGet httpGet = new HttpGet(getCheckUpdateUrl());
				HttpResponse httpResp = httpClient.execute(httpGet);
				HttpEntity httpEntity = httpResp.getEntity();
				
				inStream = httpEntity.getContent();
				
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int numRead;
				while (true)
				{
					numRead = inStream.read(buffer);
					if (-1 == numRead)
					{
						break;
					}
					
					outStream.write(buffer, 0, numRead);
				}
				
				// The bytes are decoded with the platform default charset.
				String jsonString = new String(outStream.toByteArray());
				// createFromJSON returns null when the result object or any of its three fields is
				// missing, so onStatus can receive null.
				return UpdateCheckStatus.createFromJSON(jsonString);
			}
			catch (Exception e)
			{
				Log.e("PelvaZo", "CheckUpdateTask: Failed to check update...", e);
			}
			finally
			{
				if (null != inStream)
				{
					try
					{
						inStream.close();
					}
					catch (Exception e)
					{}
				}
				if (null != httpClient)
				{
					httpClient.getConnectionManager().shutdown();
				}
			}
			
			// This is reached only after an exception, so any failure reaches onStatus as a null
			// status.
			return null;
		}
		
		/** {@inheritDoc} */
		 @Override
		 protected void onPostExecute(UpdateCheckStatus status)
		 {
			 super.onPostExecute(status);
			 
			 Log.d("PelvaZo", "CheckUpdateTask: Check status: " + status);
			 
			 // A task that was cancelled or replaced no longer matches the field, so its result is
			 // dropped and the service keeps running.
			 if (mCheckUpdateTask == this)
			 {
				 mCheckUpdateTask = null;
				 
				 if (!this.isCancelled())
				 {
					 // Notify the listener
					 onStatus(status);
						 
					 // The service stops itself after delivering a single result.
					 stopSelf();
				 }
			 }
		 }
	}
}
