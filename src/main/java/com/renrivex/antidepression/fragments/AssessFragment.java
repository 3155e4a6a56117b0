/*
 * Runs a question flow: an enter screen with the user's sex and age, then one question at a time,
 * a recommendations view after each yes, and an end screen. A QuestionManager holds the position
 * and answers. It is loaded in the background on a fresh start, built on demand if a button needs
 * it first, or restored from the saved instance state. setQuestion chooses which screen matches
 * the manager's position and persists that position with saveLast. The Continue button reads the
 * persisted position back to resume. Each screen replaces the single child of the content frame
 * and sets its own header.
 */
package com.renrivex.antidepression.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.renrivex.antidepression.AudioActivity;
import com.renrivex.antidepression.EnterActivity;
import com.renrivex.antidepression.MainActivity;
import com.renrivex.antidepression.R;
import com.renrivex.antidepression.adapters.AnswerAdapter;
import com.renrivex.antidepression.models.Question;
import com.renrivex.antidepression.models.managers.QuestionManager;
import com.renrivex.antidepression.storage.Prefs;
import com.renrivex.antidepression.ui.TypeButton;
import com.renrivex.antidepression.util.Html;
import com.renrivex.antidepression.util.ImageTextSpan;
import com.renrivex.antidepression.util.Util;

import java.util.ArrayList;

/**
 * Question flow screen: an enter form, then one question at a time with yes/no, a recommendations
 * view after each yes, and an end screen. The position is persisted with saveLast: START_QUESTION
 * means the enter screen, END_QUESTION the end screen, and anything else is the question number.
 */
public class AssessFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<QuestionManager> {

    /**
     * Lowest age offered by the age spinner; the spinner index of an age is age minus this value.
     */
    private static final int MINIMUM_AGE = 18;

    /**
     * Holds exactly one screen layout at a time; setLayout swaps it, and later findViewById calls
     * on getView() resolve inside whichever child is current.
     */
    private FrameLayout content;

    /**
     * Null until the loader delivers, a button builds one, or a saved instance restores it, so
     * every use from a click path checks for null first.
     */
    QuestionManager mQuestionManager;
    private Prefs mPreferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View main = inflater.inflate(R.layout.fragment_assess,
                container, false);

        content = (FrameLayout) main.findViewById(R.id.content);


        return main;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mPreferences = new Prefs(getActivity());

        // A restored manager rebuilds whichever view was showing, using the isShowingQuestion flag
        // that setQuestion sets and showAnswer clears.
        if (savedInstanceState != null && savedInstanceState.containsKey("questionManager")) {
            mQuestionManager = (QuestionManager) savedInstanceState.getSerializable("questionManager");

            if (mQuestionManager.isShowingQuestion()) {
                // The persisted position is read before setQuestion and written back afterwards,
                // because setQuestion saves the manager's current position and would otherwise
                // overwrite the persisted one during a restore.
                int saveed = QuestionManager.getSavedQuestion(getActivity());

                setQuestion(mQuestionManager.getCurrentQuestion());
                mQuestionManager.saveLast(getActivity(), saveed);
            } else {
                // showAnswer does not save a position itself; the read and write-back keep the
                // persisted value identical across the restore on this path too.
                int saveed = QuestionManager.getSavedQuestion(getActivity());

                showAnswer(mQuestionManager.getCurrentQuestion());
                mQuestionManager.saveLast(getActivity(), saveed);
            }
        } else {
            // create fresh
            // first load the questions list
            LoaderManager lm = getLoaderManager();
            // forceLoad starts the background build right away; until onLoadFinished runs,
            // mQuestionManager stays null while the enter screen is already shown.
            lm.initLoader(0, null, this).forceLoad();

            // after this lm will call onLoadFinished()

            setQuestionEnter();

        }

