/*
 * Shows the download that is running now and the queue of waiting downloads, both held by a
 * background downloader service. onResume starts and binds the service. On connection the activity
 * reads the queue count, registers a state-change listener and fills the adapter from the
 * service's queue and active job. Listener callbacks are posted to the UI thread and passed to
 * onJobChanged, which sends each job to the active-download row or adds it to or removes it from
 * the list. onPause re-enables progress notifications, unregisters the listener and unbinds, so it
 * must stay paired with onResume.
 */
package com.motorola.cmp.common.activity;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.adapters.DownloadsAdapter;
import com.motorola.cmp.common.AndroidUtils;
import com.motorola.cmp.common.Log;
import com.motorola.cmp.common.NotificationUtilities;
import com.motorola.cmp.common.dialog.MessageDialog;
import com.motorola.cmp.common.dialog.NetworkErrorDialog;
import com.motorola.cmp.common.model.DownloadJob;
import com.motorola.cmp.service.IDownloadStateChangeListener;
import com.motorola.cmp.service.IPelvaZoDownloader;
import com.motorola.cmp.service.PelvaZoDownloader;

import java.util.List;

/**
 * This activity is for showing the currently active download, as well as the
 * download queue
 */
public class MyDownloadsActivity extends ListActivity {
	// for displaying the active title
	private TextView mDownloadTitle;
	// progress bar to show percentage
	private ProgressBar mDownloadProgress;
	// text view that reads "<pct>%"
	private TextView mPercentComplete;
	// text view for displaying that the downloads are finished
	private TextView mDownloadsFinished;
	// adapter for main view
	private DownloadsAdapter mAdapter;
	// layout including active download share
	private LinearLayout mActiveDownloadRow;
	/**
	 * Header above the list of queued jobs, shown only while the adapter holds at least one job.
	 */
	private TextView mDownloadQueueHeader;
	/**
	 * Id of the job whose title is in the active row, 0 until set; updateActiveDownload compares
	 * against it so the title is rewritten only when a different job becomes active.
	 */
	private int mActiveJobId;

	/**
	 * Null until onServiceConnected and again after onServiceDisconnected, so callers check it
	 * before use.
	 */
	private IPelvaZoDownloader mpDownloaderInterface;

