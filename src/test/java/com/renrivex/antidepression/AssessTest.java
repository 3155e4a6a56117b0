/*
 * Drives the assessment tab of a logged-in main screen through the server's seeded questions. A
 * Yes shows a recommendation list, a No moves to the next question, and past the last question the
 * end page offers the conclusion audio. Each step clicks a view in the current fragment, then
 * idles the main looper so any fragment swap lands before the next lookup. Outcomes are read from
 * Prefs, from the intent or fragment a recommendation opens, and from the question that survives
 * tab switches, a restart and a request made before the questions load.
 */
package com.renrivex.antidepression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renrivex.antidepression.adapters.AnswerAdapter;
import com.renrivex.antidepression.fragments.AssessFragment;
import com.renrivex.antidepression.fragments.ProgressTrackerFragment;
import com.renrivex.antidepression.fragments.ResourceBookFragment;
import com.renrivex.antidepression.models.Content;
import com.renrivex.antidepression.models.managers.QuestionManager;
import com.renrivex.antidepression.storage.Prefs;
import com.renrivex.antidepression.util.Fonts;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AssessTest extends AppTest {

    private MainActivity main;

    @Before
    public void openAssess() {
        // setup() runs create through visible, but the first fragment may still have no view, so
        // this waits until it has one.
        main = Host.loggedInMain().get();
        Host.waitFor(() -> main.getCurrentFragment().getView() != null);
    }

    private View view(int id) {
        // Waits again because a click can replace the current fragment with one whose view is not
        // yet created, and Host.view would then return null.
        Host.waitFor(() -> main.getCurrentFragment().getView() != null);
        return Host.view(main, id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        // A condition that already holds still idles the main looper once at the end, which runs
        // the fragment transaction or handler posts the click queued.
        Host.waitFor(() -> true);
    }

    /**
     * Taps recommendation number position, as its row in the list would be tapped.
     */
    private void tapRecommendation(int position) {
        ListView list = (ListView) view(R.id.answers_list);
        // The list carries a header, so its adapter is a HeaderViewListAdapter; positions here
        // index the wrapped AnswerAdapter, not the list's rows.
        AnswerAdapter answers = (AnswerAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // getView with a null convertView builds a fresh row that is never attached to the list,
        // and the click goes to that row's content view.
        answers.getView(position, null, list).findViewById(R.id.content).performClick();
        Host.waitFor(() -> true);
    }

    @Test
    public void aYesShowsRecommendationsANoTheNextQuestionAndTheEndPlaysTheConclusion() {
        // Submit on the start page opens the first seeded question.
        click(R.id.button_submit);
        assertEquals("Low mood", text(R.id.header_title));
        assertEquals("Over the last two weeks, have you often felt down, sad or hopeless?", text(R.id.text));

        click(R.id.button_yes);
        assertEquals(main.getString(R.string.questions_recommendations), text(R.id.header_title));
        ListView list = (ListView) view(R.id.answers_list);
        // The wrapped adapter's count leaves out the header, so 3 is the number of recommendations
        // for the first question.
        assertEquals(3, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
        assertEquals("Low mood is common and it can get better. These may help:", text(R.id.text));

        click(R.id.button_next);
        assertEquals("Loss of interest", text(R.id.header_title));
        // Three No answers walk from the second question through these titles; the fourth No below
        // leaves the last question for the end page.
        for (String next : new String[] {"Sleep", "Tiredness", "Negative thoughts"}) {
            click(R.id.button_no);
            assertEquals(next, text(R.id.header_title));
        }
        click(R.id.button_no);
        assertEquals(main.getString(R.string.questions_title_end), text(R.id.header_title));
        // assertSame compares the identical Typeface object, so this passes only if
        // Fonts.getTfFont returns the same instance each time.
        assertSame(Fonts.getTfFont(main), ((TextView) view(R.id.button_play_conclusion)).getTypeface());

        click(R.id.button_play_conclusion);
        // getNextStartedActivity pops the intent from Robolectric's queue, so each started
        // activity can be read only once.
        Intent audio = shadowOf(main).getNextStartedActivity();
        assertEquals(AudioActivity.class.getName(), audio.getComponent().getClassName());
        assertEquals("conclusion.mp3", audio.getStringExtra("audioFileName"));
        assertEquals("Conclusion", audio.getStringExtra("audioFileTitle"));

        Prefs prefs = new Prefs(main);
        // Answers are stored under keys made from the question title without spaces. The first
        // answer was Yes and the second No, and the opposite defaults make each assertion fail if
        // its key is absent.
        assertTrue(prefs.getBoolean("Answer_Lowmood", false));
        assertFalse(prefs.getBoolean("Answer_Lossofinterest", true));
    }

    @Test
    public void recommendationsOpenTheirScreensAndNextGoesOnToTheFollowingQuestion() {
        click(R.id.button_submit);
        click(R.id.button_yes);

        // Recommendation 0 of the first question is an audio exercise, started as AudioActivity.
        tapRecommendation(0);
        Intent audio = shadowOf(main).getNextStartedActivity();
        assertEquals(AudioActivity.class.getName(), audio.getComponent().getClassName());
        assertEquals("breathing.mp3", audio.getStringExtra("audioFileName"));

        // A workbook chapter opens with the copyright page on top, the first time only.
        tapRecommendation(1);
        assertTrue(main.getCurrentFragment() instanceof ResourceBookFragment);
        assertTrue(main.getCurrentFragment().getArguments().containsKey("firstcopyright"));
        main.onBackPressed();
        Host.waitFor(() -> !main.getCurrentFragment().getArguments().containsKey("firstcopyright"));
        assertEquals("Chapter1", ((Content) main.getCurrentFragment().getArguments().getSerializable("content")).getFile());
        // The header's right button leaves the chapter for the assessment, which has already moved
        // on to the next question.
        click(R.id.header_button_right_button);
        assertTrue(main.getCurrentFragment() instanceof AssessFragment);
        assertEquals("Loss of interest", text(R.id.header_title));

        // A progress-tracker tip opens the tracker tab, whose Next comes back to the next question.
        click(R.id.button_yes);
        // Position 1 here belongs to the second question's list, where it is a progress-tracker
        // tip; in the first question's list, position 1 was a workbook chapter.
        tapRecommendation(1);
        assertTrue(main.getCurrentFragment() instanceof ProgressTrackerFragment);
        assertEquals(View.VISIBLE, view(R.id.info).getVisibility());
        click(R.id.header_button_right_button);
        assertTrue(main.getCurrentFragment() instanceof AssessFragment);
        assertEquals("Sleep", text(R.id.header_title));
    }

    @Test
    public void theNextQuestionAskedForBeforeTheQuestionsLoadedIsTheFirst() {
        // create() alone builds the activity without starting it, so setSwitchToNextQuestion is
        // requested before any question is loaded. start, resume and visible then bring up the
        // first question instead of skipping past it.
        ActivityController<MainActivity> fresh = Robolectric.buildActivity(MainActivity.class).create();
        fresh.get().setSwitchToNextQuestion();
        main = fresh.start().resume().visible().get();
        assertEquals("Low mood", text(R.id.header_title));
    }

    @Test
    public void backFromTheEndIsTheLastQuestion() {
        // Builds QuestionManager straight over the activity, with no UI. END_QUESTION marks the
        // position past the last question, so the question before it is the final seeded one.
        QuestionManager questions = new QuestionManager(main);
        questions.setCurrentQuestion(QuestionManager.END_QUESTION);
        assertEquals("Negative thoughts", questions.getLastQuestion().getTitle());
    }

    @Test
    public void theQuestionStaysOverTabChangesAndContinueResumesIt() {
        click(R.id.button_submit);
        click(R.id.button_no);
        assertEquals("Loss of interest", text(R.id.header_title));
        // Switches to tab 1 and back to tab 0, the assessment, which must show the same question
        // rather than restart.
        main.switchTab(1);
        Host.waitFor(() -> true);
        main.switchTab(0);
        assertEquals("Loss of interest", text(R.id.header_title));

        // The assessment page's button_assess hands over to EnterActivity and finishes the main
        // screen.
        click(R.id.button_assess);
        assertEquals(EnterActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());

        // A new MainActivity finds the earlier progress, so its start page offers Continue, which
        // resumes at the saved question.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, view(R.id.button_continue).getVisibility());
        click(R.id.button_continue);
        assertEquals("Loss of interest", text(R.id.header_title));
    }
}