        // When the activity asks to advance, the next question is shown at once; if the loader has
        // not delivered yet, a manager is built synchronously here, and onLoadFinished will later
        // keep it.
        if (((MainActivity) getActivity()).switchToNextQuestion()) {
            if (mQuestionManager == null) {
                mQuestionManager = new QuestionManager(getActivity());
            }
            setQuestion(mQuestionManager.getNextQuestion());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is stored if no manager exists yet, so a recreation before loading finishes
        // takes the fresh-start path again.
        if (mQuestionManager != null)
            outState.putSerializable("questionManager", mQuestionManager);
        super.onSaveInstanceState(outState);
    }


    /**
     * Marks the question view as showing and picks the screen from the manager's position: the
     * enter screen at the start, the end screen at the end, otherwise the question itself. Every
     * branch persists the matching position.
     */
    private void setQuestion(Question current) {
        mQuestionManager.setShowingQuestion(true);

        if (mQuestionManager.isStart()) {
            setQuestionEnter();
            // Both sentinels let the enter screen hide the Continue button for start and end.
            mQuestionManager.saveLast(getActivity(), QuestionManager.START_QUESTION);
        } else if (mQuestionManager.isEnd()) {
            setQuestionEnd();
            mQuestionManager.saveLast(getActivity(), QuestionManager.END_QUESTION);
        } else {
            showQuestion(current);
            mQuestionManager.saveLast(getActivity(), mQuestionManager.getCurrentNumber());
        }

    }