	// click listener
	private final OnItemClickListener clickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			final DownloadJob job = (DownloadJob) mAdapter.getItem(position);
			boolean wifiConnected = AndroidUtils.isWifiActive(MyDownloadsActivity.this);
			// A job waiting for Wi-Fi while Wi-Fi is off only gets an error dialog; otherwise a
			// blocked job is handed back to the service to be queued again, and any other tap does
			// nothing.
			if (!wifiConnected && job.isWaitingForWifi()) {
				MessageDialog.showOk(new NetworkErrorDialog(MyDownloadsActivity.this), getString(R.string.wifi_disabled));
			} else if (job.isBlocked() && mpDownloaderInterface != null) {
				// un-block the job
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							mpDownloaderInterface.queueJob(job);
						} catch (RemoteException ex) {
							Log.e(getString(R.string.app_name), "failed to queue job", ex);
						}
					}
				});
			}
		}
	};

	private final ServiceConnection mDownloaderConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mpDownloaderInterface = IPelvaZoDownloader.Stub
					.asInterface(service);
			try {
				// A count of 0 switches the finished text to the no-active-downloads message
				// before setDownloadCount hides the active row.
				int count = mpDownloaderInterface.getQueueCount();
				if (count == 0) {
					mDownloadsFinished.setText(R.string.no_active_downloads);
				}
				setDownloadCount(count);

				// The listener is registered before the adapter is filled, so changes made after
				// the snapshot is read still reach this screen.
				mpDownloaderInterface
						.registerUpdateCallback(mDownloadStateChangeListener);
				initAdapter();
			} catch (RemoteException e) {
				// there is little we can do here in recovery
			}
		}

		private void initAdapter() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// Any failure here is swallowed and the list keeps its previous contents.
						List<DownloadJob> jobs = mpDownloaderInterface
								.getAllQueue();
						mAdapter.setAllJobs(jobs);
						DownloadJob active = mpDownloaderInterface
								.getActiveJob();
						if (active != null) {
							setActiveJob(active);
						}
						if (mAdapter.getCount() > 0)
							mDownloadQueueHeader.setVisibility(View.VISIBLE);
						else
							mDownloadQueueHeader.setVisibility(View.GONE);
					} catch (Exception ex) {
					}
				}
			});
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			try {
				// The service may already be gone here, so a RemoteException from unregistering is
				// ignored.
				if (mpDownloaderInterface != null)
					mpDownloaderInterface
							.unregisterUpdateCallback(mDownloadStateChangeListener);
			} catch (RemoteException ex) {
			}
			mpDownloaderInterface = null;
		}
	};

	// used for updating the UI
	private final IDownloadStateChangeListener mDownloadStateChangeListener = new IDownloadStateChangeListener.Stub() {
		@Override
		public synchronized void stateChanged(final DownloadJob job)
				throws RemoteException {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// true makes the adapter refresh right after this single change.
					onJobChanged(job, true);
				}
			});
		}

		@Override
		public void countChanged(int value) throws RemoteException {
			// the count was updated, and we need to re-render depending on
			// whether the queue is empty or not
			setDownloadCount(value);
		}

		@Override
		public void jobCancelled(int jobId) throws RemoteException {
		}

		@Override
		public void statesChanged(final List<DownloadJob> jobs)
				throws RemoteException {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (jobs != null) {
						for (DownloadJob j : jobs) {
							// Each job is applied with notify_list false and the adapter is
							// refreshed once after the loop; a null list is ignored.
							onJobChanged(j, false);
						}
						mAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, and the title-bar spinner
		// used by setDownloadCount depends on this one.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_downloads);
		mDownloadTitle = (TextView) findViewById(R.id.download_title);
		mDownloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		mPercentComplete = (TextView) findViewById(R.id.percent_complete);
		mDownloadsFinished = (TextView) findViewById(R.id.downloads_completed);
		mActiveDownloadRow = (LinearLayout) findViewById(R.id.active_download_row);
		mDownloadQueueHeader = (TextView) findViewById(R.id.download_queue_header);

		mAdapter = new DownloadsAdapter(this);
		this.setListAdapter(mAdapter);
		this.getListView().setOnItemClickListener(clickListener);
		// Long-pressing a list row opens the menu built in onCreateContextMenu.
		registerForContextMenu(getListView());
		setTitle(R.string.my_downloads);
		// When the activity is opened with the cancel flag set, the download notification is
		// cleared.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			if (b.getBoolean(
					NotificationUtilities.CANCEL_DOWNLOAD_NOTIFICATION, false))
				NotificationUtilities.cancelDownloadNotification(this);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		MenuInflater inflate = getMenuInflater();
		inflate.inflate(R.menu.mydownloads_cmenu, menu);
		super.onCreateContextMenu(menu, v, menuInfo);
	};

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The job id is the adapter's item id narrowed to int; the cancel is sent only while the
		// service is connected.
		case R.id.mydownloadsCMenuRemove:
			// get the list item position
			AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
					.getMenuInfo();
			// get the id
			int jobId = (int) getListAdapter().getItemId(info.position);
			try {
				if (mpDownloaderInterface != null)
					mpDownloaderInterface.cancelJob(jobId);
			} catch (RemoteException e) {
				Log.e(this.getString(R.string.app_name),
						"problem cancelling job", e);
			}
			if (mAdapter.getCount() == 0)
				mDownloadQueueHeader.setVisibility(View.GONE);
			break;
		}
		// Every context item is reported as handled, including ids this switch does not match.
		return true;
	};

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// re-enable progress notifications now that this view no longer
			// shows the progress
			if (mpDownloaderInterface != null) {
				// Progress notifications are turned back on and the listener is removed only while
				// connected; unbinding below pairs with the bind in onResume.
				mpDownloaderInterface.enableProgressNotifications(true);
				mpDownloaderInterface
						.unregisterUpdateCallback(mDownloadStateChangeListener);
			}
		} catch (RemoteException ex) {
		}

		unbindService(mDownloaderConnection);
	}

	@Override
	protected void onResume() {
		// The service is started as well as bound, so it keeps running after onPause unbinds.
		super.onResume();
		// start service now
		startService(new Intent(this, PelvaZoDownloader.class));
		// bind to service
		bindService(new Intent(this, PelvaZoDownloader.class),
				mDownloaderConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * show the given job as the active download
	 */
	private void setActiveJob(final DownloadJob job) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// mActiveJobId is not recorded here, so the next updateActiveDownload rewrites the
				// title unless its job id equals the stored one.
				mDownloadTitle.setText(job.getDescription());
				mDownloadProgress.setProgress(job.getPercentageCompleted());
				// A job at 42 percent sets the bar to 42 and the label to "42%".
				mPercentComplete.setText(job.getPercentageCompleted() + "%");
			}
		});
	}

	/**
	 * update the active job progress bar
	 */
	private void updateActiveDownload(final DownloadJob job) {
		Log.d("MusicApp", "Active job changed:" + job.toString());
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Progress is updated on every call, but the title only when a different job id
				// arrives.
				if (mActiveJobId != job.getJobId()) {
					// update the text
					mDownloadTitle.setText(job.getDescription());
					mActiveJobId = job.getJobId();
				}
				mDownloadProgress.setProgress(job.getPercentageCompleted());
				mPercentComplete.setText(job.getPercentageCompleted() + "%");
			}
		});
	}

	/**
	 * An active job goes to the top row and leaves the list; a job neither completed nor cancelled
	 * is added or updated; a completed or cancelled job is removed. notify_list decides whether
	 * the adapter refreshes at once.
	 */
	private void onJobChanged(DownloadJob job, boolean notify_list) {
		if (job.isActive()) {
			updateActiveDownload(job);
			// remove when active since we will show it in the main window
			mAdapter.remove(job.getJobId(), notify_list);
		} else if (!job.isCompleted() && !job.isCancelled()) {
			mAdapter.addOrUpdateJob(job, notify_list);
		} else {
			mAdapter.remove(job.getJobId(), notify_list);
		}
	}

	/**
	 * show or hide the active download row depending on the queue count
	 */
	private void setDownloadCount(final int value) {
		// The log line queries the service for the active job; a RemoteException there is ignored
		// and the view update still runs.
		try {
			Log.d("MusicApp",
					"Download count:"
							+ value
							+ ", active job:"
							+ mpDownloaderInterface.getActiveJob());
		} catch (RemoteException ex) {
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A zero count hides the active row and spinner, shows the finished text and
				// resets the row to a blank title and 0%; the header is hidden only when the list
				// is empty too.
				if (value == 0) {
					mDownloadsFinished.setVisibility(View.VISIBLE);
					mActiveDownloadRow.setVisibility(View.GONE);
					MyDownloadsActivity.this.setProgressBarIndeterminateVisibility(false);
					mDownloadTitle.setText("");
					mDownloadProgress.setProgress(0);
					mPercentComplete.setText("0%");
					if (mAdapter.getCount() == 0)
						mDownloadQueueHeader.setVisibility(View.GONE);
				} else {
					// A non-zero count shows the active row and the title-bar spinner requested in
					// onCreate.
					mDownloadsFinished.setVisibility(View.GONE);
					mActiveDownloadRow.setVisibility(View.VISIBLE);
					// the following is not visible unless started...
					MyDownloadsActivity.this.setProgressBarIndeterminateVisibility(true);
				}
			}
		});
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mydownloads_activity_menu, menu);
        return true;
    }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
         // Only the recently added item is handled; any other item returns false so default
         // handling applies.
         boolean handled = false;
         switch (item.getItemId()) 
         {
         case R.id.menu_recently_added:
        	 // go to the MainActivity Library, and set the playlist to recently added
             Intent i = new Intent(this, MainActivity.class);
             // These extras tell MainActivity which tab to open and which playlist id to set.
             i.putExtra("set_tab", "lib_songs");
             i.putExtra("playlist_id", -542546);
             startActivity(i);
             handled = true;
        	 break;
         }
         return handled;
    }


}
