/*
 * Relays results to the handler's thread: the dispatch methods post empty messages, and
 * handleMessage calls the matching hook, which subclasses override.
 */
package com.motorola.cmp.common;

import android.os.Handler;
import android.os.Message;

public class ResultsHandler extends Handler 
{
	private static final int MESSAGE_COM_ERROR = 1;
	private static final int MESSAGE_FINISHED = 2;
	
	@Override
	public void handleMessage(Message msg) 
	{
		super.handleMessage(msg);
		// Any code other than 1 counts as finished.
		if(msg.what == MESSAGE_COM_ERROR)
		{
			onCommunicationsError();
		}
		else
		{
			onFinished();
		}
	}

	
	public void dispatchCommunicationsError()
	{
		sendEmptyMessage(MESSAGE_COM_ERROR);
	}
	
	public void dispatchFinished()
	{
		sendEmptyMessage(MESSAGE_FINISHED);
	}
	
	public void onCommunicationsError() 
	{
	}
	
	public void onFinished() 
	{
	}	
}
