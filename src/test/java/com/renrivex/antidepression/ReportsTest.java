/*
 * Drives the Reports tab of a logged-in main screen against records that were saved on the server
 * before the screen loads. openReports saves three records through Controller, waits for the sync
 * service to store them locally, switches to tab 3 and waits until the details list shows one day.
 * Each test then reads rows by binding them straight from the unwrapped adapter, not from laid-out
 * views. The tests cover the day range and the summary switch, filtering by a tapped entry,
 * deleting in edit mode, and pull-to-refresh.
 */
package com.renrivex.antidepression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.renrivex.antidepression.adapters.DetailsAdapter;
import com.renrivex.antidepression.adapters.EditDetailsAdapter;
import com.renrivex.antidepression.adapters.SummaryAdapter;
import com.renrivex.antidepression.api.Controller;
import com.renrivex.antidepression.fragments.SymptomInfoFragment;
import com.renrivex.antidepression.models.Stat;
import com.renrivex.antidepression.models.StatsInfo;
import com.renrivex.antidepression.storage.Prefs;
import com.renrivex.antidepression.ui.RefreshableListView;
import com.renrivex.antidepression.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

public class ReportsTest extends AppTest {

    /**
     * One day in milliseconds, 24 × 3600 × 1000 = 86,400,000; save multiplies it by daysAgo, so
     * daysAgo 1 gives the same clock time yesterday.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private MainActivity main;

    /**
     * Sleep 7 hours and a 30 minute walk today, sleep 5 hours yesterday, on the server before the
     * app loads them.
     */
    @Before
    public void openReports() {
        Controller controller = Controller.getInstance();
        controller.login("demo", "demo1234");
        save(0, 4, "7");
        save(0, 6, "30");
        save(1, 4, "5");
        main = Host.loggedInMain().get();
        // The sync service's first loads bring the records.
        Host.waitFor(() -> new Prefs(main).getBoolean("lastreports", false));
        main.switchTab(3);
        // Only today's row is listed at first; yesterday's day appears once the 30-day range is
        // picked, as the first test shows.
        Host.waitFor(() -> adapter() instanceof DetailsAdapter && adapter().getCount() == 1);
    }

    private void save(int daysAgo, long sympId, String value) {
        // The date is counted back from the current time and formatted the way the server expects,
        // so save(1, ...) lands on yesterday.
        String date = Util.parseToServerDate(Calendar.getInstance(), System.currentTimeMillis() - daysAgo * DAY);
        // The value fills the first of five parameter slots and the rest stay null; the record
        // goes straight to the server, not to the local database.
        Controller.getInstance().getSaveRecord(RuntimeEnvironment.getApplication(), date, sympId,
                new String[] {value, null, null, null, null}, "", -1);
    }

    private View view(int id) {
        return Host.view(main, id);
    }

    private RefreshableListView list() {
        return (RefreshableListView) view(R.id.reports_list_view);
    }

    private ListAdapter adapter() {
        // The list carries header views, so its adapter is a HeaderViewListAdapter, and unwrapping
        // it gives the adapter whose type the tests check; returning null before the reports list
        // exists lets waitFor keep polling.
        return list() == null ? null : ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter();
    }

    private View row(int position) {
        // Waiting first keeps getView from being asked for a position the adapter has not loaded;
        // binding with no view to reuse gives a freshly built row on every call.
        Host.waitFor(() -> adapter().getCount() > position);
        return adapter().getView(position, null, list());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        // The condition is true at once, so this call is here only for the work Host.waitFor does
        // while checking, letting the click's effects land before the next step.
        Host.waitFor(() -> true);
    }

