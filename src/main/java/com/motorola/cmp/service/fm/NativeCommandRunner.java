/*
 * Queues FM radio service calls onto one background looper thread, so the caller never blocks on
 * the remote service. Each public method posts a Runnable to mCommandHandler, and because a single
 * looper drains the queue, commands run one at a time in posting order. Getters that return a
 * value forward it to mCallback.onCommandComplete as a code, a status of 1 and a string. A
 * RemoteException from any call is logged and dropped. unhookCallback ends the sequence: it
 * unregisters the callback and quits the looper, so nothing posted after it runs.
 */
package com.motorola.cmp.service.fm;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.util.Log;

import com.motorola.android.fmradio.IFMRadioService;
import com.motorola.android.fmradio.IFMRadioServiceCallback;

public class NativeCommandRunner
{
	private static final String TAG = "NativeCommandRunner";

	private final Thread mThread;

	private Handler mCommandHandler;

	private final IFMRadioServiceCallback mCallback;

	private final IFMRadioService mService;

	public NativeCommandRunner(final IFMRadioServiceCallback callback,
			final IFMRadioService service)
	{
		super();
		mCallback = callback;
		mService = service;
		// The Handler is bound to the new thread's looper, so every posted Runnable executes there
		// rather than on the caller's thread. getLooper() waits until that looper is ready, so the
		// handler exists before the first command is posted.
		HandlerThread thread = new HandlerThread(TAG);
		thread.start();
		mThread = thread;
		mCommandHandler = new Handler(thread.getLooper());
	}

	/*
	 * Run the given command on the queue.
	 */
	private synchronized void run(final Runnable r)
	{
		// Posts through the same handler as every other method, so a tune queued here keeps its
		// place in order with them.
		mCommandHandler.post(r);
	}

	/*
	 * Unhook the callback.
	 */
	public void unhookCallback()
	{
		mCommandHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Runs behind every command already queued, so those finish before the
					// callback is removed.
					mService.unregisterCallback(mCallback);
				}
				catch (final RemoteException e)
				{
					log(e);
				}
				// Quitting discards any messages still pending and stops the thread; later posts
				// are not executed.
				mCommandHandler.getLooper().quit();
			}
		});
	}

	public void setRdsEnabled(final boolean enabled)
	{
		mCommandHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					mService.setRdsEnable(enabled, 0);
				}
				catch (final RemoteException e)
				{
					log(e);
				}
			}
		});
	}

	public void setMute(final int enabled)
	{
		mCommandHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					mService.setMute(enabled);
				}
				catch (final RemoteException e)
				{
					log(e);
				}
			}
		});
	}

	public void setVolume(final int volume)
	{
		mCommandHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					mService.setVolume(volume);
				}
				catch (final RemoteException e)
				{
					log(e);
				}
			}
		});
	}

	public void getAudioMode()
	{
		mCommandHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Only the service call is made here; no value goes to mCallback, and the same
					// holds for isMute, getVolume and getCurrentFrequency.
					mService.getAudioMode();
				}
				catch (final RemoteException e)
				{
					log(e);
				}
			}
		});
	}

	public void isRdsEnabled()
	{
		mCommandHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Booleans are sent as "1" or "0", so true reaches the callback as
					// onCommandComplete(33, 1, "1").
					final boolean rdsEnabled = mService.isRdsEnable();
					final int value;
					if (rdsEnabled)
						value=1;
					else
						value=0;
					mCallback.onCommandComplete(33, 1,
							Integer.toString(value));
				}
				catch (final RemoteException e)
				{
					log(e);
				}
			}
		});
	}

	public void isMute()
	{
		mCommandHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					mService.isMute();
				}
				catch (final RemoteException e)
				{
					log(e);
				}
			}
		});
	}

	public void getVolume()
	{
		mCommandHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					mService.getVolume();
				}
				catch (final RemoteException e)
				{
					log(e);
				}
			}
		});
	}

	public void getStepUnit()
	{
		mCommandHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Numbers are sent as decimal strings, so a step unit of 100 arrives as "100"
					// under code 32.
					final int stepUnit = mService.getStepUnit();
					mCallback.onCommandComplete(32,
							1, Integer.toString(stepUnit));
				}
				catch (final RemoteException e)
				{
					log(e);
				}
			}
		});
	}

	public void getRdsRTPLUS()
	{
		mCommandHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// String results are handed to the callback exactly as the service returned
					// them.
					final String rtplus = mService.getRdsRTPLUS();
					mCallback.onCommandComplete(
							31, 1, rtplus);
				}
				catch (final RemoteException e)
				{
					log(e);
				}
			}
		});
	}

	public void getRdsRT()
	{
		mCommandHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					final String rt = mService.getRdsRT();
					mCallback.onCommandComplete(
							30, 1, rt);
				}
				catch (final RemoteException e)
				{
					log(e);
				}
			}
		});
	}

	public void getRdsPTY()
	{
		mCommandHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					final int pty = mService.getRdsPTY();
					mCallback.onCommandComplete(
							29, 1,
							Integer.toString(pty));
				}
				catch (final RemoteException e)
				{
					log(e);
				}
			}
		});
	}

	public void getRdsPS()
	{
		mCommandHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					final String ps = mService.getRdsPS();
					mCallback.onCommandComplete(28,
							1, ps);
				}
				catch (final RemoteException e)
				{
					log(e);
				}
			}
		});
	}

	public void getRdsPi()
	{
		mCommandHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Each getter reports under its own code: 27 here, 28 for PS, 29 for PTY, 30
					// for RT, 31 for RT+, 32 for step unit and 33 for RDS state.
					final int pi = mService.getRdsPI();
					mCallback.onCommandComplete(27,
							1, Integer.toString(pi));
				}
				catch (final RemoteException e)
				{
					log(e);
				}
			}
		});
	}

	public void seek(final int direction)
	{
		mCommandHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// The direction value is passed to the service without any checks.
					mService.seek(direction);
				}
				catch (final RemoteException e)
				{
					log(e);
				}
			}
		});
	}

	public void getMaxFrequency()
	{
		mCommandHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// The maximum and minimum frequencies report under codes 25 and 26, and the
					// band under code 24.
					final int band = mService.getMaxFrequence();
					mCallback.onCommandComplete(
							25, 1,
							Integer.toString(band));
				}
				catch (final RemoteException e)
				{
					log(e);
				}
			}
		});
	}

	public void getMinFrequency()
	{
		mCommandHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					final int band = mService.getMinFrequence();
					mCallback.onCommandComplete(
							26, 1,
							Integer.toString(band));
				}
				catch (final RemoteException e)
				{
					log(e);
				}
			}
		});
	}

	public void getBand()
	{
		mCommandHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					final int band = mService.getBand();
					mCallback.onCommandComplete(24, 1,
							Integer.toString(band));
				}
				catch (final RemoteException e)
				{
					log(e);
				}
			}
		});
	}

	public void getCurrentFrequency()
	{
		mCommandHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					mService.getCurrentFreq();
				}
				catch (final RemoteException e)
				{
					log(e);
				}
			}
		});
	}
	public void tune(final int freq)
	{
		run(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					mService.tune(freq);
				}
				catch (final RemoteException e)
				{
					log(e);
				}
			}
		});
	}
	private void log(final Exception e)
	{
		// Logs at debug level with the stack trace. The failed command is skipped, and nothing is
		// reported to the callback.
		Log.d(TAG, "remote exception: ", e);
	}
	public void setBand(final int band)
	{
		mCommandHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					mService.setBand(band);
				}
				catch (final RemoteException e)
				{
					log(e);
				}
			}
		});
	}
}
