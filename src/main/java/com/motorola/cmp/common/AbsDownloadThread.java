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

public abstract class AbsDownloadThread extends Thread
{

	private String mURL;
	private HttpGet mMethod = null;
	protected volatile boolean mStopped = false;
	private Object lock = new Object();
	
	public AbsDownloadThread(String url)
	{
		mURL = url;
	}
	
	private HttpClient getClient() {
		final HttpParams params = new BasicHttpParams();
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(
				new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

		SingleClientConnManager cm = new SingleClientConnManager(params, schemeRegistry);

		return new DefaultHttpClient(cm, params);
	}
	
	@Override
	public void run()
	{
		HttpClient cli = getClient();
		HttpGet method = new HttpGet(mURL.replace(" ", "+"));
		
		if (!mStopped)
		{
			synchronized (lock)
			{
				mMethod = method;
			}
			
			InputStream in = null;
			try {
				HttpResponse resp = cli.execute(mMethod);
				if (!mStopped) {
					HttpEntity ent = resp.getEntity();
					if (ent != null)
					{
						long len = ent.getContentLength();
						in = ent.getContent();
						processInputStream(in, len);
					}
				}
			} catch (final Exception e) {
				if (!mStopped) {
					onError(e);
				}
			} finally {
				if (in != null)
				{
					try {
						in.close();
					} catch (IOException e) { }
				}
				
				synchronized (lock)
				{
					mMethod = null;
				}
				
				cli.getConnectionManager().shutdown();
				if (!mStopped) {
					onFinished();
				}
			}
		}
	}
	
	/**
	 * Stop downloading data in mid stream.
	 */
	public void stopDownload()
	{
		if (!mStopped && isAlive())
		{
			mStopped = true;
			interrupt();
	
			synchronized (lock)
			{
				if (mMethod != null)
				{
					mMethod.abort();
				}
			}
			onAborted();
		}
	}
	
	/**
	 * Process the stream from the worker thread.
	 * @param len If negative, length is unknown.
	 */
	protected abstract void processInputStream(InputStream in, long len);
	
	/**
	 * Show that downloading finished. Called on the worker thread.
	 */
	protected abstract void onFinished();
	
	/**
	 * Called from the worker thread to signal an error during downloading.
	 */
	protected abstract void onError(Exception e);
	
	/**
	 * Called by the thread that is aborting the downloader (probably the
	 * UI thread).
	 */
	protected abstract void onAborted();
}
