/*
 * Runs one HTTP POST on a caller-supplied client and returns the response only when its status is
 * 200, or is in the given set when one is given; otherwise it throws HttpException carrying the
 * reason phrase.
 */
package com.pelvazo.common.http;

import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;

public class HttpPostWorker implements Callable<HttpResponse>
{
	private final Set<Integer> mAcceptStatusCodes;
	private final HttpPost mPost;
	private final HttpClient mClient;

	public HttpPostWorker(HttpPost post, Set<Integer> acceptStatusCodes, HttpClient client)
	{
		mPost = post;
		mAcceptStatusCodes = acceptStatusCodes;
		mClient = client;
	}

	/**
	 * The expect-continue switch is set on the client's own parameters, so it also applies to
	 * later requests made with that client.
	 */
	public HttpResponse call() throws Exception
	{
		// Disable the "Expect: 100-continue" handshake.
		mClient.getParams().setBooleanParameter("http.protocol.expect-continue", false);

		HttpResponse response = mClient.execute(mPost);
		int statusCode = response.getStatusLine().getStatusCode();
		if (mAcceptStatusCodes == null)
		{
			if (statusCode != 200 /*HttpStatus.SC_OK*/)
			{
				throw new HttpException(response.getStatusLine().getReasonPhrase());
			}
		}
		else
		{
			if (!mAcceptStatusCodes.contains(statusCode))
			{
				throw new HttpException(response.getStatusLine().getReasonPhrase());
			}
		}

		return response;
	}
}
