/*
 * Runs a background download service: jobs arrive through binder calls or start intents, are
 * checked against the wifi-only preference, recorded in DownloadHistoryDb and put on a shared
 * in-memory blocking queue. A single consumer thread takes one job at a time. When the merchant
 * session asks for it, the thread repurchases the song to get a new download URL. It streams the
 * HTTP response into a ".part" file, renames that file on success and asks the media scanner to
 * index it. Jobs that cannot run without wifi are parked in the database, and a later start intent
 * puts them back on the queue. mCurrentJob and mJobQueue are shared between binder threads and the
 * consumer, and job states change through setJobState, which writes the database and by default
 * notifies registered listeners.
 */
package com.motorola.cmp.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.widget.Toast;

import com.motorola.cmp.R;
import com.motorola.cmp.common.AndroidUtils;
import com.motorola.cmp.common.AppConfigSettings;
import com.motorola.cmp.common.FlurryAgent;
import com.motorola.cmp.common.Log;
import com.motorola.cmp.common.NotificationUtilities;
import com.motorola.cmp.common.StringUtilsExtended;
import com.motorola.cmp.common.db.DownloadHistoryDb;
import com.motorola.cmp.common.model.DownloadJob;
import com.pelvazo.common.concurrent.ExecutorServiceFactory;
import com.pelvazo.common.http.HttpGetWorker;
import com.pelvazo.common.http.HttpUtils;
import com.pelvazo.common.partner.store.MerchantSession;
import com.pelvazo.common.partner.store.SongPurchaseInfo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeoutException;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class PelvaZoDownloader extends Service {
	/**
	 * Static, so queued jobs belong to the process rather than to one service instance; the
	 * consumer blocks on take() until a job arrives.
	 */
	private static final BlockingQueue<DownloadJob> mJobQueue = new LinkedBlockingQueue<DownloadJob>();
	private JobConsumer mJobConsumer;
	private Thread mDownloadThread;
	private DownloadJob mCurrentJob;
	private MerchantSession mMerchantSession;
	public static final String ACTION_WIFI_REQUIREMENT_CHANGED = "wifi_requirement_changed";
	public static final String KEY_DOWNLOAD_URL = "download_url";
	public static final String KEY_DOWNLOAD_JOB = "download_job";
	public static final String KEY_DOWNLOAD_JOBS_ARRAY = "download_job_array";
	public static final String KEY_REQUEUE_ON_WIFI = "requeue_on_wifi";
	public static final String KEY_WIFI_REQUIRED_FLAG = "wifi_required";

	// Members
	final RemoteCallbackList<IDownloadStateChangeListener> mUpdateListeners = new RemoteCallbackList<IDownloadStateChangeListener>();
	private final Handler mHandler = new Handler();

	private MediaScannerConnection mScanConn = null;
	/**
	 * Guarded by the synchronized start/stop methods, so at most one JobConsumer thread is started
	 * per running flag cycle.
	 */
	private volatile boolean mDownloadThreadRunning = false;
	/**
	 * Read by reportProgress and notifyDownloadError; when false, neither progress nor error
	 * notifications are shown, but listener broadcasts still happen.
	 */
	private boolean mProgressNotifcationsEnabled = true;
	/**
	 * Set by onStart when wifi becomes required while wifi is off; the consumer checks it after
	 * every block it writes and clears it when it aborts.
	 */
	private boolean mCancelCurrentDownload = false;
	private boolean mDownloadErrorFlag; // set if an error occurred during download queue
	private WifiManager mWifiManager;
	private WifiManager.WifiLock mWifiLock;
	
	// maintain a lock for access to the listener
	private final Object mLock = new Object(); 

	// Binder
	private final IBinder mBinder = new IPelvaZoDownloader.Stub() {

		@Override
		public int getQueueCount() throws RemoteException {
			// Counts the active job only while it reports active or queued, plus every job still
			// waiting.
			return computeQueueCount();
		}

		@Override
		public List<DownloadJob> getAllJobs() throws RemoteException {
			// active, queued and blocked
			synchronized (PelvaZoDownloader.this) {
				// Holds the service monitor so the active job and queue are read together; blocked
				// jobs exist only in the database, so they are read from there.
				ArrayList<DownloadJob> result = new ArrayList<DownloadJob>();
				result.addAll(getQueuedJobs(true));
				result.addAll(DownloadHistoryDb.getBlockedJobs(PelvaZoDownloader.this));
				return result;
			}
		}

		@Override
		public void registerUpdateCallback(IDownloadStateChangeListener callback) throws RemoteException {
			synchronized (mLock) {
				if (callback != null) {
					// Null callbacks are ignored, and mLock keeps registration from overlapping a
					// broadcast in progress.
					mUpdateListeners.register(callback);
				}
			}
		}

		@Override
		public void unregisterUpdateCallback(IDownloadStateChangeListener callback) throws RemoteException {
			synchronized (mLock) {
				if (callback != null) {
					mUpdateListeners.unregister(callback);
				}
			}
		}

		@Override
		public void enableProgressNotifications(boolean state) throws RemoteException {
			// Takes effect on the next progress report or error; notifications already shown are
			// left as they are.
			mProgressNotifcationsEnabled = state;
		}

		@Override
		public boolean queueJob(DownloadJob job) throws RemoteException {
			// Returns false for a job id that is already current or waiting. Otherwise the job
			// goes through addJobToQueue, which may park it for wifi instead of queueing it.
			if (isQueuedOrActive(job.getJobId())) {
				return false;
			} else {
				addJobToQueue(job, false);
				return true;
			}
		}

		@Override
		public void cancelJob(long jobId) throws RemoteException {
			// Also works for jobs that are only in the database, because removeFromJobQueue falls
			// back to a database lookup.
			removeFromJobQueue(jobId);
		}

		@Override
		public DownloadJob getActiveJob() throws RemoteException {
			// Returns the live instance, or null between jobs, so callers see progress changes
			// made by the consumer.
			return mCurrentJob;
		}

		@Override
		public List<DownloadJob> getAllQueue() throws RemoteException {
			// queued (without the active job) and blocked
			ArrayList<DownloadJob> results = new ArrayList<DownloadJob>();
			// Unlike getAllJobs, the current job is left out, and the blocked jobs are read
			// outside the service monitor.
			results.addAll(getQueuedJobs(false));
			results.addAll(DownloadHistoryDb.getBlockedJobs(PelvaZoDownloader.this));
			return results;
		}
	};

	private final MediaScannerConnection.MediaScannerConnectionClient mediaScannerClient = new MediaScannerConnection.MediaScannerConnectionClient() {
		@Override
		public void onMediaScannerConnected() {
			Log.d("PelvaZo", "MediaScanner connected");
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			// nothing for now...
		}
	};

	private final Runnable notificationCanceller = new Runnable() {
		@Override
		public void run() {
			// Posted through mHandler so the cancel runs on the thread that created the service.
			NotificationUtilities.cancelDownloadNotification(PelvaZoDownloader.this);
		}
	};

	private synchronized void startDownloadThread() {
		// Called from onCreate and from every regular onStart; the flag makes repeated calls
		// harmless.
		if (mDownloadThreadRunning == false) {
			mJobConsumer = new JobConsumer();
			mDownloadThread = new Thread(mJobConsumer);
			mDownloadThread.start();
			mDownloadThreadRunning = true;
			Log.d(getString(R.string.app_name), "starting download thread");
		}
	}

	private synchronized void stopDownloadThread() {
		if (mDownloadThreadRunning == true) {
			mJobConsumer.shutdown();
			// When jobs are still waiting, the consumer is not interrupted. It drains the queue
			// and exits at its shutdown check; with an empty queue the interrupt wakes take().
			if (mJobQueue.size() == 0) {
				mDownloadThread.interrupt();
			}
			mDownloadThreadRunning = false;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mWifiManager = ((WifiManager) getSystemService(WIFI_SERVICE)); 
		mWifiLock = mWifiManager.createWifiLock("PelvaZo");
		mWifiLock.setReferenceCounted(false); // not reference counted: a single release() frees the lock

		// Connected early so the scanner is usually ready by the time the first download finishes;
		// completed files are only scanned while it reports connected.
		mScanConn = new MediaScannerConnection(this, mediaScannerClient);
		mScanConn.connect();

		mMerchantSession = AppConfigSettings.getNewMerchantSession(this);
		// Runs before the consumer starts, so database rows still marked as queued cannot belong
		// to a job this instance is downloading.
		fixBustedDownloads();
		startDownloadThread();
	}

	private void fixBustedDownloads() {
		for (DownloadJob blocked : DownloadHistoryDb.getQueuedJobs(this)) {
			// Uses the same state 4 / code 2 pair that the consumer sets after a failed download.
			setJobState(blocked, 4, 2);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private void addJobToQueue(DownloadJob job, boolean showToast) {
		// Duplicates are matched by job id against the current job and the in-memory queue, not
		// against the database.
		if (isQueuedOrActive(job.getJobId())) {
			if (showToast) {
				Toast.makeText(this, R.string.already_in_queue, Toast.LENGTH_SHORT).show();
			}
		} else {
			try {
				// With wifi off and the wifi-only preference set, the job is only stored for
				// later, and listeners get its new state at once.
				if (!AndroidUtils.isWifiActive(this) && requiresWifi()) {
					moveToWifiQueue(job);
					jobStateUpdated(job);
				} else {
					// A job that still needs repurchase keeps its state here; the consumer
					// repurchases it before downloading.
					if (!job.needsRepurchase()) {
						setJobState(job, 3, 0);
					}
					DownloadHistoryDb.addDownloadJob(this, job);
					mJobQueue.add(job);
					downloadCountUpdated();
					if (showToast) {
						String toastMsg;
						if (job.getDescription() != null) {
							// Shows only the text before the first " - " of the description; for
							// example, "Song - Artist" becomes "Song".
							toastMsg = String.format(getString(R.string.song_download_start), job
									.getDescription().split(" - ")[0]);
						} else {
							toastMsg = getString(R.string.song_download_in_progress);
						}
						Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT).show();
					}
				}
			} catch (IOException e) {
				Log.e(getString(R.string.app_name), "db error while queueing job");
			}
		}
	}

	private synchronized void removeFromJobQueue(long jobId) {
		DownloadJob job = getQueuedOrActive(jobId);
		if (job == null) {
			// Lets blocked jobs that live only in the database be cancelled too.
			job = DownloadHistoryDb.getJob(this, jobId);
		}
		if (job != null) {
			// Setting state on the shared instance is what stops an active download, because the
			// read loop checks job.isCancelled() after each read. setJobState also deletes the
			// database row when the job reads as completed or cancelled.
			setJobState(job, 5, 0);
			mJobQueue.remove(job);
			downloadCountUpdated();
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
		// There are three kinds of start: requeue parked wifi jobs, react to a change of the
		// wifi-only setting, or queue new jobs from extras.
		if (intent.getBooleanExtra(KEY_REQUEUE_ON_WIFI, false)) {
			boolean job_added = false;
			// add all jobs that should be on wifi to the queue
			for (DownloadJob job : DownloadHistoryDb.getWifiJobs(this)) {
				job_added = true;
				addJobToQueue(job, false);
			}
			if (!job_added){
				stopSelf(); // we didn't add anything to queue, no point in having the
				// service run like a zombie.
			}
		} else if (ACTION_WIFI_REQUIREMENT_CHANGED.equals(intent.getAction())) {
			// wifi requirement was turned on/off
			if (intent.getBooleanExtra(KEY_WIFI_REQUIRED_FLAG, true)) {
				// Turning the requirement on parks waiting jobs if wifi is off; an active download
				// is aborted by the consumer at its next block.
				cleanWifiJobs();
				if (!AndroidUtils.isWifiActive(this)) {
					// The flag is only raised when wifi is actually inactive, so a download
					// already running on wifi goes on.
					mCancelCurrentDownload = true;
				}
			} else {
				// wifi requirement was turned off, all wifi jobs are added to
				// queue and start
				for (DownloadJob job : DownloadHistoryDb.getWifiJobs(this)) {
					addJobToQueue(job, false);
				}
			}
		} else { 
			// regular Start call
			Parcelable[] downloads = intent.getParcelableArrayExtra(KEY_DOWNLOAD_JOBS_ARRAY);
			if (downloads != null) {
				for (Parcelable p : downloads) {
					DownloadJob job = (DownloadJob) p;
					addJobToQueue(job, false);
				}
			}
			DownloadJob job = (DownloadJob) intent.getParcelableExtra(KEY_DOWNLOAD_JOB);
			if (job != null) {
				addJobToQueue(job, false);
			}

			String download_url = intent.getStringExtra(KEY_DOWNLOAD_URL);
			if (StringUtilsExtended.hasChars(download_url)) {
				// Ad hoc downloads are saved under the "music/misc" folder of external storage and
				// get a toast, unlike jobs from the other extras.
				DownloadJob adhoc_job = new DownloadJob(download_url, "", Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ "/music/misc", null, null, 3, false);
				addJobToQueue(adhoc_job, true);
			}
			// Only this branch restarts the consumer; the requeue and wifi-change branches rely on
			// the thread started in onCreate.
			startDownloadThread();
		}
	}

	@Override
	public void onDestroy() {
		FlurryAgent.onEndSession(this);
		// The thread is asked to stop first; jobs still queued are drained by it after the service
		// is gone.
		stopDownloadThread();
		try {
			mScanConn.disconnect();
		} finally {
			mScanConn = null;
		}

		synchronized (mLock) {
			// Releases every registered callback under mLock so no broadcast runs at the same
			// time.
			mUpdateListeners.kill();
		}
		super.onDestroy();
	}

	private synchronized int computeQueueCount() {
		int count = 0;
		// For example, an active job and three waiting jobs give a count of 4; between jobs
		// mCurrentJob is null and only the queue counts.
		if ((mCurrentJob != null) && (mCurrentJob.isActive() || mCurrentJob.isQueued())) {
			count++;
		}
		count += mJobQueue.size();
		return count;
	}

	private synchronized boolean isQueuedOrActive(long jobId) {
		if (mCurrentJob != null) {
			if (mCurrentJob.getJobId() == jobId) {
				return true;
			}
		}

		for (DownloadJob job : mJobQueue) {
			if (job.getJobId() == jobId) {
				return true;
			}
		}
		return false;
	}

	// returns job instance if the job is already queued or in progress, used to 
	//get the same instance so state/progress changes remain synchronized
	private synchronized DownloadJob getQueuedOrActive(long jobId) {
		if (mCurrentJob != null) {
			if (mCurrentJob.getJobId() == jobId) {
				return mCurrentJob;
			}
		}

		for (DownloadJob job : mJobQueue) {
			if (job.getJobId() == jobId) {
				return job;
			}
		}
		return null;
	}

	private void deletePartialDownload(String fullPath) {
		// fullPath is path+filename
		try {
			File f = new File(fullPath);
			if (f.exists()) {
				// Failures are swallowed; a partial file that cannot be deleted is left on disk.
				f.delete();
			}
		} catch (Exception ignored) {
			// do nothing
		}
	}

	private void reportProgress(DownloadJob job) {
		if (mProgressNotifcationsEnabled) {
			// The notification shows the job's completed percentage, and the listener broadcast
			// follows whether or not a notification is shown.
			NotificationUtilities.showDownloadNotification(this, R.drawable.stat_sys_download, job.getDescription(),
					null, job.getPercentageCompleted());
		}
		activeJobUpdated();
	}

	private void notifyDownloadError(String reason) {
		// Remembered until notifyAllDownloadsCompleted, so the batch summary can report that
		// something failed.
		mDownloadErrorFlag = true;
		if (mProgressNotifcationsEnabled) {
			NotificationUtilities.showDownloadError(this, R.drawable.stat_notify_error,
					getString(R.string.download_failed), reason, null);
		}
	}

	/**
	 * Simple filename extraction from the Content-Disposition http header.
	 */
	private String filenameFromDisposition(String cd) {
		try {
			// A value without ";" yields null. For example, attachment; filename="a/b.mp3" splits
			// after "name=" into "a/b.mp3", which is cut after the last slash to "b.mp3".
			if (cd != null && cd.length() > 0) {
				if (cd.contains(";")) {
					// extract name after name=
					String[] parts = cd.split("name=");
					String name = parts[1]; // using only the first match after
					// "name="
					int end = name.indexOf(';');
					if (end >= 0) {
						name = name.substring(0, end);
					}
					name = name.trim().replace("\"", "");
					// keep only the last path segment so the file stays in the download dir
					int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
					name = name.substring(sep + 1);
					// Empty, "." and ".." names return null, and the job keeps the file name it
					// already has.
					if (name.length() == 0 || name.equals(".") || name.equals("..")) {
						return null;
					}
					return name;
				}
			}
		} catch (Exception ignored) {
		}
		return null;
	}

	private synchronized ArrayList<DownloadJob> getQueuedJobs(boolean includeActiveJob) {
		ArrayList<DownloadJob> results = null;
		results = new ArrayList<DownloadJob>();

		// Returns a new list, so callers can change it without touching the live queue.
		if (mCurrentJob != null && includeActiveJob) {
			results.add(mCurrentJob);
		}
		for (DownloadJob job : mJobQueue) {
			results.add(job);
		}
		return results;
	}

	private class JobConsumer implements Runnable {
		/**
		 * Set from stopDownloadThread; the loop exits once the queue is empty or when take() is
		 * interrupted.
		 */
		private boolean mShutdownFlag;
		/**
		 * Counts jobs taken by this consumer and is not reset, so every later empty queue also
		 * triggers the completion notice.
		 */
		private int mDownloadCount;

		public void shutdown() {
			mShutdownFlag = true;
		}

		@Override
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			while (true) {				
				DownloadJob job = null;
				InputStream stream = null;
				OutputStream dataStream = null;
				try {
					// The queue is checked before take(), so jobs queued before shutdown are still
					// downloaded.
					if (mShutdownFlag && mJobQueue.size() == 0) {
						return;
					}
					// should be current, hence assumes thread safety
					mCurrentJob = null;

					// This runs before the blocking take(), so the summary appears as soon as the
					// queue runs dry.
					if ((mJobQueue.size() == 0) && (mDownloadCount > 0)) {
						notifyAllDownloadsCompleted();
					}
					// Blocks until a job arrives; an interrupt lands in the InterruptedException
					// handler below.
					job = mJobQueue.take();
					mCurrentJob = job;
					mDownloadCount++;

					// The new URL replaces the stored one before the request is built, so the
					// request below uses it.
					if (job.needsRepurchase()) {
						// do song re-purchase, update download URL and
						// continue with download
						SongPurchaseInfo purchase = mMerchantSession.repurchaseSong(job.getPartnerProductId());
						job.setDownloadUrl(purchase.song.download_url);
						job.setNeedsRepurchase(false);
					}
					setJobState(job, 2, 0);
					mCancelCurrentDownload = false;
					
					// The continue still runs the finally block, which releases the wifi lock and
					// clears mCurrentJob.
					if (!AndroidUtils.isWifiActive(PelvaZoDownloader.this)
							&& requiresWifi()) { // wifi is required but not active
						setJobState(job, 4, 1);
						notifyDownloadError(getString(R.string.wifi_disabled));
						continue;
					}
					// Held only for the request and transfer; the finally block releases it for
					// every outcome.
					mWifiLock.acquire(); // Lock wifi while we are downloading.
					ExecutorService threadpool = ExecutorServiceFactory.getService();
					HttpGet get = HttpUtils.getGet(job.getDownloadUrl());
					HttpGetWorker getter = new HttpGetWorker(get, mMerchantSession.getAcceptedDownloadCodes(), HttpUtils.getThreadSafeClient());

					// wait at most job timeout seconds for the response
					HttpResponse response = getter.submitAndWait(threadpool, job.getmTimeOutSeconds());
					
					// does the merchant require a new download url?
					if(mMerchantSession.needsRepurchase(response)){
						// Nothing is downloaded. The flag is saved so the finally block or a later
						// run can repurchase the job.
						job.setNeedsRepurchase(true);
						try{
							DownloadHistoryDb.updateJob(PelvaZoDownloader.this, job);
						}
						catch(IOException e){
							Log.e(getString(R.string.app_name), "error updating job", e);
						}
					}
					else{
						// Sets the total size so percentages can be computed as bytes are counted.
						job.setContentLength(response.getEntity().getContentLength());
						stream = response.getEntity().getContent();
						Header dispo = response.getFirstHeader("Content-Disposition");
						if (dispo != null) {
							String filename = filenameFromDisposition(dispo.getValue());
							job.setFileName(filename);
						}
						
						reportProgress(job);
						File dir = new File(job.getDownloadDir());
						dir.mkdirs(); // mkdirs returns if exists

						// Bytes go to a ".part" file and only get the final name after a complete
						// read, so a half-written file never sits under the song's name.
						File dataFile = new File(job.getFullPath() + ".part");
						dataStream = new BufferedOutputStream(new FileOutputStream(dataFile, false), 8192);
						byte[] buff = new byte[8192];
						int numRead, blocksRead = 0;
						for (;;) {
							numRead = stream.read(buff);
							// Cancellation is noticed between reads, so at most one more buffer is
							// read after cancelJob.
							if (numRead == -1 || job.isCancelled()) { // end of stream or job cancelled
								break; 
							}
							dataStream.write(buff, 0, numRead);
							job.incrementBytesRead(numRead);
							// With 8192-byte reads, progress is reported at most every 409,600
							// bytes; short reads make the gap smaller.
							if (++blocksRead % 50 == 0) { // every 50 blocks
								reportProgress(job);
							}
							// Uses the same state 4 / code 1 pair as moveToWifiQueue.
							if (mCancelCurrentDownload) {
								// wifi became required while not connected, abort the download
								setJobState(job, 4, 1);
								notifyDownloadError(getString(R.string.wifi_disabled));
								mCancelCurrentDownload = false;
								activeJobUpdated();
								break;
							}
						}
						dataStream.flush();
						dataStream.close();
						if (job.isCancelled() || job.isBlocked()) {
							// cancelled or stopped for Wi-Fi: not the song, and not complete
							deletePartialDownload(dataFile.getPath());
							continue;
						}
						File result = new File(job.getFullPath());
						// setJobState below marks the job with state 1 and code 0 and updates or
						// deletes its database row; the media scan then indexes the renamed file.
						dataFile.renameTo(result);

						setJobState(job, 1, 0);
						if (mScanConn != null && mScanConn.isConnected()) {
							// After an error in this batch the download notification is left up,
							// so the error stays visible.
							if (!mDownloadErrorFlag) {
								mHandler.post(notificationCanceller);
							}
							mScanConn.scanFile(job.getFullPath(), null);
						}
					}
				} catch (TimeoutException e) {
					Log.e(getString(R.string.app_name), "Download timed out", e);
					notifyDownloadError(getString(R.string.download_timed_out));
					setJobState(job, 4, 2);
				}  catch (InterruptedException e) {
					// interrupted while shutting down: stop after cleanup
					if (mShutdownFlag) {
						return;
					}
				} catch (SocketException e) {
					Log.e(getString(R.string.app_name), "Network exception", e);
					notifyDownloadError(getString(R.string.download_failed));
					setJobState(job, 4, 2);
				} catch (IOException e) {
					Log.e(getString(R.string.app_name), "IO Error", e);
					String reason = getString(R.string.disk_full);
					// Storage errors are reported as disk full unless storage is missing.
					if (!AndroidUtils.hasStorage(false)) {
						reason = getString(R.string.no_sdcard);
					}
					notifyDownloadError(reason);
					setJobState(job, 4, 2);
				} catch (Exception e) {
					String error = "";
					setJobState(job, 4, 2);
					Throwable cause = e.getCause();
					// Adds the HTTP error text to the message when the worker wrapped an
					// HttpException.
					if (cause != null && cause instanceof HttpException) {
						error = ((HttpException) cause).getMessage();
					}
					Log.e(getString(R.string.app_name), "Download Failure", e);
					notifyDownloadError(getString(R.string.download_failed) + " " + error);
				} finally {
					// Runs after every job, including the wifi and repurchase skips.
					mWifiLock.release(); //allow for the WifiManager to handle wifi.
					// Leaving wifi between jobs parks waiting jobs before the next take().
					if (!AndroidUtils.isWifiActive(PelvaZoDownloader.this)) {
						// wifi is gone: move jobs that require wifi out of the queue
						cleanWifiJobs(); 
					}
					mCurrentJob = null;
					activeJobUpdated();
					downloadCountUpdated();
					try {
						if (dataStream != null)
							dataStream.close();
						if (stream != null) {
							stream.close();
						}

						if (job.isBlocked()) {
							// download was either cancelled or was not completed
							job.setBytesRead(0);
							deletePartialDownload(job.getFullPath() + ".part");
							// Repurchasable jobs go back on the queue to fetch a fresh URL; other
							// jobs are only saved with their reset byte count.
							if (mMerchantSession.supportsRepurchase() && job.isRepurchasable() && job.needsRepurchase()) {
								//requeue
								addJobToQueue(job, false);
							} else {
								// update DB
								DownloadHistoryDb.addDownloadJob(PelvaZoDownloader.this, job);
							}
						}
					} catch (Exception ignored) { // don't care at this point
					}
				}
			}
		}
	}

	private void cleanWifiJobs() {
		// when wifi is not active, queued jobs that require wifi are set to
		// blocked and moved to history/queue table
		if (!AndroidUtils.isWifiActive(this)) {
			List<DownloadJob> touched = new ArrayList<DownloadJob>();
			for (DownloadJob j : mJobQueue) {
				// Reads the shared preference, so with the wifi-only setting on, every waiting job
				// is parked.
				if (requiresWifi()) {
					moveToWifiQueue(j);
					touched.add(j);
				}
			}
			jobStateUpdated(touched);
		}
	}

	private void moveToWifiQueue(DownloadJob j) {
		try {
			// Listeners are not told per job here; cleanWifiJobs sends one batch instead. If the
			// database write throws, the job stays queued.
			setJobState(j, 4, 1, false);
			DownloadHistoryDb.addDownloadJob(this, j);
			mJobQueue.remove(j);
		} catch (Exception e) {
			// squelch ex, cant do much else at this point
		}
	}

	private void jobStateUpdated(List<DownloadJob> jobs) {
		synchronized (mLock) {
			// beginBroadcast and finishBroadcast must be paired and may not overlap, which mLock
			// enforces. A listener that throws RemoteException is skipped.
			int listenerCount = mUpdateListeners.beginBroadcast();
			for (int i = 0; i < listenerCount; i++) {
				try {
					mUpdateListeners.getBroadcastItem(i).statesChanged(jobs);
				} catch (RemoteException e) {
				}
			}
			mUpdateListeners.finishBroadcast();
		}
	}

	private void jobStateUpdated(DownloadJob j) {
		synchronized (mLock) {
			int listenerCount = mUpdateListeners.beginBroadcast();
			for (int i = 0; i < listenerCount; i++) {
				try {
					mUpdateListeners.getBroadcastItem(i).stateChanged(j);
				} catch (RemoteException e) {
				}
			}
			mUpdateListeners.finishBroadcast();
		}
	}

	private void downloadCountUpdated() {
		// The count is taken under the service monitor before mLock is acquired.
		int count = computeQueueCount();
		synchronized (mLock) {
			int listenerCount = mUpdateListeners.beginBroadcast();
			for (int i = 0; i < listenerCount; i++) {
				try {
					mUpdateListeners.getBroadcastItem(i).countChanged(count);
				} catch (RemoteException e) {
				}
			}
			mUpdateListeners.finishBroadcast();
		}
	}
		
	private void activeJobUpdated() {
		synchronized (mLock) {
			// Nothing is broadcast between jobs, when there is no current job.
			if (mCurrentJob != null) {
				int listenerCount = mUpdateListeners.beginBroadcast();
				for (int i = 0; i < listenerCount; i++) {
					try {
						mUpdateListeners.getBroadcastItem(i).stateChanged(mCurrentJob);
					} catch (RemoteException e) {
					}
				}
				mUpdateListeners.finishBroadcast();
			}
		}
	}

	private void notifyAllDownloadsCompleted() {
		NotificationUtilities.showDownloadComplete(this, R.drawable.stat_sys_download_anim0,
				getString(R.string.song_downloads_complete), null, null, mDownloadErrorFlag);
		// Reset so the next batch's summary starts without an error.
		mDownloadErrorFlag = false;
	}

	private void setJobState(DownloadJob job, int state, int errorCode) {	
		setJobState(job, state, errorCode, true);	
	}

	private void setJobState(DownloadJob job, int state, int errorCode, boolean notify) {
		job.setState(state, errorCode);
		try {
			// The row goes once the job is completed or cancelled; other states keep it, which is
			// where blocked and wifi jobs are stored.
			if (job.isCompleted() || job.isCancelled()) {
				DownloadHistoryDb.deleteJob(this, job.getJobId());
			} else {
				DownloadHistoryDb.updateJob(this, job);
			}
		} catch (IOException e) {
			Log.e(getString(R.string.app_name), "Failed updating job", e);
		}
		if (notify) { 
			jobStateUpdated(job);
		}
	}
	
	private boolean requiresWifi(){
		// Read on each call, so a changed setting applies at the next check; it is off when unset.
		return getSharedPreferences("PelvaZoPrefsFile", MODE_WORLD_READABLE).getBoolean("wifi_download_only", false);
	}
}