    @Test
    public void detailedAndSummaryReportsCoverTheChosenDates() {
        // Today's row lists Walk (symptom 6, value 30) before Sleep (symptom 4, value 7), the
        // reverse of the order in which they were saved.
        ViewGroup today = (ViewGroup) row(0).findViewById(R.id.content);
        assertEquals("Walk", text(today.getChildAt(0), R.id.title));
        assertEquals("30", text(today.getChildAt(0), R.id.row_name));
        assertEquals("Sleep", text(today.getChildAt(1), R.id.title));
        assertEquals("7", text(today.getChildAt(1), R.id.row_name));

        click(R.id.days_30);
        Host.waitFor(() -> adapter().getCount() == 2);
        assertTrue(view(R.id.days_30).isSelected());
        // Yesterday's row, bound once, then handed today's row of two entries as it scrolls back.
        row(1);
        // Row 0's view holds two entries and is passed as the view to reuse for row 1; yesterday
        // has only the 5-hour sleep, so binding must trim the leftover entry and leave one child.
        View recycled = adapter().getView(1, row(0), list());
        assertEquals(1, ((ViewGroup) recycled.findViewById(R.id.content)).getChildCount());

        ((Spinner) view(R.id.choose_type)).setSelection(1);
        // Spinner position 1 swaps in the summary adapter, with one Stat per symptom and Sleep
        // first.
        Host.waitFor(() -> adapter() instanceof SummaryAdapter && adapter().getCount() == 2);
        Stat sleep = (Stat) adapter().getItem(0);
        assertEquals("Sleep", sleep.getName());
        StatsInfo hours = sleep.getInfo().get(0);
        // Over the two days Sleep has 7 and 5, which gives sum 12, average 12 / 2 = 6, minimum 5
        // and maximum 7; Walk has only today's 30.
        assertEquals(12, hours.getSum(), 0.001);
        assertEquals(6, hours.getAvg(), 0.001);
        assertEquals(5, hours.getMin(), 0.001);
        assertEquals(7, hours.getMax(), 0.001);
        assertEquals(30, ((Stat) adapter().getItem(1)).getInfo().get(0).getSum(), 0.001);
    }

    @Test
    public void aTappedSymptomFiltersTheDetailsAndShowAllClearsTheFilter() {
        ViewGroup day = (ViewGroup) row(0).findViewById(R.id.content);
        // Today has two entries, Walk at child 0 and Sleep at child 1.
        assertEquals(2, day.getChildCount());
        ((View) day.getChildAt(1).findViewById(R.id.row_name).getParent()).performClick();
        // Tapping Sleep's entry, the parent of its row_name, turns the filter on, and the filter
        // shows the restore button.
        assertEquals(View.VISIBLE, view(R.id.button_restore_filter).getVisibility());
        ViewGroup filtered = (ViewGroup) row(0).findViewById(R.id.content);
        // The filter hides Walk's entry without removing it: the row keeps both children and only
        // Sleep's stays visible.
        assertEquals(View.GONE, ((View) filtered.getChildAt(0).findViewById(R.id.row_name).getParent()).getVisibility());
        assertEquals(View.VISIBLE, ((View) filtered.getChildAt(1).findViewById(R.id.row_name).getParent()).getVisibility());

        click(R.id.button_restore_filter);
        // Show all clears the filter and hides its own button again.
        assertEquals(View.GONE, view(R.id.button_restore_filter).getVisibility());
    }

    @Test
    public void editModeOpensAnEntryThatCanBeDeleted() {
        click(R.id.button_edit);
        // Edit mode swaps in EditDetailsAdapter, still over the single day.
        Host.waitFor(() -> adapter() instanceof EditDetailsAdapter && adapter().getCount() == 1);
        row(0).findViewById(R.id.click_target).performClick();
        Host.waitFor(() -> main.getCurrentFragment() instanceof SymptomInfoFragment && main.getCurrentFragment().getView() != null);
        // The entry opens in SymptomInfoFragment with its delete button shown.
        assertEquals(View.VISIBLE, view(R.id.button_delete).getVisibility());
        click(R.id.button_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.reports_confirm_dialog), shadowOf(confirm).getMessage().toString());
        // The server's list of today's records is taken before confirming, so the wait below can
        // tell when the deletion has reached the server.
        String before = Host.serverRecordsOfToday();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> !Host.serverRecordsOfToday().equals(before));
        // Today started with two records, so one "id" key remains after the delete.
        assertEquals(1, count(Host.serverRecordsOfToday(), "\"id\""));
    }

    private static int count(String text, String part) {
        // A limit of -1 keeps trailing empty pieces, so the piece count is one more than the
        // number of matches even when the text ends with a match; splitting "ab" on "b" gives "a"
        // and "", which is one match. The part is used as a regular expression.
        return text.split(part, -1).length - 1;
    }

    @Test
    public void pullingTheListDownSyncs() {
        // No sync has been stamped yet.
        assertEquals(0, new Prefs(main).getLong("lastsync"));
        Host.pull(list(), 390);
        // A long enough pull starts the refresh at once.
        assertTrue(list().isRefreshing());
        Host.waitFor(() -> new Prefs(main).getLong("lastsync") > 0);
        // The refreshing state clears only after the sync has stamped lastsync.
        Host.waitFor(() -> !list().isRefreshing());
        assertFalse(list().isRefreshing());
    }
}
