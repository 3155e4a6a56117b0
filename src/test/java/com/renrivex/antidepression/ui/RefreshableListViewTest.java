package com.renrivex.antidepression.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RefreshableListViewTest {

    private RefreshableListView list;
    private int refreshes;

    private void pull(float distance) {
        long now = SystemClock.uptimeMillis();
        list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 50, 10 + distance, 0));
        list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50, 10 + distance, 0));
    }

    @Test
    public void aPullPastTheThresholdCallsTheListenerOnceUntilRefreshingCompletes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new RefreshableListView(activity);
        activity.setContentView(list);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[] {"a", "b"}));
        list.setOnRefreshListener(view -> refreshes++);

        pull(20);
        assertFalse(list.isRefreshing());
        assertEquals(0, refreshes);

        pull(200);
        assertTrue(list.isRefreshing());
        pull(200);
        assertEquals(1, refreshes);

        list.completeRefreshing();
        assertFalse(list.isRefreshing());
        list.completeRefreshing();
        pull(200);
        assertEquals(2, refreshes);
    }
}
