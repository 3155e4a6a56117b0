/*
 * Tests the updates flow on a logged-in main screen. openUpdates shows the Resources articles,
 * runs the services the main screen started so that the updater's check finds the server's two
 * updates, confirms the new-updates dialog and waits for InformationFragment to list both. The
 * tests then download the first update through UpdaterService and check that the resources reload.
 * They take the second update through the store, which refuses until a test purchase is set.
 * loaded reads an update's stored state from updates_table.
 */
package com.renrivex.antidepression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.renrivex.antidepression.api.Controller;
import com.renrivex.antidepression.api.UpdaterService;
import com.renrivex.antidepression.fragments.InformationFragment;
import com.renrivex.antidepression.models.Content;
import com.renrivex.antidepression.models.Update;
import com.renrivex.antidepression.storage.Database;
import com.renrivex.antidepression.storage.Prefs;
import com.renrivex.antidepression.util.ResourcesUtil;
import com.renrivex.antidepression.util.iap.IabHelper;
import com.renrivex.antidepression.util.iap.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class UpdatesTest extends AppTest {

    private MainActivity main;

    /**
     * The daily check of the updater service that the main screen starts finds the server's two
     * updates; the new-updates dialog opens their list over the Resources tab's two articles.
     */
    @Before
    public void openUpdates() {
        main = Host.loggedInMain().get();
        main.switchTab(1);
        Host.waitFor(() -> articles() != null);
        Host.view(main, R.id.button_articles).performClick();
        // There are two articles before any update; the first download makes three.
        Host.waitFor(() -> articles().getCount() == 2);
        // Runs the services started so far, and that run carries out the update check.
        Host.runStartedServices();
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.dialog_new_update_text), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> main.getCurrentFragment() instanceof InformationFragment && updates() != null
                && updates().getCount() == 2);
    }

    private ListView list() {
        return (ListView) Host.view(main, R.id.updates_list);
    }

    private ListAdapter updates() {
        return list() == null ? null : list().getAdapter();
    }

    private ListAdapter articles() {
        ListView list = (ListView) Host.view(main, R.id.resources_list_view);
        return list == null ? null : list.getAdapter();
    }

    private void tap(int position) {
        // The click goes through the list's item listener with a freshly bound row, and the
        // position doubles as the row id.
        list().performItemClick(updates().getView(position, null, list()), position, position);
        Host.waitFor(() -> true);
    }

    private int loaded(String sku) {
        Cursor cursor = Database.getInstance(main).query("updates_table", "update_sku=='" + sku + "'");
        cursor.moveToFirst();
        // Reads the fifth column of the update's row; the tests see 0 there before a download and
        // 2 after one.
        int loaded = cursor.getInt(4);
        cursor.close();
        return loaded;
    }

    private String resource(String name) throws Exception {
        // Reads a file from the app's resources directory as UTF-8 text.
        return new String(Files.readAllBytes(new File(ResourcesUtil.getFilesDir(main), name).toPath()), "UTF-8");
    }

    @Test
    public void theCheckStoresAFreeAndAPaidUpdate() {
        ListAdapter updates = updates();
        assertEquals("winter_articles", ((Update) updates.getItem(0)).getSku());
        // The stored types read back as 0 for winter_articles and 1 for sleep_chapter.
        assertEquals(0, ((Update) updates.getItem(0)).getType());
        assertEquals("sleep_chapter", ((Update) updates.getItem(1)).getSku());
        assertEquals(1, ((Update) updates.getItem(1)).getType());
        // The check stamps the time it ran.
        assertTrue(new Prefs(main).getLong("last_update_check") > 0);
    }

    @Test
    public void aFreeUpdateIsDownloadedUnpackedAndTheResourcesReload() {
        tap(0);
        assertEquals("Start loading", ShadowToast.getTextOfLatestToast());
        // The updater keeps running while its download does, and stops once it is done.
        UpdaterService updater = Robolectric.buildService(UpdaterService.class).create().get();
        Intent download;
        // Started services are taken in order until the free-download request turns up, and
        // earlier ones are skipped.
        do {
            download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!UpdaterService.ACTION_DOWNLOAD_FREE.equals(download.getAction()));
        updater.onStartCommand(download, 0, 1);
        // The service keeps running while the download is in progress.
        assertFalse(shadowOf(updater).isStoppedBySelf());
        Host.waitFor(() -> "Downloaded update successfully".equals(ShadowToast.getTextOfLatestToast()));
        // The service stops itself once the download is done.
        assertTrue(shadowOf(updater).isStoppedBySelf());
        main.onBackPressed();
        // Back on Resources, the articles list reloads from the unpacked file and shows Winter
        // blues third.
        Host.waitFor(() -> articles() != null && articles().getCount() == 3);
        assertEquals("Winter blues", ((Content) articles().getItem(2)).getTitle());
        assertEquals(2, loaded("winter_articles"));
    }

    @Test
    public void aPaidUpdateGoesThroughTheStoreWhichAnswersUnpaid() throws Exception {
        // The server refuses the paid archive to a free request.
        assertEquals("No file", Controller.getInstance().getDownloadUpdate(main, "free", "sleep_chapter", "sleep_chapter").getError());
        tap(1);
        assertEquals("Billing is not available: sleep_chapter was not bought", ShadowToast.getTextOfLatestToast());
        Host.runStartedServices();
        // No download service was started after the refusal, and sleep_chapter stays at 0.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(0, loaded("sleep_chapter"));

        // Only a test can make the store report a purchase; the download then goes through.
        IabHelper.setTestPurchase(new Purchase("{\"orderId\":\"1\",\"productId\":\"sleep_chapter\"}", "signature"));
        tap(1);
        assertEquals("Start loading", ShadowToast.getTextOfLatestToast());
        Host.runStartedServices();
        Host.waitFor(() -> "Downloaded update successfully".equals(ShadowToast.getTextOfLatestToast()));
        // After the download, the update is marked 2 and its files are unpacked into the resources
        // directory: WorkBook.plist gains Chapter 4, and Chapter4.html exists.
        assertEquals(2, loaded("sleep_chapter"));
        assertTrue(resource("WorkBook.plist").contains("Chapter 4: Sleeping well"));
        assertTrue(resource("Chapter4.html").contains("Sleeping well"));
    }
}
