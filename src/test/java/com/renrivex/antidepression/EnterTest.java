/*
 * Walks the entry screen's buttons. About and Instructions replace the fragment in login_content
 * and are left by Back or the header's back button, Contact us sends a browser view intent, and
 * Enter starts MainActivity and finishes the entry screen. The intent Enter sent is then used to
 * build MainActivity with no account stored, and that activity must forward to LoginActivity.
 */
package com.renrivex.antidepression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.renrivex.antidepression.fragments.AboutUsFragment;
import com.renrivex.antidepression.fragments.EnterFragment;
import com.renrivex.antidepression.fragments.InformationFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class EnterTest extends AppTest {

    private EnterActivity enter;

    private Fragment page() {
        // Fragment transactions are committed asynchronously, so the main looper is idled before
        // the container is read.
        Host.waitFor(() -> true);
        return enter.getSupportFragmentManager().findFragmentById(R.id.login_content);
    }

    private void click(int id) {
        // Clicks without idling; page() does the idling before any fragment is checked.
        enter.findViewById(id).performClick();
    }

    @Test
    public void enterPageButtonsOpenTheirPages() {
        enter = Robolectric.buildActivity(EnterActivity.class).setup().get();
        assertTrue(page() instanceof EnterFragment);

        click(R.id.button_about);
        assertTrue(page() instanceof AboutUsFragment);
        assertEquals("About us", ((TextView) enter.findViewById(R.id.header_title)).getText().toString());
        enter.onBackPressed();
        assertTrue(page() instanceof EnterFragment);

        click(R.id.button_instructions);
        assertTrue(page() instanceof InformationFragment);
        click(R.id.header_button_left_back);
        assertTrue(page() instanceof EnterFragment);

        click(R.id.button_contact_us);
        Intent browser = shadowOf(enter).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.calmhelper.example/contact-us", browser.getDataString());

        click(R.id.button_enter);
        Intent main = shadowOf(enter).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(enter.isFinishing());

        // No account is stored yet, so the main screen hands on to the login screen.
        Host.bindSyncService();
        // Building from the intent Enter sent gives the activity the same extras a real start
        // would carry.
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(mainActivity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(mainActivity.isFinishing());
    }
}
