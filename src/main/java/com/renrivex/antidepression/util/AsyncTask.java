/*
 * Runs work in the background and delivers callbacks on the main thread. execute calls
 * onPreExecute, wraps doInBackground in a FutureTask and queues it on SERIAL_WORKER. When the
 * future completes, done reads the result and finish posts the last callback through mHandler.
 * mCancelled and mFinished are volatile because the worker thread, the main thread and callers of
 * cancel all read them. Each instance can be executed only once.
 */
package com.renrivex.antidepression.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;

/**
 * Background task of the app. onPreExecute runs on the calling thread, doInBackground on one shared
 * worker thread, so tasks run one at a time in the order they were executed. onProgressUpdate and
 * then either onPostExecute or, once cancelled, onCancelled are posted to the main looper in order.
 */
public abstract class AsyncTask<Params, Progress, Result> {

    /**
     * One daemon thread shared by every task; as a daemon it never keeps the JVM alive on its own.
     */
    private static final Executor SERIAL_WORKER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "AsyncTask");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Bound to the main looper, whichever thread created the task.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mCancelled;
    private volatile boolean mFinished;
    /**
     * Checked and set only in execute, without synchronization.
     */
    private boolean mExecuted;
    private FutureTask<Result> mFuture;

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onCancelled() {
    }

    /**
     * Falls back to onCancelled without a result, so subclasses can override either form.
     */
    protected void onCancelled(Result result) {
        onCancelled();
    }

    public final AsyncTask<Params, Progress, Result> execute(final Params... params) {
        if (mExecuted) {
            throw new IllegalStateException("Cannot execute task: the task has already been executed");
        }
        mExecuted = true;
        onPreExecute();
        // The callable captures the params array and passes it to doInBackground on the worker
        // thread.
        mFuture = new FutureTask<Result>(new Callable<Result>() {
            @Override
            public Result call() {
                return doInBackground(params);
            }
        }) {
            @Override
            protected void done() {
                Result result = null;
                try {
                    // Does not block, because done runs only after the future has completed or
                    // been cancelled.
                    result = get();
                } catch (CancellationException | InterruptedException e) {
                    // cancelled: onCancelled gets null
                } catch (ExecutionException e) {
                    // As on Android, a failure in doInBackground reaches the worker thread's
                    // uncaught-exception handler.
                    throw new RuntimeException("An error occurred while executing doInBackground()",
                            e.getCause());
                }
                // Also reached after cancellation, with result null, so a cancelled task still
                // gets onCancelled.
                finish(result);
            }
        };
        SERIAL_WORKER.execute(mFuture);
        return this;
    }

    private void finish(final Result result) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Set before the callback runs, so a cancel call made inside onPostExecute returns
                // false.
                mFinished = true;
                if (mCancelled) {
                    onCancelled(result);
                } else {
                    onPostExecute(result);
                }
            }
        });
    }

    protected final void publishProgress(final Progress... values) {
        // Progress published after cancel is dropped, while updates already posted still run.
        if (!mCancelled) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onProgressUpdate(values);
                }
            });
        }
    }

    /**
     * Does nothing once the task has finished, including from inside its own onPostExecute.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        if (mFinished) {
            return false;
        }
        mCancelled = true;
        // Before execute, mFuture is null, so cancel only marks the task and returns true; a later
        // execute then ends in onCancelled instead of onPostExecute.
        return mFuture == null || mFuture.cancel(mayInterruptIfRunning);
    }

    public final boolean isCancelled() {
        return mCancelled;
    }
}
