package com.pelvazo.common.http;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
   Common HTTP download thread for retrieving data from the network and pushing
   it to an inputstream for processing.
   
   In case of a long connect, cancellation is voluntary not immediate.
 */
public abstract class AbsDownloadThread extends Thread
{
	private HttpGet mMethod = null;
	/**
	 * Volatile because stopDownload() writes it from a different thread than run().
	 */
	protected volatile boolean mStopped = false;
	private String mURL;
	private Object lock = new Object();
	
	public AbsDownloadThread(String theURL)
	{
		mURL = theURL;
	}
	
	private HttpClient getClient()
	{
		final HttpParams httpParams = new BasicHttpParams();
	        
	    // Create and initialize scheme registry 
	    SchemeRegistry schemeRegistry = new SchemeRegistry();
	    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

	    // Create an HttpClient with a single-connection manager.
	    ClientConnectionManager cm = new SingleClientConnManager(httpParams, 
	    		schemeRegistry);
	    HttpClient httpclient = new DefaultHttpClient(cm, httpParams);
	    return httpclient;
	}
	
	/**
	 * totalSize is the entity's Content-Length, which is negative when unknown.
	 */
	protected abstract void processInputStream(InputStream is, long totalSize);
	protected abstract void onFinished();
	protected abstract void onError(Exception e);
	protected abstract void onAborted();
	
	@Override
	public void run()
	{
		HttpClient client = getClient();
		HttpGet meth = new HttpGet(mURL.replace(" ", "+"));
		
		if (!mStopped)
		{
			synchronized (lock)
			{
				mMethod = meth;
			}
			
			InputStream is = null;
			try
			{
				// Cancellation is checked again after execute() returns, so a stopped thread never
				// reads the body.
				HttpResponse resp = client.execute(mMethod);
				if (!mStopped)
				{
					HttpEntity entity = resp.getEntity();
					long totalSize = 0;
					if (entity != null) 
					{
			            totalSize = entity.getContentLength();
			            is = entity.getContent();
			            processInputStream(is, totalSize);
			        }
				}
			}
			catch (Exception e)
			{
				// Errors caused by stopDownload() aborting the request are not reported.
				if (!mStopped)
				{
					onError(e);
				}
			} finally 
			{
				if (is != null) 
				{
	                try 
	                {
	                    is.close();
	                } 
	                catch (IOException e) 
	                {
	                    // Ignore
	                }
	            }
				
				synchronized (lock)
				{
					mMethod = null;
				}
				
				client.getConnectionManager().shutdown();

				// On error, onFinished() runs after onError().
				if (!mStopped)
				{
					// Finished, with or without an error, and not stopped.
					onFinished();
				}
			}
		}
	}

	public void stopDownload()
	{
		// Acts only once and only while the thread is alive.
		if (!mStopped && this.isAlive())
		{
			// The flag is set before the abort so that run() suppresses onError() and onFinished()
			// for the resulting failure.
			mStopped = true;
			this.interrupt();

			synchronized (lock)
			{
				if (mMethod != null)
				{
					mMethod.abort(); // TODO this is dangerous if it can be released mid execute
				}
			}
			
			// Runs on the caller's thread, not the download thread.
			onAborted();
		}
	}
}
