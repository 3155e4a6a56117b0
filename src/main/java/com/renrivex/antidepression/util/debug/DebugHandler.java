/*
 * Logs an uncaught exception with the thread's name under the DebugHandler tag, then passes it on,
 * so the earlier handler still does its usual work.
 */
package com.renrivex.antidepression.util.debug;

import android.util.Log;

/**
 * Logs an uncaught exception, then hands it to the handler that was the default before this one.
 */
public class DebugHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Read when this instance is created, so it holds whichever default handler was set at that
     * moment, or null if none.
     */
    private final Thread.UncaughtExceptionHandler mPrevious = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.e("DebugHandler", "Uncaught exception in thread " + t.getName(), e);
        if (mPrevious != null) {
            mPrevious.uncaughtException(t, e);
        }
    }
}
