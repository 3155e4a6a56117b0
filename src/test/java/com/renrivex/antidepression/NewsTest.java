/*
 * Covers news on a logged-in main screen. The header's right button lights while the server has
 * unread articles and blinks through a Timer that must be cancelled on destroy. Server times are
 * parsed on a 24-hour clock. The news list loads three articles from the server and opens one, and
 * an article id the server lacks gives an error toast and closes its page.
 */
package com.renrivex.antidepression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renrivex.antidepression.fragments.NewsFragment;
import com.renrivex.antidepression.fragments.ReadArticleFragment;
import com.renrivex.antidepression.models.News;
import com.renrivex.antidepression.models.managers.NewsManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

public class NewsTest extends AppTest {

    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void openMain() {
        controller = Host.loggedInMain();
        main = controller.get();
        // The header is part of the current fragment's view, so it is null until that view exists.
        Host.waitFor(() -> view(R.id.header_button_right) != null);
    }

    private View view(int id) {
        return Host.view(main, id);
    }

    private ListAdapter news() {
        // Unwraps the header adapter, so positions and counts cover the articles only.
        return ((HeaderViewListAdapter) ((ListView) view(R.id.news_list)).getAdapter()).getWrappedAdapter();
    }

    @Test
    public void theBadgeLightsWhileTheServerHasUnreadArticles() {
        // The selected state is the lit badge, which turns on once the unread state arrives from
        // the server.
        Host.waitFor(() -> view(R.id.header_button_right).isSelected());
    }

    @Test
    public void theBadgeStopsBlinkingWhenTheMainScreenCloses() throws Exception {
        Host.waitFor(() -> view(R.id.header_button_right).isSelected());
        // The blinking Timer is a private field of MainActivity, read by reflection before
        // destroy.
        Field field = MainActivity.class.getDeclaredField("newsAnimation");
        field.setAccessible(true);
        Timer blink = (Timer) field.get(main);
        controller.pause().stop().destroy();
        // java.util.Timer throws IllegalStateException when a task is scheduled after cancel, so
        // this proves destroy cancelled it.
        assertThrows(IllegalStateException.class, () -> blink.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    @Test
    public void anArticleOfTheNoonHourIsDatedAfterOneOfTheMorning() {
        // The two times are an hour apart, so the difference must be 3,600,000 ms; this holds only
        // if the noon hour reads as 12, not 0 as on a 12-hour clock.
        assertEquals(3600000L, NewsManager.parseServerTime("2026-12-15 12:30:00")
                - NewsManager.parseServerTime("2026-12-15 11:30:00"));
    }

    @Test
    public void theNewsListComesFromTheServerAndAnArticleShowsItsText() {
        view(R.id.header_button_right).performClick();
        // Waits for the fragment, its list and all three server articles, since the list fills
        // only after a request.
        Host.waitFor(() -> main.getCurrentFragment() instanceof NewsFragment && view(R.id.news_list) != null
                && news().getCount() == 3);
        News newest = (News) news().getItem(0);
        assertEquals("Small steps count", newest.getTitle());
        // The newest article comes first and is still marked new.
        assertTrue(newest.isNew());

        ListView list = (ListView) view(R.id.news_list);
        // As in AssessTest, a detached row built by the adapter is clicked through its content
        // view.
        news().getView(0, null, list).findViewById(R.id.content).performClick();
        Host.waitFor(() -> main.getCurrentFragment() instanceof ReadArticleFragment && view(R.id.article_content) != null
                && ((TextView) view(R.id.article_content)).length() > 0);
        assertEquals("Small steps count", ((TextView) view(R.id.header_title)).getText().toString());
        assertEquals("When everything feels heavy, plan one small pleasant activity each day and note it in the tracker.",
                ((TextView) view(R.id.article_content)).getText().toString().trim());

        main.onBackPressed();
        // Back returns to the news list.
        Host.waitFor(() -> main.getCurrentFragment() instanceof NewsFragment);
    }

    @Test
    public void anArticleTheServerNoLongerHasShowsItsErrorAndCloses() {
        Fragment read = new ReadArticleFragment();
        Bundle args = new Bundle();
        // 999 is an id the seeded server has no article for.
        args.putLong("newsId", 999);
        args.putString("newsTitle", "Gone");
        read.setArguments(args);
        // Adding the fragment starts its load; the error toast and the page's closing both come
        // after the request fails.
        main.addFragment(read);
        Host.waitFor(() -> "no such article".equals(ShadowToast.getTextOfLatestToast()));
        Host.waitFor(() -> !(main.getCurrentFragment() instanceof ReadArticleFragment));
    }
}
