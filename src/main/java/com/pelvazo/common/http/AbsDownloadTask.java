package com.pelvazo.common.http;

import com.pelvazo.common.concurrent.UserTask;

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
   Common HTTP download task for retrieving data from the network and pushing
   it to an inputstream for processing.

   In case of a long connect, cancellation is voluntary not immediate. The stopDownload()
   call will abort the request if it is currently running.
 */
public abstract class AbsDownloadTask extends UserTask<String, Integer, Boolean>
{
	/**
	 * Holds the request in flight so stopDownload() on another thread can abort it; read and
	 * written only under lock.
	 */
	private HttpGet mMethod = null;
	private String mURL;
	private Object lock = new Object();
	
	public AbsDownloadTask()
	{
	}
	
	/**
	 * Builds a new client for each download. Only the plain "http" scheme on port 80 is registered
	 * with it.
	 */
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
	 * totalSize is the entity's Content-Length, which is negative when the server does not send
	 * one.
	 */
	protected abstract void processInputStream(InputStream is, long totalSize);
	
	@Override
	protected Boolean doInBackground(String... params)
	{
		HttpClient client = getClient();
		// params[0] is the URL. Spaces become '+' before the request is built.
		mURL = params[0];
		HttpGet meth = new HttpGet(mURL.replace(" ", "+"));
		boolean success = false;
		
		if (!isCancelled())
		{
			synchronized (lock)
			{
				mMethod = meth;
			}
			
			InputStream is = null;
			try
			{
				HttpResponse resp = client.execute(mMethod);
				// Cancellation is checked again after execute() returns, so a cancelled task never
				// reads the body.
				if (!isCancelled())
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
				// True unless cancelled, even when no entity came back.
				success = !isCancelled();
			}
			catch (Exception e)
			{
				// A failed request never reports success
				success = false;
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
				
				// mMethod is cleared before shutdown so that a later stopDownload() does not abort
				// a request whose connection is already released.
				synchronized (lock)
				{
					mMethod = null;
				}
				
				client.getConnectionManager().shutdown();
			}
		}
		return success;
	}

	public void stopDownload()
	{
		if (!isCancelled())
		{
			// TODO maybe this should let doInBackground() finish rather than
			//  actually interrupting it.
			// TODO actually... here we can aim for onCancelled() to be triggered.
			//  so there also needs to be no onPostExecute() if this is triggered
			this.cancel(false);

			// Aborts under lock so doInBackground() cannot clear mMethod in between.
			synchronized (lock)
			{
				if (mMethod != null)
				{
					mMethod.abort(); // TODO this is dangerous if it can be released mid execute
				}
			}
		}
	}

}
