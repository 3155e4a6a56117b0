/*
 * Runs the start screens without the logged-in setup that the other tests share. The launcher
 * entry must be SplashActivity, which finishes and starts EnterActivity, and EnterActivity shows
 * EnterFragment with its enter button. Back on the splash must start the enter page at once and
 * never a second time later.
 */
package com.renrivex.antidepression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.renrivex.antidepression.fragments.EnterFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherSplashHandsOnToTheEnterPage() {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // The hand-off happens by itself, so the test only waits for the splash to finish.
        Host.waitFor(() -> splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(EnterActivity.class.getName(), next.getComponent().getClassName());

        FragmentActivity enter = Robolectric.buildActivity(EnterActivity.class, next).setup().get();
        assertTrue(enter.getSupportFragmentManager().findFragmentById(R.id.login_content) instanceof EnterFragment);
        assertNotNull(enter.findViewById(R.id.button_enter));
    }

    @Test
    public void backOnTheSplashOpensTheEnterPageOnce() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.onBackPressed();
        assertEquals(EnterActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // Real time passes and pending work then runs, so a later start from the splash, if one
        // were queued, would show up here.
        Thread.sleep(1500);
        Host.waitFor(() -> true);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
