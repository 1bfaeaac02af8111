package com.pelvazo.common.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;

import com.pelvazo.common.AlbumArt;
import com.pelvazo.common.Log;
import com.pelvazo.common.media.MediaCursorFetcher;

import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Downloads missing album thumbnails through a queue, one album at a time. Status changes are
 * reported through onStatusChanged on the thread that created the service.
 */
public abstract class AlbumArtsService extends Service {
    /**
     * moveQueue starts tasks only while fewer than this many are running.
     */
    private static final int  MAX_SIMULTANEOUS_DOWNLOADS = 1;
    /**
     * Pause in milliseconds taken by yield().
     */
    private static final int  YIELD_PERIOD               = 50;

    /**
     * Keyed by album id. While an entry is present, that album holds a download slot.
     */
    private ConcurrentHashMap<Integer, NetworkFetchTask> mDownloadTasks = new ConcurrentHashMap<Integer, NetworkFetchTask>();
    private ConcurrentLinkedQueue<AlbumArt.AlbumInfo> mDownloadQueue = new ConcurrentLinkedQueue<AlbumArt.AlbumInfo>();

    private Handler                             mHandler    = new Handler();
    private boolean                             mIsBinded   = false;
    /**
     * Id of the constructing thread, used by notifyListeners to decide whether it must post.
     */
    private final long                          mThreadId   = Thread.currentThread().getId();

    private AlbumArtsServiceStatus              mStatus     = new AlbumArtsServiceStatus(
                                                                    AlbumArtsServiceStatus.STATUS_IDLE,
                                                                    AlbumArtsServiceStatus.INVALID_ALBUM_ID);
    private CursorTask                          mCursorTask = null;

    /**
     * Returns binder to service
     * @param intent
     * @return
     */
    protected abstract IBinder getBinder(Intent intent);

    /**
     * Call when any of tasks completes (or file already exists) to call another one from tasks queue (if exists)
     */
    private void moveQueue() {
        // Starts tasks until the slots are full or the queue is empty. An empty queue with no
        // running task switches to idle and stops the service.
        while (mDownloadTasks.size() < MAX_SIMULTANEOUS_DOWNLOADS) {

            // get album data
            AlbumArt.AlbumInfo next = mDownloadQueue.poll();
            if (next == null) {
                // it seems like queue is empty
                if (mDownloadTasks.size() == 0) {
                    // no tasks in progress
                    setStatus(AlbumArtsServiceStatus.STATUS_IDLE, AlbumArtsServiceStatus.INVALID_ALBUM_ID);
                    Log.d("LyricsApp", "AlbumArtsService: All albums have been fetched - stopSelf");
                    stopSelf();
                }
                break;
            }

            // try to create new network fetch task
            NetworkFetchTask task = new NetworkFetchTask(AlbumArtsService.this, new AlbumArt(next.getSong(),
                    null), -1, -1, next.album_id);
            // putIfAbsent allows only one task per album. If that album is already downloading,
            // the polled entry is not re-queued and the loop stops.
            if (mDownloadTasks.putIfAbsent(next.album_id, task) == null) {
                // there are no fetch task for current album in progress, so start a new one
                yield();
                task.execute();
            } else {
                // such task is still in progress, so break this loop
                break;
            }
        }
    }

    /**
     * Called on changes in service status, override to handle them
     * @param oldStatus Old service status
     * @param newStatus New service status
     */
    protected abstract void onStatusChanged(AlbumArtsServiceStatus oldStatus, AlbumArtsServiceStatus newStatus);

