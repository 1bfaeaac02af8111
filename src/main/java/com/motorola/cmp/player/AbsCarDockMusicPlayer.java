/*
 * Abstract car-dock activity that shows the current song from the PelvaZoMPD playback service and
 * keeps it current. onCreate chooses a day or night layout, onPostCreate finds the label views and
 * calls initUI, and onResume starts and binds the service. Once connected, the activity runs the
 * queued mRunOnConnect tasks, reads the status and registers a listener whose callbacks are posted
 * to the main thread, while onPause unregisters and unbinds. setMPDStatus compares each new status
 * with the stored one to refresh labels and duration. Subclasses supply the layout, the status
 * acceptance rule and the reaction to status changes.
 */
package com.motorola.cmp.player;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.cmp.R;
import com.motorola.cmp.common.FlurryAgent;
import com.motorola.cmp.common.Log;
import com.motorola.cmp.common.StringUtilsExtended;
import com.motorola.cmp.service.IStatusChangedListener;
import com.motorola.cmp.service.IPelvaZoMPD;
import com.motorola.cmp.service.PelvaZoMPD;
import com.pelvazo.common.MemoryLeaksManager;
import com.pelvazo.common.StringUtils;
import com.pelvazo.common.media.MPDStatus;
import com.pelvazo.common.model.Song;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * This is the basic dock music player the common features that all variations
 * should implement
 * 
 */
public abstract class AbsCarDockMusicPlayer extends Activity {

	/**
	 * Null while unbound; set in onServiceConnected and cleared in onPause and
	 * onServiceDisconnected.
	 */
	protected IPelvaZoMPD mInterface;

	/**
	 * Stays -1 until a duration arrives; setPosition casts it to int.
	 */
	private long mDur = -1;

	/**
	 * Previous status that setMPDStatus compares each incoming status against before replacing it.
	 */
	protected MPDStatus mStatus = new MPDStatus();

	protected boolean mIsBinded = false;

	/**
	 * Tasks waiting for the service; they run in order and are removed once the connection is
	 * made.
	 */
	protected final List<Runnable> mRunOnConnect = new ArrayList<Runnable>();

	protected final Handler mHandler = new Handler();

	private TextView mPositionTextView;
	protected TextView mArtistTextView;
	protected TextView mSongTextView;

	/**
	 * Not assigned in this class, so it stays 0 unless a subclass sets it; isModeAcceptable
	 * compares it with the status mode.
	 */
	protected int mAcceptedMode;

	protected static final int MODE_DAY = 0;

	protected static final int MODE_NIGHT = 1;

	protected static final int MODE_AUTO = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MemoryLeaksManager.getInstance().monitorObject(this);
		
		boolean now_night_mode = isNowNightMode();

		Bundle extras = getIntent().getExtras();
		// Example: extra "1" forces night and "0" forces day; "2" or any other number matches no
		// case and keeps the clock-based choice, while text that is not a number is only logged.
		if (extras != null && extras.containsKey("CURRENT_MODE")) {
			String mode_str = getIntent().getExtras().getString("CURRENT_MODE");
			if (StringUtils.hasChars(mode_str)) {
				try {
					int index = Integer.parseInt(mode_str);
					switch (index) {
						case MODE_DAY:
							now_night_mode = false;
							break;
						case MODE_NIGHT:
							now_night_mode = true;
							break;					
					}
				} catch (NumberFormatException e) {
					Log.e("Pelvazo","Wrong mode format");
				}
			}						
		}

