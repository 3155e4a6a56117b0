/*
 * Checks the four bottom tabs of a logged-in main screen. Each tab opens its own fragment and is
 * the only one selected, and a screen pushed from a tab's header goes back to that tab. The tab
 * and its stack survive activity recreation, and each tab's help dialog shows its text and closes.
 * Every click waits until a header view exists again, so the next step sees the new screen.
 */
package com.renrivex.antidepression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrivex.antidepression.fragments.AssessFragment;
import com.renrivex.antidepression.fragments.NewsFragment;
import com.renrivex.antidepression.fragments.ProgressTrackerFragment;
import com.renrivex.antidepression.fragments.ReportsFragment;
import com.renrivex.antidepression.fragments.ResourcesFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class TabsTest extends AppTest {

    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void openMain() {
        controller = Host.loggedInMain();
        main = controller.get();
        Host.waitFor(() -> view(R.id.header) != null);
    }

    private View view(int id) {
        return Host.view(main, id);
    }

    private View tab(int index) {
        // Tabs are found by position: the second child of the content root's first view holds
        // them, in the order Assess, Resources, Progress tracker, Reports.
        ViewGroup root = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        return ((ViewGroup) root.getChildAt(1)).getChildAt(index);
    }

    private void click(View view) {
        view.performClick();
        Host.waitFor(() -> view(R.id.header) != null);
    }

    @Test
    public void theTabsShowTheirScreensAndBackLeavesAPushedScreen() {
        Class<?>[] screens = {AssessFragment.class, ResourcesFragment.class, ProgressTrackerFragment.class,
                ReportsFragment.class};
        // The tabs are clicked from the last to the first, and after each click exactly one tab,
        // the clicked one, is selected.
        for (int i = 3; i >= 0; i--) {
            click(tab(i));
            assertEquals(screens[i], main.getCurrentFragment().getClass());
            for (int other = 0; other < 4; other++) {
                assertEquals(other == i, tab(other).isSelected());
            }
        }

        click(tab(1));
        // The right header button on Resources pushes NewsFragment onto that tab.
        click(view(R.id.header_button_right));
        assertTrue(main.getCurrentFragment() instanceof NewsFragment);
        main.onBackPressed();
        Host.waitFor(() -> view(R.id.header) != null);
        assertTrue(main.getCurrentFragment() instanceof ResourcesFragment);
        main.onBackPressed();
        // With only the tab's root screen left, Back finishes the activity.
        assertTrue(main.isFinishing());
    }

    @Test
    public void theTabsAndTheirStacksSurviveRecreation() {
        click(tab(1));
        click(view(R.id.header_button_right));
        // recreate builds a new activity instance, so main has to be taken from the controller
        // again.
        main = controller.recreate().get();
        Host.waitFor(() -> view(R.id.header) != null);
        assertTrue(main.getCurrentFragment() instanceof NewsFragment);
        assertTrue(tab(1).isSelected());
        main.onBackPressed();
        Host.waitFor(() -> view(R.id.header) != null);
        assertTrue(main.getCurrentFragment() instanceof ResourcesFragment);
        click(tab(0));
        assertTrue(main.getCurrentFragment() instanceof AssessFragment);
    }

    @Test
    public void eachTabsHelpShowsInADialogThatCloses() {
        click(view(R.id.button_submit));
        String[] helps = {"Self-assessment", "Resources", "Progress tracker", "Reports"};
        for (int i = 0; i < 4; i++) {
            click(tab(i));
            // The second left header button opens the current tab's help, whose text begins with
            // the matching entry in helps.
            click(view(R.id.header_button_left2));
            Dialog help = ShadowDialog.getLatestDialog();
            assertTrue(help.isShowing());
            assertTrue(((TextView) help.findViewById(R.id.content)).getText().toString().startsWith(helps[i]));
            // button_quit closes the dialog.
            help.findViewById(R.id.button_quit).performClick();
            assertFalse(help.isShowing());
        }
    }
}