    /**
     * Callbacks from other threads are posted to mHandler so that onStatusChanged always runs on
     * the creating thread.
     */
    private void notifyListeners(final AlbumArtsServiceStatus oldStatus, final AlbumArtsServiceStatus newStatus) {
        // we should notify listeners on the same (main) thread this service was created on
        if (Thread.currentThread().getId() == mThreadId) {
            onStatusChanged(oldStatus, newStatus);
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onStatusChanged(oldStatus, newStatus);
                }
            });
        }
    }

    private void setStatus(int status, int albumId) {
        // A new status object is made each time, so the previous one can be handed to listeners
        // unchanged as oldStatus.
        AlbumArtsServiceStatus oldStatus = mStatus;
        mStatus = new AlbumArtsServiceStatus(status, albumId);
        notifyListeners(oldStatus, mStatus);
    }

    /**
     * Consumes the cursor and always closes it, even if building an AlbumInfo throws.
     */
    private void startAlbumsFetching(Cursor albumsCursor) {
        // push all albums that needs to fetch art to download queue
        try {
            if (albumsCursor != null) {
                if (albumsCursor.moveToFirst()) {
                    do {
                        // move each album that need fetching to download queue
                        AlbumArt.AlbumInfo next = new AlbumArt.AlbumInfo(albumsCursor);
                        if (!AlbumArt.albumArtExists(AlbumArtsService.this, next.artist, next.album, "thumb")) {
                            // enqueue album to fetch
                            mDownloadQueue.offer(next);
                        }
                        // Sleeps 50 ms per row, so 200 albums add at least 10 seconds here.
                        yield();
                    } while (albumsCursor.moveToNext());
                }
            }
        } finally {
            if (albumsCursor != null) {
                albumsCursor.close();
            }
        }
        Log.d("LyricsApp", "AlbumArtsService: Albums to fetch: " + mDownloadQueue.size());

        // move queue at first time
        moveQueue();

        if (mDownloadQueue.size() > 0 || mDownloadTasks.size() > 0) {
            // yep, start fetching
            moveQueue();
        } else {
            setStatus(AlbumArtsServiceStatus.STATUS_IDLE, AlbumArtsServiceStatus.INVALID_ALBUM_ID);
            Log.d("LyricsApp", "AlbumArtsService: No albums found - stopSelf");
            stopSelf();
        }
    }

    /**
     * Sleeps YIELD_PERIOD ms. An interrupt ends the sleep early and restores the thread's
     * interrupt flag.
     */
    private static void yield() {
        try {
            Thread.sleep(YIELD_PERIOD);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Cancels current album fetching operation (if in progress)
     */
    protected void cancel() {
        // do nothing if service is not in progress
        Log.d("LyricsApp", "AlbumArtsService: Trying to cancel fetching, status: " + mStatus);
        // Does nothing while idle.
        if (mStatus.getStatus() != AlbumArtsServiceStatus.STATUS_IDLE) {
            // terminating for all tasks
            if (mCursorTask != null) {
                mCursorTask.cancel(true);
                mCursorTask = null;
            }
            // The queue is cleared before the running tasks are cancelled, so the moveQueue calls
            // from their finishTask cannot start new downloads.
            mDownloadQueue.clear();
            for (Enumeration<NetworkFetchTask> e = mDownloadTasks.elements(); e.hasMoreElements();) {
                e.nextElement().cancel();
            }
            // With the queue empty, this goes idle and stops only if no task is left in the map.
            // Otherwise the last task's finishTask does it.
            moveQueue();
        }
    }

    /**
     * Fetches art for intent album
     * @param albumId Album identifier
     */
    protected void fetchAlbum(int albumId) {
        Log.d("LyricsApp", "AlbumArtsService: Trying to fetch album: " + albumId);
        // Precondition: the service must be idle, or an AssertionError is thrown.
        if (mStatus.getStatus() != AlbumArtsServiceStatus.STATUS_IDLE) {
            throw new AssertionError("Only one fetch operation at time is supported!");
        }

        setStatus(AlbumArtsServiceStatus.STATUS_INPROGRESS, AlbumArtsServiceStatus.INVALID_ALBUM_ID);
        AlbumArt.AlbumInfo next = AlbumArt.loadAlbumInfo(this, albumId);
        if (!AlbumArt.albumArtExists(AlbumArtsService.this, next.artist, next.album, "thumb")) {
            mDownloadQueue.offer(next);
            moveQueue();
        } else {
            setStatus(AlbumArtsServiceStatus.STATUS_IDLE, AlbumArtsServiceStatus.INVALID_ALBUM_ID);
            Log.d("LyricsApp", "AlbumArtsService: Album is already fetched: " + albumId + " - stopSelf");
            stopSelf();
        }
    }

    /**
     * Fetches arts for all albums on device
     */
    protected void fetchAllAlbums() {
        Log.d("LyricsApp", "AlbumArtsService: Trying to fetch all albums");
        if (mStatus.getStatus() != AlbumArtsServiceStatus.STATUS_IDLE) {
            throw new AssertionError("Only one fetch operation at time is supported!");
        }

        // fetch cursor first
        setStatus(AlbumArtsServiceStatus.STATUS_INPROGRESS, AlbumArtsServiceStatus.INVALID_ALBUM_ID);
        // The album query runs in the background. Its result is handled in onPostExecute.
        mCursorTask = new CursorTask();
        mCursorTask.execute();
    }

    protected final AlbumArtsServiceStatus getStatus() {
        return mStatus;
    }

    /**
     * Returns <code>true</code> if service was binded by some client
     * @return
     */
    protected final boolean isBinded() {
        return mIsBinded;
    }

    /**
     * Override this method to change service unbinding policy
     * <p>Default behaviour is: kill service when last client was unbinded
     * @return <code>true</code> if service should be stopped, <code>false</code> if should be alive
     */
    protected boolean stopOnUnbind() {
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        mIsBinded = true;
        Log.d("LyricsApp", "AlbumArtsService:onBind");
        return getBinder(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mIsBinded = false;
        Log.d("LyricsApp", "AlbumArtsService:onUnbind");
        if (stopOnUnbind()) {
            Log.d("LyricsApp", "AlbumArtsService: stopSelf");
            cancel();
            stopSelf();
        }
        // Returning false means onRebind will not be called for later binds.
        return false;
    }

    private class CursorTask extends AsyncTask<Void, Integer, Cursor> {
        @Override
        public Cursor doInBackground(Void... params) {
            return MediaCursorFetcher.getAlbums(AlbumArtsService.this, 0,
                    null);
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);
            // Only the currently registered task may start fetching. A task that cancel() already
            // cleared is ignored here.
            if (mCursorTask == this) {
                mCursorTask = null;
                if (!isCancelled()) {
                    startAlbumsFetching(cursor);
                }
            }
        }

        @Override
        protected void onCancelled(Cursor cursor) {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private class NetworkFetchTask extends AlbumArt.RetrieveNetworkTask {
        private int mAlbumId = AlbumArtsServiceStatus.INVALID_ALBUM_ID;

        public NetworkFetchTask(Context context, AlbumArt art, int width, int height, int albumId) {
            super(context, art, width, height);
            mAlbumId = albumId;
        }

        /**
         * Every way a task ends (results, error, cancel) comes here, so its slot is freed and the
         * next album can start.
         */
        private void finishTask() {
            // release the download slot of this album
            mDownloadTasks.remove(mAlbumId);

            // this will create new task if queue is not empty
            moveQueue();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            finishTask();
        }

        @Override
        protected void onError(Throwable t, Void... params) {
            super.onError(t, params);
            finishTask();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // While a download runs, the status carries that album's id.
            setStatus(AlbumArtsServiceStatus.STATUS_INPROGRESS, mAlbumId);
        }

        @Override
        protected void onResults(Bitmap bitmap) {
            super.onResults(bitmap);

            // set to cache
            if (bitmap != null) {
                // A null bitmap caches nothing, but the slot is still released below.
                AlbumArt.putAlbumArtToCache(mContext, getTaskArt().getSong(), bitmap);
            }
            finishTask();
        }
    }
}
