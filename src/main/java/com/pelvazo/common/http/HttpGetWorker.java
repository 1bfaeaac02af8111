/*
 * Runs one HTTP GET as a Callable and returns the response only when its status is accepted,
 * either directly through call() or on an executor with a time limit through submitAndWait(). The
 * same HttpGet is executed by call() and aborted on timeout, so a worker carries a single request.
 */
package com.pelvazo.common.http;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpGetWorker implements Callable<HttpResponse>
{
	private final Set<Integer> acceptStatusCodes;
	private final HttpGet method;
	private final HttpClient client;
	
	public HttpGetWorker(HttpGet method, Set<Integer> acceptStatusCodes)
	{
		this.method = method;
		this.acceptStatusCodes = acceptStatusCodes;
		// This constructor gives each worker its own DefaultHttpClient.
		this.client = new DefaultHttpClient();
	}
	
	public HttpGetWorker(HttpGet method, Set<Integer> acceptStatusCodes, HttpClient client)
	{
		this.method = method;
		this.acceptStatusCodes = acceptStatusCodes;
		this.client = client;
	}
	
	public HttpResponse call() throws HttpException, ClientProtocolException
	{
		HttpResponse response;
		try
		{
			response = client.execute(method);
		}
		catch (IOException e)
		{
			// Network failures leave call() as an unchecked RuntimeException; through
			// submitAndWait() they reach the caller wrapped in an ExecutionException, like the
			// HttpException below.
			throw new RuntimeException("Server communication failure", e);
		}

		int statusCode = response.getStatusLine().getStatusCode();
		// A null set accepts only 200, so a 404 throws HttpException with message "404"; with a
		// set such as {200, 204}, a 204 response is returned and any code outside the set is
		// rejected.
		if (acceptStatusCodes == null)
		{
			if (statusCode != 200 /*HttpStatus.SC_OK*/)
			{
				throw new HttpException(Integer.toString(statusCode));
			}
		}
		else
		{
			if (!acceptStatusCodes.contains(statusCode))
			{
				throw new HttpException(Integer.toString(statusCode));
			}
		}

		return response;
	}

	/**
	 * Runs this GET on the service and waits at most the given seconds for the response. On a
	 * timeout the task is cancelled and the request aborted, so neither a worker thread nor the
	 * connection stays held.
	 */
	public HttpResponse submitAndWait(ExecutorService service, long seconds)
			throws InterruptedException, ExecutionException, TimeoutException
	{
		Future<HttpResponse> future = service.submit(this);
		try
		{
			return future.get(seconds, TimeUnit.SECONDS);
		}
		catch (TimeoutException e)
		{
			// cancel(true) interrupts the worker thread, and aborting the method ends a blocking
			// socket read that the interrupt alone may not stop.
			future.cancel(true);
			method.abort();
			throw e;
		}
	}

}
