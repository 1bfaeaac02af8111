/*
 * Adapts an MPDController to the SlotRadioController interface. Playback calls go to the
 * controller built in the constructor, and its status updates are relayed to the listener given to
 * setCallbackListener. After destroy the controller reference is null, so the methods that check
 * it do nothing or return 0 or a new MPDStatus. A Handler schedules a delayed pause when playback
 * starts paused.
 */
package com.pelvazo.common.slotradio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.pelvazo.common.media.MPDCallbackListener;
import com.pelvazo.common.media.MPDController;
import com.pelvazo.common.media.MPDStatus;

public class SlotRadioControllerStub implements SlotRadioController
{
	private MPDController mController;
	private MPDCallbackListener mListener;
	private Handler mHandler; 
	
	public SlotRadioControllerStub(Context context, SharedPreferences settings, String mpdPlsFile, String streamUrl)
	{
		// A Handler created with no Looper argument uses the constructing thread's Looper, so
		// deferredPause runs on that thread.
		mHandler = new Handler();
		mController = new MPDController(context, settings, mpdPlsFile, streamUrl);
	}
	
	@Override
	public void destroy()
	{
		// Drops any still-pending deferred pause before the controller is shut down and released.
		mHandler.removeCallbacks(deferredPause);
		mController.shutdown();
		mController = null;
	}
	
	@Override
	public MPDCallbackListener getCallbackListener()
	{
		return mListener;
	}

	@Override
	public int getCurrentPosition()
	{
		return mController != null ? mController.getCurrentPosition() : 0;
	}

	@Override
	public int getDuration()
	{
		return mController != null ? mController.getDuration() : 0;
	}

	@Override
	public int getErrorCode()
	{
		return 0;
	}

	@Override
	public MPDStatus getMPDStatus()
	{
		return this.mController != null ? 
				mController.getMPDStatus() : new MPDStatus();
	}

	@Override
	public void nextSong()
	{
		if (this.mController != null)
			mController.skipForward();
	}

	@Override
	public void pauseIfPlaying()
	{
		if (this.mController != null)
			mController.pauseIfPlaying();
	}

	@Override
	public boolean retryInit()
	{
		// the MPD controller is created upon instantiation of
		//  this object, so we return 'success' here
		return true;
	}

	@Override
	public void setCallbackListener(MPDCallbackListener listener)
	{
		// After destroy the call is ignored, so the earlier listener is kept.
		if (this.mController != null)
		{
			mListener = listener;
			// The wrapper reads mListener each time it fires, so a later call here changes where
			// status updates go.
			mController.setCallbackListener(new MPDController.MPDCallbackListener() {
				
				@Override
				public void onStatusChanged(MPDStatus status)
				{
					mListener.onStatusChanged(status);
				}
			});
		}
	}

	@Override
	public void startPlayingPlaylist(int station, boolean isPause)
	{
		if (this.mController != null)
		{
			mController.startPlayingSongIds(station, 0, 0);
			if (isPause)
			{
				// pause 500ms after playback starts
				mHandler.postDelayed(deferredPause, 500);
			}
		}
	}
	
	private Runnable deferredPause = new Runnable() {

		@Override
		public void run()
		{
			if (mController != null)
				mController.pauseIfPlaying();
		}
	
	};

	@Override
	public void togglePause()
	{
		if (this.mController != null)
			mController.togglePause();
	}

	@Override
	public void populateSlotLibrary()
	{
		// this form of the controller does not need to populate 
		//  the slot library
	}

	@Override
	public void startSlotRescue(SlotRescueProgressListener listener)
	{
		// Slot Rescue not supported by this controller
	}
}
