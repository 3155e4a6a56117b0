/*
 * Checks push messaging for a logged-in main screen. The registration, started as a service, must
 * give its id to the server under the user's id. A received push with need_sync must start
 * SymptomSyncService with the start-sync flag only when its user_id matches the logged-in user.
 * Started services are run by hand through Host, since Robolectric only records them.
 */
package com.renrivex.antidepression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.renrivex.antidepression.api.SymptomSyncService;
import com.renrivex.antidepression.gcm.GCMIntentService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

public class PushTest extends AppTest {

    private MainActivity main;

    @Before
    public void openMain() {
        main = Host.loggedInMain().get();
    }

    @Test
    public void theRegistrationIdReachesTheServer() {
        // Runs the services queued during setup, the registration among them.
        Host.runStartedServices();
        Host.waitFor(() -> GCMRegistrar.isRegisteredOnServer(main));
        String regId = GCMRegistrar.getRegistrationId(main);
        assertTrue(regId.length() > 0);
        // The server logs the token against user 1, the seeded user's id.
        assertTrue(Host.server().getLog().contains("device token of user 1: " + regId));
    }

    /**
     * Delivers a push to the app's receiver, with the app's main screen on top, and returns whether
     * it started a sync.
     */
    private boolean pushStartsSync(String userId) {
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(main, MainActivity.class);
        ActivityManager am = (ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE);
        // Reports MainActivity as the top task, the case the receiver is tested with.
        shadowOf(am).setTasks(Collections.singletonList(top));
        Host.runStartedServices();

        // The receive action, package and category are those a push delivery carries, so the app's
        // registered receiver picks up the broadcast.
        main.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(main.getPackageName())
                .addCategory(main.getPackageName()).putExtra("user_id", userId).putExtra("need_sync", "1"));
        Host.waitFor(() -> true);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.renrivex.antidepression.gcm.GCMIntentService", started.getComponent().getClassName());
        // The intent service is started by hand; its work runs in the background, so the loop
        // below polls for the sync start.
        Host.service(GCMIntentService.class).onStartCommand(started, 0, 1);
        // Two seconds of polling with no sync start counts as none, which is how the other-user
        // case passes.
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next != null) {
                // Any service started now must be the sync service.
                assertEquals(SymptomSyncService.class.getName(), next.getComponent().getClassName());
                return next.getBooleanExtra(SymptomSyncService.ACTION_START_SYNC, false);
            }
            Host.waitFor(() -> true);
        }
        return false;
    }

    @Test
    public void aPushForTheLoggedInUserStartsASync() {
        assertTrue(pushStartsSync("1"));
    }

    @Test
    public void aPushForAnotherUserStartsNothing() {
        assertFalse(pushStartsSync("2"));
    }
}
