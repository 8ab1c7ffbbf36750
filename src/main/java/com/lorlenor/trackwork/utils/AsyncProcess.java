/*
 * Runs one background job per instance on its own single-thread executor. onPreExecute runs on the
 * caller's thread, doInBackground on the worker, and onPostExecute on the main thread unless
 * cancelled. Progress updates are also posted to the main thread.
 */
package com.lorlenor.trackwork.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AsyncProcess<Input, Progress, Result> {
    private volatile boolean mIsCancelled;
    private ExecutorService mExecutor;
    private Handler mHandler;

    public AsyncProcess() {
        mExecutor = Executors.newSingleThreadExecutor();
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Works only once: after shutdown, a second call still runs onPreExecute, but the executor
     * rejects the task.
     */
    public void execute(Input input) {
        onPreExecute();
        mExecutor.execute(() -> {
            final Result result = doInBackground(input);

            if (isCancelled()) {
                return;
            }

            mHandler.post(() -> onPostExecute(result));
        });
        // The worker thread ends once this single task is done.
        mExecutor.shutdown();
    }

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Input input);

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... progress) {
    }

    protected final void publishProgress(Progress... progress) {
        mHandler.post(() -> onProgressUpdate(progress));
    }

    /**
     * Only sets a flag that doInBackground must poll. The worker is never interrupted, and true is
     * always returned.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        mIsCancelled = true;

        return true;
    }

    public final boolean isCancelled() {
        return mIsCancelled;
    }
}
