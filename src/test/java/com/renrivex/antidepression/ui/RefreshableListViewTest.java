/*
 * Checks that RefreshableListView refreshes only when pulled far enough, calls its listener once
 * per refresh, and shows its header only while refreshing; refreshes counts listener calls.
 */
package com.renrivex.antidepression.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ArrayAdapter;

import com.renrivex.antidepression.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RefreshableListViewTest {

    private int refreshes;

    /**
     * The height that the "Loading..." header takes on screen once the list is laid out again.
     */
    private static int headerHeight(RefreshableListView list) {
        // Waits for pending layout so that the height read is the one after the last change, then
        // reads the first child, the header.
        Host.waitFor(() -> !list.isLayoutRequested());
        return list.getChildAt(0).getHeight();
    }

    @Test
    public void aPullPastTheThresholdCallsTheListenerOnceUntilRefreshingCompletes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RefreshableListView list = new RefreshableListView(activity);
        activity.setContentView(list);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[] {"a", "b"}));
        list.setOnRefreshListener(view -> refreshes++);

        // A pull of 20 stays below the threshold: no refresh and a header of height 0.
        Host.pull(list, 20);
        assertFalse(list.isRefreshing());
        assertEquals(0, refreshes);
        assertEquals(0, headerHeight(list));

        Host.pull(list, 200);
        assertTrue(list.isRefreshing());
        assertTrue(headerHeight(list) > 0);
        // Pulling again while refreshing does not call the listener a second time.
        Host.pull(list, 200);
        assertEquals(1, refreshes);

        list.completeRefreshing();
        assertFalse(list.isRefreshing());
        assertEquals(0, headerHeight(list));
        // A second completeRefreshing with no refresh running does not stop the next long pull
        // from refreshing again.
        list.completeRefreshing();
        Host.pull(list, 200);
        assertEquals(2, refreshes);
    }
}