    private void showQuestion(Question question) {

        setLayout(R.layout.question);
        setHeaderQuestions(question.getTitle());

        TextView tv = (TextView) getView().findViewById(R.id.text);
        View buttonYes = getView().findViewById(R.id.button_yes);
        View buttonNo = getView().findViewById(R.id.button_no);
        View buttonAssess = getView().findViewById(R.id.button_assess);
        View buttonBack = getView().findViewById(R.id.button_back);

        tv.setText(question.getQuestion());

        // No records a false answer and moves straight to the next question, with no
        // recommendations view.
        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mQuestionManager.saveAnswer(getActivity(), false);
                setQuestion(mQuestionManager.getNextQuestion());
            }
        });

        // Yes records a true answer and stays on the same question, showing its recommendations;
        // the Next button there advances.
        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mQuestionManager.saveAnswer(getActivity(), true);
                showAnswer(mQuestionManager.getCurrentQuestion());
            }
        });
        buttonAssess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the position to the start before leaving, then opens the enter activity
                // and finishes this one so Back cannot return here.
                mQuestionManager.setCurrentQuestion(QuestionManager.START_QUESTION);
                Intent i = new Intent(getActivity(), EnterActivity.class);
                getActivity().startActivity(i);
                getActivity().finish();

            }
        });

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The question to return to comes from getLastQuestion; setQuestion then shows it
                // and persists whatever position the manager reports after the move.
                Question last = mQuestionManager.getLastQuestion();
                mQuestionManager.saveLast(getActivity(), mQuestionManager.getCurrentNumber());
                setQuestion(last);
            }
        });

    }

    private void showAnswer(Question question) {
        // Clearing the flag makes a restore in onActivityCreated rebuild this recommendations view
        // rather than the question.
        mQuestionManager.setShowingQuestion(false);

        setLayout(R.layout.answer);
        setHeaderQuestions(getString(R.string.questions_recommendations));

        ListView list = (ListView) getView().findViewById(R.id.answers_list);


        AnswerAdapter adapter = new AnswerAdapter(getActivity());
        adapter.set(question.getContent());
        // The adapter is given the current question number alongside the content list for that
        // question.
        adapter.setQuestionNumber(mQuestionManager.getCurrentNumber());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View header = inflater.inflate(R.layout.answer_header, null);
        View footer = inflater.inflate(R.layout.answer_footer, null);

        // Header and footer are added before setAdapter because older ListView versions reject
        // addHeaderView and addFooterView once an adapter is set.
        list.addHeaderView(header);
        list.addFooterView(footer);
        list.setAdapter(adapter);

        TextView tv = (TextView) header.findViewById(R.id.text);
        tv.setText(question.getAnswer());

        View buttonNext = footer.findViewById(R.id.button_next);

        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Advancing from the recommendations is the only way forward after a yes answer.
                setQuestion(mQuestionManager.getNextQuestion());
            }
        });

    }

    /**
     * Header for the enter screen: the left action opens the information fragment and clears the
     * "TabInfo_5" preference, and the right action opens the news fragment.
     */
    private void setHeaderQuestionStart(String title) {
        Util.setHeader(getActivity(),
                getView(),
                title,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity) getActivity()).addFragment(new InformationFragment());
                        // Clearing this flag together with cancelQuestionAnim records that the
                        // information entry was opened.
                        new Prefs(getActivity()).putBoolean("TabInfo_5", false);
                        ((MainActivity) getActivity()).cancelQuestionAnim();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Fragment fragment = new NewsFragment();
                        ((MainActivity) getActivity()).addFragment(fragment);
                    }
                },
                true, true, "", 5);
    }

    // every question and answer has a header
    private void setHeaderQuestions(String title) {
        // The info action shows the assess dialog and clears the "TabInfo_1" preference; the other
        // action opens the news fragment.
        Util.setHeader(getActivity(),
                getView(),
                title,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Util.createInfoDialog(getActivity(),
                                getString(R.string.dialoginfo_assess)).show();
                        new Prefs(getActivity()).putBoolean("TabInfo_1", false);
                        ((MainActivity) getActivity()).cancelQuestionAnim();

                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Fragment fragment = new NewsFragment();
                        ((MainActivity) getActivity()).addFragment(fragment);
                    }
                },
                true, true, "", 1);

    }

    /**
     * End header has no left action and a Done label on its button.
     */
    private void setHeaderEnd() {
        Util.setHeader(getActivity(),
                getView(),
                getString(R.string.questions_title_end),
                null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Done returns to the enter screen and marks the position as the start,
                        // which hides Continue.
                        mQuestionManager.saveLast(getActivity(), QuestionManager.START_QUESTION);
                        mQuestionManager.setCurrentQuestion(QuestionManager.START_QUESTION);
                        setQuestionEnter();
                    }
                },
                null,
                false,
                getString(R.string.header_button_done),
                -1);
    }

    private void setLayout(int layout) {
        // Inflated without a parent, so the new child is created first and only then replaces the
        // previous screen.
        View child = getActivity().getLayoutInflater().inflate(layout, null);

        if (content.getChildCount() > 0) {
            content.removeAllViews();
        }

        content.addView(child);
    }

    private void setQuestionEnter() {

        setLayout(R.layout.question_enter);
        // Both header setters run on the enter screen, so the enter-screen header from
        // setHeaderQuestionStart is applied last.
        setHeaderQuestions(getString(R.string.questions_title_enter));
        setHeaderQuestionStart(getString(R.string.questions_title_enter));


        TextView mainText = (TextView) getView().findViewById(R.id.text);
        ImageView mainImage = (ImageView) getView().findViewById(R.id.image);
        // The image's width plus 10 gives the indent for text beside it, e.g. an 80 px wide image
        // gives a 90 px margin.
        int leftMargin = mainImage.getDrawable().getIntrinsicWidth() + 10;
        // Number of text lines the image covers, rounded up: a 120 px tall image with 50 px lines
        // gives ceil(2.4) = 3 lines to indent.
        int lineNum = (int) Math.ceil((float) mainImage.getDrawable().getIntrinsicHeight() / mainText.getLineHeight());
        // The layout's text is reformatted with Html and wrapped in one span over its whole length
        // so the first lineNum lines are indented past the image.
        SpannableString ss = new SpannableString(new Html().format(mainText.getText().toString()));
        ss.setSpan(new ImageTextSpan(lineNum, leftMargin), 0, ss.length(), 0);
        mainText.setText(ss);



        // sex
        boolean useSex = mPreferences.getUserSex();
        // age
        int userAge = mPreferences.getUserAge();

        // sex radio

        RadioGroup sex = (RadioGroup) getView().findViewById(R.id.radio_group);

        // The stored boolean is true for male and false for female; the radio is set from it
        // before the listener is attached, so this initial check writes nothing back.
        if (useSex) {
            sex.check(R.id.radio_male);
        } else {
            sex.check(R.id.radio_female);
        }
        sex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radio_male: // male
                        mPreferences.setSex(true);
                        break;
                    case R.id.radio_female:// female
                        mPreferences.setSex(false);
                        break;
                }

            }
        });

        // age spinner
        Spinner ageSpinner = (Spinner) getView()
                .findViewById(R.id.age_spinner);
        // Offers ages 18 to 99, 82 entries, with index 0 mapping to 18.
        ArrayList<Integer> ages = new ArrayList<>();
        for (int i = MINIMUM_AGE; i < 100; i++) {
            ages.add(i);
        }
        final ArrayAdapter<Integer> adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item,
                android.R.id.text1, ages);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ageSpinner.setAdapter(adapter);
        // A stored age below 18 selects index 9, which is age 27; otherwise the index is age minus
        // 18, e.g. 30 selects index 12.
        ageSpinner.setSelection(userAge - MINIMUM_AGE < 0 ? 9 : userAge - MINIMUM_AGE);
        ageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Writes the chosen age on every selection, including the initial one made by
                // setSelection.
                mPreferences.setAge(adapter.getItem(pos));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        View enterButton = getView().findViewById(R.id.button_submit);

        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loader may not have delivered yet, so a manager is built synchronously here
                // if needed.
                if (mQuestionManager == null) {
                    mQuestionManager = new QuestionManager(getActivity());
                }

                // Submit always begins from the manager's next question, as on a fresh start.
                setQuestion(mQuestionManager.getNextQuestion());
            }
        });

        View continueButton = getView().findViewById(R.id.button_continue);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mQuestionManager == null) {
                    mQuestionManager = new QuestionManager(getActivity());
                }

                // Resumes from the persisted position rather than from the manager's in-memory
                // position.
                int saveed = QuestionManager.getSavedQuestion(getActivity());
                // A saved start (the enter screen) starts from question 0; any other value resumes
                // at that number.
                if (saveed == QuestionManager.START_QUESTION) {
                    mQuestionManager.setCurrentQuestion(0);
                } else {
                    mQuestionManager.setCurrentQuestion(QuestionManager.getSavedQuestion(getActivity()));
                }
                setQuestion(mQuestionManager.getCurrentQuestion());
            }
        });

        int saveed = QuestionManager.getSavedQuestion(getActivity());
        // Continue is shown only when the persisted position is 0 or above; any saved value of -1
        // or below hides it.
        if (saveed <= -1) {
            continueButton.setVisibility(View.GONE);
        } else {
            continueButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The end screen offers the conclusion audio and sets the Done header.
     */
    private void setQuestionEnd() {

        setLayout(R.layout.question_end);

        TypeButton btnPlayConclusion = (TypeButton) content.findViewById(R.id.button_play_conclusion);
        btnPlayConclusion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent audio = new Intent(getActivity(), AudioActivity.class);
                // The audio activity receives the file name and display title as intent extras.
                audio.putExtra("audioFileName", "conclusion.mp3");
                audio.putExtra("audioFileTitle", "Conclusion");
                getActivity().startActivity(audio);
            }
        });
        setHeaderEnd();
    }

    @Override
    public Loader<QuestionManager> onCreateLoader(int id, Bundle args) {
        // Loader id 0 is the only loader this fragment starts.
        return new QuestionsLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<QuestionManager> loader, QuestionManager questions) {
        // A manager already built on demand is in use and stays.
        if (mQuestionManager == null) {
            mQuestionManager = questions;
        }
    }

    @Override
    public void onLoaderReset(Loader<QuestionManager> loader) {
    }

    /**
     * Static so the loader holds no reference to the fragment; it only needs a Context to build
     * the manager.
     */
    private static class QuestionsLoader extends AsyncTaskLoader<QuestionManager> {
        public QuestionsLoader(Context context) {
            super(context);
        }

        @Override
        public QuestionManager loadInBackground() {
            // Runs on a background thread, so building the question list does not block the UI.
            return new QuestionManager(getContext());
        }
    }
}
