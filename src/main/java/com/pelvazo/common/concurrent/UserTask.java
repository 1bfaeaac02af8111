package com.pelvazo.common.concurrent;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * Runs doInBackground on a pool thread and reports back on the UI thread, like AsyncTask. Tasks
 * run in parallel. If doInBackground throws, onError gets the exception and onResults is not
 * called; a cancelled task gets onCancelled instead of either. Each instance runs once.
 */
public abstract class UserTask<Params, Progress, Result> {

    public enum Status { PENDING, RUNNING, FINISHED }

    private static final ExecutorService sExecutor =
            Executors.newCachedThreadPool(new AndroidThreadFactory(Process.THREAD_PRIORITY_BACKGROUND));
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    private volatile Status mStatus = Status.PENDING;
    private volatile boolean mCancelled;
    private FutureTask<Result> mFuture;

    protected abstract Result doInBackground(Params... params) throws Exception;

    protected void onPreExecute() {
    }

    protected void onResults(Result result) {
    }

    protected void onError(Throwable error, Params... params) {
    }

    protected void onCancelled() {
    }

    /**
     * onPreExecute runs on the calling thread before the work is queued.
     */
    public final UserTask<Params, Progress, Result> execute(final Params... params) {
        if (mStatus != Status.PENDING) {
            throw new IllegalStateException("Cannot execute task: the task is already " + mStatus);
        }
        mStatus = Status.RUNNING;
        onPreExecute();
        mFuture = new FutureTask<Result>(new Callable<Result>() {
            public Result call() throws Exception {
                return doInBackground(params);
            }
        }) {
            @Override
            protected void done() {
                Result result = null;
                Throwable error = null;
                try {
                    result = get();
                } catch (CancellationException e) {
                    // reported through isCancelled()
                } catch (ExecutionException e) {
                    error = e.getCause();
                } catch (InterruptedException e) {
                    error = e;
                }
                postFinish(result, error, params);
            }
        };
        sExecutor.execute(mFuture);
        return this;
    }

    private void postFinish(final Result result, final Throwable error, final Params[] params) {
        sHandler.post(new Runnable() {
            public void run() {
                if (isCancelled()) {
                    onCancelled();
                } else if (error != null) {
                    onError(error, params);
                } else {
                    onResults(result);
                }
                mStatus = Status.FINISHED;
            }
        });
    }

    /**
     * Before execute this only marks the task, which then reports onCancelled when run.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        mCancelled = true;
        return mFuture == null || mFuture.cancel(mayInterruptIfRunning);
    }

    public final boolean isCancelled() {
        return mCancelled;
    }

    public final Status getStatus() {
        return mStatus;
    }
}