		setContentViewBasedOnNightMode(now_night_mode);
	}
	
	private boolean isNowNightMode() {
		Calendar c = Calendar.getInstance();
		Date n = c.getTime(); // current
		int hours = n.getHours();
		// Night runs from 18:00 to 05:59 local time: hour 5 gives night, hour 6 gives day.
		if (hours >= 18 || hours < 6) {
			return true;			
		} else {
			return false;
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Log.d("Pelvazo", "AbsCarDockMusicPlayer onPostCreate");
		// always use media stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		mPositionTextView = (TextView) findViewById(R.id.PositionTextView);
		mArtistTextView = (TextView) findViewById(R.id.ArtistTextView);
		mSongTextView = (TextView) findViewById(R.id.SongTextView);

		// Only a status that is playing fills the labels before initUI; a null or other status
		// leaves them as laid out.
		MPDStatus stat = PelvaZoMPD.peekStatus();
		if (stat != null) {
			// 0: playing
			if (stat.status == 0) {
				Log.d("Pelvazo", "Status is playing. Set MPD Status");
				Log.d("Pelvazo", "mArtistTextView = " + mArtistTextView.getText().toString());
				setMPDStatus(stat);
			}
		}

		initUI();
	}

	protected abstract boolean isStatusAcceptable(MPDStatus stat);

	protected void cleanPlayingDetailsVisibility() {

		mArtistTextView.setText("");
		mSongTextView.setText("");
		if (mPositionTextView != null)
			mPositionTextView.setText("");

	}

	protected void changePlayingDetailsVisibility(int visibility) {
		// Clearing the text first means hidden labels do not keep old song details when they are
		// shown again.
		cleanPlayingDetailsVisibility();
		mArtistTextView.setVisibility(visibility);
		mSongTextView.setVisibility(visibility);
		if (mPositionTextView != null)
			mPositionTextView.setVisibility(visibility);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// remove the status change listener
		if (mIsBinded) {
			try {
				mInterface.removeStatusChangedListener(this.mStatusChangedBinder);
			} catch (RemoteException e) {
				Log.e(this.getString(R.string.app_name), "Error removing status listener", e);
			}
		}
		// The flags are reset so no call uses the released interface until the next connection
		// sets it again.
		unbindService(mConnection);
		mInterface = null;
		mIsBinded = false;

	}

	@Override
	protected void onResume() {
		super.onResume();

		// start service so onDestroy is not called when unbind()
		startService(new Intent(this, PelvaZoMPD.class));
		bindService(new Intent(this, PelvaZoMPD.class), mConnection, BIND_AUTO_CREATE);

		// When the service's current status belongs to another mode, the playing details are
		// hidden; in both cases the labels are cleared and refilled after connection through
		// onMPDServiceConnected.
		if (!isStatusAcceptable()) {
			MPDStatus stat = PelvaZoMPD.peekStatus();
			Log.d("PelvaZo", "Player using another mode. Status: " + stat.status + " mode: " + stat.mode);						
			changePlayingDetailsVisibility(View.INVISIBLE);
		}
		cleanPlayingDetailsVisibility();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, this.getString(R.string.flurry_api_key));

	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	abstract protected void initUI();

	abstract protected void onMPDStatusChanged(MPDStatus stat);

	abstract protected void setContentViewBasedOnNightMode(boolean nightMode);
	
	abstract protected void handleCommunicationsError();

	protected final ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder obj) {
			Log.d("Pelvazo", "onServiceConnected1: mArtistTextView = " + mArtistTextView.getText().toString());
			mInterface = IPelvaZoMPD.Stub.asInterface(obj);
			mIsBinded = true;

			// The size is checked again on each pass, so a task that queues another task while it
			// runs also gets run before onMPDServiceConnected.
			if ((mRunOnConnect != null) && (mRunOnConnect.size() > 0)) {
				while (mRunOnConnect.size() > 0) {
					mRunOnConnect.get(0).run();
					mRunOnConnect.remove(0);
				}
			}

			onMPDServiceConnected();
			Log.d("Pelvazo", "onServiceConnected2: mArtistTextView = " + mArtistTextView.getText().toString());
		}

		public void onServiceDisconnected(ComponentName className) {
			mInterface = null;
			mIsBinded = false;
		}
	};

	protected final IStatusChangedListener.Stub mStatusChangedBinder = new IStatusChangedListener.Stub() {

		// Called on a binder thread, so the change is posted to mHandler and subclasses handle it
		// on the main thread, where views can be touched.
		public void onStatusChanged(final MPDStatus status) throws DeadObjectException {
			final Runnable r = new Runnable() {
				public void run() {
					AbsCarDockMusicPlayer.this.onMPDStatusChanged(status);
				}
			};
			mHandler.post(r);
		}

		public boolean isShowingLyrics() throws RemoteException {
			return false;
		}

	};

	protected boolean isModeAcceptable(MPDStatus stat, boolean allowInactiveStatus) {
		// Example: accepted mode 0 and status mode 1 give false, unless allowInactiveStatus is
		// true and no active status is present.
		return mAcceptedMode == stat.mode || (allowInactiveStatus && !isMPDStatusActive());
	}

	protected boolean isMPDStatusActive() {
		MPDStatus stat = PelvaZoMPD.peekStatus();
		if (stat == null) {
			return false;
		}
		// Status 0 (playing) and status 6 both count as active; a null status counts as inactive.
		return (stat.status == 6) || (stat.status == 0);
	}

	protected boolean isStatusAcceptable() {
		MPDStatus stat = PelvaZoMPD.peekStatus();
		return isStatusAcceptable(stat);
	}

	/**
	 * Status 10 or 11 shows a toast and finishes the activity, but the status is still stored. A
	 * different song refreshes the labels, duration and position; the same song updates only a
	 * changed duration.
	 */
	synchronized public void setMPDStatus(MPDStatus status) {
		if (status.status == 10) {
			showNoPlayableFilesDialog();
		} else if (status.status == 11) {
			showUnsupportedCodecDialog();
		}

		if (!mStatus.getSong().equals(status.getSong())) {
			onSongChanged(mStatus, status);
		} else if (mStatus.duration != status.duration) {
			setDuration(status.duration);
		}

		mStatus = status;
	}

	public void onSongChanged(MPDStatus old_stat, MPDStatus new_stat) {
		onSongChanged(new_stat);
	}

	protected void updateSongDetails() {
		Log.d("Pelvazo", "updateSongDetails");
		MPDStatus stat = PelvaZoMPD.peekStatus();
		if (stat != null && stat.status == 0) {
			Log.d("Pelvazo", "Setting up labels");
			setupLabel(stat.getSong());
		}
	}

	private void onSongChanged(MPDStatus status) {
		Song s = status.getSong();

		setupLabel(s);
		if (status.duration > 0) {
			setDuration(status.duration);
		}
		if (status.position > 0) {
			setPosition(status.position);
		}
	}

	public void setDuration(long duration) {
		if (duration != mDur) {
			mDur = duration;
		}
	}

	public void setPosition(long position) {
		// Shows remaining time: with a stored duration of 200000 and position 50000, the label
		// gets "-" plus the formatted 150000.
		setPosition((int) mDur, (int) position);
	}

	protected void setPosition(int duration, int position) {
		if (mPositionTextView != null)
			mPositionTextView.setText("-" + StringUtilsExtended.getFormattedTime(duration - position));
	}

	protected void showBufferingProgress(MPDStatus status) {
		setupLabel(status.getSong(), true, null);
	}
	
	protected void showBufferingProgress(MPDStatus status, String empty_string) {
		setupLabel(status.getSong(), true, empty_string);
	}

	protected void setupLabel(Song song) {
		setupLabel(song, false, null);
	}

	/**
	 * A non-null empty_string replaces the unknown-artist text and leaves the title blank; while
	 * buffering, the artist is prefixed with the buffering text and a space.
	 */
	protected void setupLabel(Song song, boolean buffering, String empty_string) {
		String emptyArtist;
		if (empty_string != null)
			emptyArtist = empty_string;
		else 
			emptyArtist = getString(R.string.unknown_artist);

		String emptyTrack;
		if (empty_string != null)
			emptyTrack = "";
		else 
			emptyTrack = getString(R.string.unknown_track);
		
		String artist = song.artist == null ? emptyArtist : song.artist;
		
		mArtistTextView.setText(buffering ? getString(R.string.buffering) + " " + artist : artist);
		String title = song.title == null ? emptyTrack : song.title;
		mSongTextView.setText(title);

	}

	protected void onMPDServiceConnected() {
		Log.d("PelvaZo", "CarDockMusicPlayerActivity onMPDServiceConnected");		
		try {
			// The current status is applied before the listener is added; statuses 6, 9 and 3 are
			// also passed to onMPDStatusChanged at once, so subclasses can react to them without
			// waiting for a change.
			MPDStatus stat = mInterface.getMPDStatus();
			setMPDStatus(stat);
			mInterface.addStatusChangedListener(mStatusChangedBinder);

			if (stat.status == 6
					|| stat.status == 9
					|| stat.status == 3) {
				onMPDStatusChanged(stat);
			}

		} catch (RemoteException e) {
			Log.e(this.getString(R.string.app_name), e.toString());
		}
	}
	
    protected void showUnsupportedCodecDialog() {
		// The toast is shown with the application context because finish() follows at once and
		// ends this activity.
		Toast.makeText(getApplicationContext(), R.string.unsupported_file_type, Toast.LENGTH_LONG).show();
		finish();
	}
	
	protected void showNoPlayableFilesDialog() {
		Toast.makeText(getApplicationContext(), R.string.no_playable_files, Toast.LENGTH_LONG).show();
		finish();
	}
	
}
