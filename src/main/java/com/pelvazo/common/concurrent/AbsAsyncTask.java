/*
 * Wraps an Android AsyncTask so that subclasses implement doInBackground and the optional hooks on
 * this class instead of extending AsyncTask directly. Each instance owns one private
 * InternalAsyncTask, created in the constructor. execute, get, cancel and getStatus delegate to
 * that inner task, and its lifecycle callbacks forward back to the outer methods. Because an
 * AsyncTask instance can run only once, each AbsAsyncTask can be executed only once.
 */
package com.pelvazo.common.concurrent;

import android.os.AsyncTask;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class AbsAsyncTask<Params, Progress, Result> {

    private InternalAsyncTask mTask;
    /**
     * Records a cancel request locally; isCancelled ORs it with the inner task's own cancellation
     * flag.
     */
    private boolean mCancelled;

    public AbsAsyncTask()
    {
        mTask = new InternalAsyncTask();
        mCancelled = false;
    }

    public final void cancel() {
        cancel(true);
    }

    public final void cancel(boolean mayInterruptIfRunning) {
        mCancelled = true;
        mTask.cancel(mayInterruptIfRunning);
    }

    public final boolean isCancelled() {
        return mCancelled || mTask.isCancelled();
    }

    public final AsyncTask<Params, Progress, Result> execute(Params... inputs) {
        return mTask.execute(inputs);
    }

    public final Result get() throws InterruptedException, ExecutionException
    {
        return mTask.get();
    }

    public final Result get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException
    {
        return mTask.get(timeout, unit);
    }

    public final AsyncTask.Status getStatus() {
        return mTask.getStatus();
    }

    /**
     * AsyncTask.publishProgress is only reachable from the inner task, so progress goes through
     * publishProgressWrapper and ends in onProgressUpdate on the UI thread.
     */
    protected final void publishProgress(Progress... values)
    {
        mTask.publishProgressWrapper(values);
    }

    protected void onPreExecute()
    {

    }

    protected void onPostExecute(Result result)
    {

    }

    protected void onProgressUpdate(Progress... values)
    {

    }

    protected void onCancelled()
    {

    }

    protected abstract Result doInBackground(Params... param);

    /**
     * Bridges the AsyncTask callbacks to the outer instance. The final overrides keep that
     * forwarding from being replaced.
     */
    private class InternalAsyncTask extends AsyncTask<Params, Progress, Result>
    {

        @Override
        protected Result doInBackground(Params... params) {
            return AbsAsyncTask.this.doInBackground(params);
        }

        @Override
        protected final void onPreExecute() {
            AbsAsyncTask.this.onPreExecute();
        }

        @Override
        protected final void onPostExecute(Result result) {
            AbsAsyncTask.this.onPostExecute(result);
        }

        @Override
        protected final void onProgressUpdate(Progress... values) {
            AbsAsyncTask.this.onProgressUpdate(values);
        }

        @Override
        protected final void onCancelled() {
            AbsAsyncTask.this.onCancelled();
        }

        protected final void publishProgressWrapper(Progress... values)
        {
            this.publishProgress(values);
        }
    }

}
