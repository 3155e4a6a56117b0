/*
 * Exercises the Progress tracker tab. It saves a symptom entry that goes to the local table and
 * then to the server, refuses a save with an empty value field, and creates, renames and deletes
 * an own symptom. openTracker waits until the sync service has filled the list with six rows. Rows
 * are bound straight from the adapter, taps wait for the opened fragment's view, and the server's
 * state is read back through Controller.
 */
package com.renrivex.antidepression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renrivex.antidepression.api.Controller;
import com.renrivex.antidepression.fragments.CustomActivityFragment;
import com.renrivex.antidepression.fragments.ProgressTrackerFragment;
import com.renrivex.antidepression.fragments.SymptomInfoFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class TrackerTest extends AppTest {

    private MainActivity main;

    @Before
    public void openTracker() {
        main = Host.loggedInMain().get();
        main.switchTab(2);
        // The sync service's first load fills the symptom list.
        Host.waitFor(() -> rows() == 6);
    }

    private View view(int id) {
        return Host.view(main, id);
    }

    private ListView list() {
        return (ListView) view(R.id.list);
    }

    private int rows() {
        // The count is -1 while the list or its adapter is missing, so a wait on a row count keeps
        // polling instead of failing.
        return list() == null || list().getAdapter() == null ? -1 : list().getAdapter().getCount();
    }

    private void tapRow(int position) {
        list().getAdapter().getView(position, null, list()).findViewById(R.id.content).performClick();
        Host.waitFor(() -> main.getCurrentFragment().getView() != null);
    }

    private void click(int id) {
        view(id).performClick();
        Host.waitFor(() -> main.getCurrentFragment().getView() != null);
    }

    private String serverSymptoms() {
        // Asks the server for the activity list and returns its raw response for text matching.
        return Controller.getInstance().getActivities(main).getResponse();
    }

    @Test
    public void anEntryIsSavedLocallyAndUploaded() {
        // Row 3 is Sleep.
        assertEquals("Sleep", list().getAdapter().getItem(3).toString());
        tapRow(3);
        assertTrue(main.getCurrentFragment() instanceof SymptomInfoFragment);
        assertEquals("Sleep", ((TextView) view(R.id.symptom_title)).getText().toString());
        // Fields are found by numeric view id, and the parent of field 100002 holds its title.
        View sleptField = (View) view(100002).getParent();
        assertEquals("Hours slept", ((TextView) sleptField.findViewById(R.id.symptom_text_title)).getText().toString());
        ((EditText) view(100002)).setText("7");
        ((EditText) view(100000)).setText("rested");
        click(R.id.button_save);
        assertTrue(main.getCurrentFragment() instanceof ProgressTrackerFragment);

        // The save returns to the list at once; the upload finishes later, which shows as one
        // record marked uploaded.
        Host.waitFor(() -> Host.count("records_table", "tr_record_uploaded==1") == 1);
        String records = Host.serverRecordsOfToday();
        assertTrue(records.contains("\"symp_p1\":\"7\""));
        assertTrue(records.contains("\"notes\":\"rested\""));
    }

    @Test
    public void anEmptyFieldCannotBeSaved() {
        tapRow(3);
        ((EditText) view(100000)).setText("rested");
        // Only the note was filled, so the value field is empty.
        click(R.id.button_save);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.tracker_save_fail_dialog_title), shadowOf(dialog).getTitle().toString());
        assertTrue(main.getCurrentFragment() instanceof SymptomInfoFragment);
        // Nothing was written to the local table.
        assertEquals(0, Host.count("records_table", null));
    }

    @Test
    public void theOwnSymptomPageOpenedWithoutItsListGoesBack() {
        // Added directly instead of from the list, the own-symptom page goes back to
        // ProgressTrackerFragment by itself.
        main.addFragment(new CustomActivityFragment());
        Host.waitFor(() -> main.getCurrentFragment() instanceof ProgressTrackerFragment
                && main.getCurrentFragment().getView() != null);
    }

    @Test
    public void ownSymptomsAreCreatedRenamedAndDeletedOnTheServer() {
        // The last of the six rows opens the own-symptom page for a new entry.
        tapRow(5);
        assertTrue(main.getCurrentFragment() instanceof CustomActivityFragment);
        click(R.id.save);
        // Saving with no name is refused with a toast.
        assertEquals(main.getString(R.string.toast_no_name), ShadowToast.getTextOfLatestToast());

        ((EditText) view(R.id.customized_name_spinner)).setText("Journaling");
        ((Spinner) view(R.id.customized_data_spinner)).setSelection(1);
        click(R.id.save);
        Host.waitFor(() -> Host.count("symptoms_table", "symp_name=='Journaling' AND symp_was_uploaded==1") == 1);
        // Data spinner position 1 reaches the server as datatypeid 2.
        assertTrue(serverSymptoms().contains("\"symp_name\":\"Journaling\",\"symp_datatypeid\":2"));

        // The new symptom becomes the seventh row, at position 6.
        Host.waitFor(() -> rows() == 7);
        tapRow(6);
        ((Spinner) view(R.id.customized_spinner)).setSelection(0);
        ((EditText) view(R.id.customized_name_spinner)).setText("Journal");
        // update renames the symptom on the server.
        click(R.id.update);
        Host.waitFor(() -> serverSymptoms().contains("\"symp_name\":\"Journal\""));

        Host.waitFor(() -> rows() == 7);
        tapRow(6);
        click(R.id.delete);
        // delete removes the symptom locally and from the server's list.
        Host.waitFor(() -> Host.count("symptoms_table", "symp_name=='Journal'") == 0);
        assertFalse(serverSymptoms().contains("Journal"));
    }
}
