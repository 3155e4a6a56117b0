/*
 * Checks the app's own AsyncTask: onPreExecute, progress, result and cancel callbacks run on the
 * main looper and doInBackground off it, tasks run one after another, a task executes once, and
 * cancel works only before the task finishes. Recording logs each callback with its thread kind
 * into events. It blocks in doInBackground on its release latch, so the test decides when each
 * task may end.
 */
package com.renrivex.antidepression.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Looper;

import com.renrivex.antidepression.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AsyncTaskTest {

    /**
     * Synchronized because the worker and the main thread both add to it.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    private static String thread() {
        // A worker thread without a looper gives null here, which differs from the main looper and
        // so reads as worker.
        return Looper.myLooper() == Looper.getMainLooper() ? "main" : "worker";
    }

    private class Recording extends AsyncTask<String, Integer, String> {
        final CountDownLatch release = new CountDownLatch(1);

        @Override
        protected void onPreExecute() {
            events.add("pre " + thread());
        }

        @Override
        protected String doInBackground(String... params) {
            events.add("background " + params[0] + " " + thread());
            publishProgress(1);
            // With no values, onProgressUpdate gets an empty array, logged as "progress 0".
            publishProgress();
            try {
                release.await();
            } catch (InterruptedException e) {
                events.add("interrupted");
            }
            events.add("finished " + params[0]);
            return params[0] + " done";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            events.add("progress " + values.length + " " + thread());
        }

        @Override
        protected void onPostExecute(String result) {
            events.add("post " + result + " " + thread());
        }

        @Override
        protected void onCancelled() {
            events.add("cancelled " + thread());
        }
    }

    @Test
    public void callbacksArriveOnTheMainLooperInOrderAndTasksRunOneAtATime() {
        Recording first = new Recording();
        Recording second = new Recording();
        first.execute("a");
        // onPreExecute runs inside execute, so its event is already there when execute returns.
        assertEquals("pre main", events.get(0));
        second.execute("b");
        Host.waitFor(() -> events.contains("progress 0 main"));
        // While the first task is held on its latch, the second has not begun its background work.
        assertFalse(events.contains("background b worker"));
        first.release.countDown();
        second.release.countDown();
        Host.waitFor(() -> events.contains("post b done main"));
        assertTrue(events.indexOf("background b worker") > events.indexOf("finished a"));
        // Only main-thread events, in order: both pre calls, then a's progress and result before
        // any of b's.
        assertEquals(Arrays.asList("pre main", "pre main", "progress 1 main", "progress 0 main", "post a done main",
                "progress 1 main", "progress 0 main", "post b done main"),
                events.stream().filter(event -> event.endsWith(" main")).collect(Collectors.toList()));
        try {
            first.execute("again");
            fail("a task runs once");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void aCancelledTaskGetsOnCancelledAndNotOnPostExecute() {
        Recording task = new Recording();
        task.execute("a");
        Host.waitFor(() -> events.contains("background a worker"));
        assertTrue(task.cancel(true));
        assertTrue(task.isCancelled());
        Host.waitFor(() -> events.contains("cancelled main"));
        Host.waitFor(() -> events.contains("interrupted"));
        assertFalse(events.toString(), events.stream().anyMatch(event -> event.startsWith("post")));
    }

    @Test
    public void cancellingAFinishedTaskDoesNothing() {
        boolean[] cancelled = new boolean[1];
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return "done";
            }

            @Override
            protected void onPostExecute(String result) {
                // Cancelling from onPostExecute returns false because the task has finished, so
                // isCancelled stays false and onCancelled never runs.
                cancelled[0] = cancel(true);
                events.add("post");
            }

            @Override
            protected void onCancelled() {
                events.add("cancelled");
            }
        };
        task.execute();
        Host.waitFor(() -> events.contains("post"));
        assertFalse(cancelled[0]);
        assertFalse(task.cancel(true));
        assertFalse(task.isCancelled());
        assertEquals(Collections.singletonList("post"), events);
    }
}
