/*
 * Abstract background task that downloads one URL over HTTP and passes the response body to a
 * subclass through processInputStream. doInBackground publishes the running HttpGet in mMethod
 * under lock, so stopDownload on another thread can cancel the task and abort the request in
 * flight. Each run builds its own client and shuts down its connection manager when it finishes.
 */
package com.motorola.cmp.common;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public abstract class AbsDownloadTask extends UserTask<String, Integer, Boolean>
{

	private String mURL;
	private HttpGet mMethod = null;
	/**
	 * Guards mMethod between the download thread and a thread calling stopDownload.
	 */
	private Object lock = new Object();
	
	private HttpClient getClient() {
		final HttpParams params = new BasicHttpParams();
		// Only the http scheme is registered, with 80 as its default port.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(
				new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

		SingleClientConnManager cm = new SingleClientConnManager(params, schemeRegistry);

		return new DefaultHttpClient(cm, params);
	}
	
	@Override
	protected Boolean doInBackground(String... params)
	{
		// The result is true only when execute and processing finish without an exception and the
		// task is still not cancelled afterward.
		Boolean b = false;
		HttpClient cli = getClient();
		// params[0] is required; an empty argument list throws before the try block is entered.
		mURL = params[0];
		// Spaces become '+', so "a b" is requested as "a+b".
		HttpGet method = new HttpGet(mURL.replace(" ", "+"));
		
		if (!isCancelled())
		{
			synchronized (lock)
			{
				mMethod = method;
			}
			
			InputStream in = null;
			try {
				HttpResponse resp = cli.execute(mMethod);
				// When cancellation happens before mMethod is set, abort cannot reach this
				// request; this check then skips its body.
				if (!isCancelled()) {
					HttpEntity ent = resp.getEntity();
					if (ent != null)
					{
						long len = ent.getContentLength();
						in = ent.getContent();
						processInputStream(in, len);
					}
					
					b = !isCancelled();
				}
			} catch (final Exception e) {
				b = false;
			} finally {
				if (in != null)
				{
					try {
						in.close();
					} catch (IOException e) { }
				}
				
				// Clearing mMethod stops a later stopDownload from aborting a request that has
				// already finished.
				synchronized (lock)
				{
					mMethod = null;
				}
				
				cli.getConnectionManager().shutdown();
			}
		}
		
		return b;
	}
	
	/**
	 * Stop downloading data in mid stream.
	 */
	public void stopDownload()
	{
		if (!isCancelled())
		{
			// The task is marked cancelled before the abort, so the isCancelled checks in
			// doInBackground treat the run as stopped.
			cancel(false);
	
			synchronized (lock)
			{
				if (mMethod != null)
				{
					mMethod.abort();
				}
			}
		}
	}
	
	/**
	 * Process the stream.
	 * @param len If negative, length is unknown.
	 */
	protected abstract void processInputStream(InputStream in, long len);
}
