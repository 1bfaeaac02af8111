/*
 * Adapts the IMediaPlaybackService binder interface to the PelvaZoMPD service. On creation it
 * binds to PelvaZoMPD, and each incoming call becomes the matching IPelvaZoMPD call or a read of
 * its MPDStatus. The only shared state is mMpd, set when the binding connects and cleared on
 * disconnect. While it is null the calls do nothing or answer 0, -1, false or null. Connection
 * changes are broadcast with ACTION_SERVICE_STATUS and a boolean "connected" extra, so clients
 * know when calls take effect.
 */
package com.motorola.cmp.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.music.IMediaPlaybackService;
import com.motorola.cmp.common.Log;
import com.pelvazo.common.media.MPDStatus;
import com.pelvazo.common.model.Song;

/**
 * Exposes the IMediaPlaybackService interface on top of the PelvaZoMPD service.
 */
public class MediaPlaybackService extends Service {
    private static final String ACTION_SERVICE_STATUS = "com.motorola.cmp.mediaplaybackservicestatus";
	
	/**
	 * Null until the PelvaZoMPD binding connects and again after it disconnects; every binder
	 * method checks it before use.
	 */
	private IPelvaZoMPD mMpd = null;
	
	/**
	 * Sends true on connect, on rebind and on a start while connected, and false on disconnect and
	 * destroy.
	 */
	private void sendConnectionStatus(boolean connected) 
	{
		Intent intent = new Intent(ACTION_SERVICE_STATUS);
		intent.putExtra("connected", connected);
		sendBroadcast(intent);
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		Log.d("MPS", "MPS startId: " + startId);
		// A start before the binding connects sends nothing; the connected broadcast then comes
		// from onServiceConnected.
		if (mMpd != null) 
		{
			sendConnectionStatus(true);
		}
		return Service.START_NOT_STICKY;
	}
	@Override
	public void onDestroy()
	{
		sendConnectionStatus(false);
		unbindService(mConnectionToMPD);
		super.onDestroy();
	}
	@Override
	public void onRebind (Intent intent)
	{
		Log.d("MPS", "MPS onRebind");
		sendConnectionStatus(true);
	}
    public void onCreate() 
    {
		Intent intent = new Intent();
		intent.setClass(this, PelvaZoMPD.class);
		// If the bind call itself fails there is nothing to expose, so the service stops itself at
		// once.
		if (bindService(intent, mConnectionToMPD, Context.BIND_AUTO_CREATE)) {
			Log.d("MPS", "MPS MediaPlaybackService: Totally could bind to PelvaZoMPD Service");
		}
		else
		{
			Log.d("MPS", "MPS MediaPlaybackService: Could not bind to PelvaZoMPD Service");
			stopSelf();
		}
	}
	private ServiceConnection mConnectionToMPD = new ServiceConnection() 
	{
		@Override
		public void onServiceDisconnected(ComponentName className) 
		{
			mMpd = null;
			sendConnectionStatus(false);
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
			mMpd = IPelvaZoMPD.Stub.asInterface(service);
			// asInterface returns null for a null binder, so the connected broadcast goes out only
			// for a usable interface.
			if (null != mMpd)
			{
				Log.d("MPS", "MPS onServiceConnected");
				sendConnectionStatus(true);
			}
		}
	};
    @Override
    public IBinder onBind(Intent intent) {
    	Log.d("MPS", "MPS onBind");
        return mBinder;
    }
	
    private final IMediaPlaybackService.Stub mBinder = new IMediaPlaybackService.Stub() {
        
        public void setShuffleMode(int shufflemode) throws RemoteException {
			if (mMpd == null)
				return;
			// Any positive mode triggers a one-off shuffle of all songs; zero or below leaves the
			// queue as it is, and getShuffleMode still reports 0.
			if (shufflemode > 0)
				mMpd.shuffleAllSongs();
        }
        public void setRepeatMode(int repeatmode) throws RemoteException {
			// Only modes 0 and 2 change the setting; any other value, such as 1, is ignored.
			if (mMpd == null)
				return;
			// 2 = repeat all, 0 = no repeat
			if (repeatmode == 2)
				mMpd.setRepeat(true);
			else if (repeatmode == 0)
				mMpd.setRepeat(false);
        }
        public long seek(long pos) throws RemoteException {
			// The status is read before the seek, so the returned position is the one from before
			// the jump; the millisecond target is narrowed to int.
			MPDStatus mpdStatus = getStatusSafe();
			long position = 0;
			if (mpdStatus != null) {
				mMpd.seekMs((int) pos);
				position = mpdStatus.position;
			}
			return position;
			
        }
        public void prev() throws RemoteException {
			if (mMpd == null)
				return;
			mMpd.skipBack();
        }
        public long position() throws RemoteException {
			MPDStatus mpdStatus = getStatusSafe();
			return mpdStatus == null ? 0 : mpdStatus.position;
        	
        }
        public void play() throws RemoteException {
			MPDStatus mpdStatus = getStatusSafe();
			// status 1: paused
			if (mpdStatus != null && mpdStatus.status == 1) {
				// Only a paused player is resumed; from any other status nothing happens, because
				// togglePause would pause a playing one.
				mMpd.togglePause();
			}
        }
        public void pause() throws RemoteException {
			if (mMpd == null)
				return;
			// Checking isPlaying first keeps togglePause from resuming a player that is already
			// paused.
			if (isPlaying())
			{
				mMpd.togglePause();
			}        	
        }
        public void next() throws RemoteException {
			if (mMpd == null)
				return;
			mMpd.skipForward();
        }

		private MPDStatus getStatusSafe() throws RemoteException {
			return mMpd == null ? null : mMpd.getMPDStatus();
		}
        
        public boolean isPlaying() throws RemoteException {
        	MPDStatus mpdStatus = getStatusSafe();
			// status 0: playing
			return mpdStatus == null ? false : mpdStatus.status == 0;
		}
        public String getTrackName() throws RemoteException {
			Song song = getSongSafe();
			return song == null ? null : song.title;
			
        }
        public int getShuffleMode() throws RemoteException {
			// Shuffle state is not tracked
        	return 0;
		}
        
        public int getRepeatMode() throws RemoteException {
        	// Maps the repeat flag back to 2 when on and 0 when off, the two values setRepeatMode
        	// acts on.
        	return (mMpd == null ? 0 : mMpd.getRepeat() ? 2 : 0);
        }
        public String getPath() throws RemoteException {
        	Song song = getSongSafe();
			return song == null ? null : song.path;
        	
		}
        public String getAlbumName() throws RemoteException {
        	Song song = getSongSafe();
			return song == null ? null : song.album;
			
		}
        public String getArtistName() throws RemoteException {
        	Song song = getSongSafe();
			return song == null ? null : song.artist;
			
        }
		public long getAlbumId() throws RemoteException {
			Song song = getSongSafe();
			return song == null ? 0 : song.album_id;
		}

		public long duration() throws RemoteException {
			MPDStatus mpdStatus = getStatusSafe();
			return mpdStatus == null ? 0 : mpdStatus.duration;
        }
		private Song getSongSafe() throws RemoteException {
			MPDStatus mpdStatus = getStatusSafe();
			return mpdStatus == null ? null : mpdStatus.getSong();
		}
		// Only songs played in mode 1 have a media id
		public long getAudioId() throws RemoteException {
			MPDStatus mpdStatus = getStatusSafe();
			Song song = mpdStatus == null ? null : mpdStatus.getSong();
			// Returns song_id only in mode 1; no status, no song or any other mode gives -1.
			return song == null ? -1 : mpdStatus.mode == 1 ? song.song_id : -1;
		}
		public boolean isServiceReady() throws RemoteException {
			return mMpd == null ? false : true;
		}

    };
}
