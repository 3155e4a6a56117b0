/*
 * Walks through a list of questions parsed from an XML resource with a single cursor index, where
 * -1 means before the first question and -2 means past the last. getNextQuestion and
 * getLastQuestion move the cursor, and getCurrentQuestion turns it into a question or null,
 * folding any index at or past the count into the end marker. The last reached index and yes/no
 * answers are written to Prefs so a later session can resume.
 */
package com.renrivex.antidepression.models.managers;

import android.content.Context;
import android.util.Log;

import com.renrivex.antidepression.models.Question;
import com.renrivex.antidepression.storage.Prefs;
import com.renrivex.antidepression.util.QuestionXMLParser;
import com.renrivex.antidepression.util.ResourcesUtil;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class QuestionManager implements Serializable  {

	private static final long serialVersionUID = 1L;
	public static final String SAVED_QUESTION = "last_question";
    

    private Question mCurrent;
    /**
     * Read from Prefs once, in the constructor; saveLast does not update it, so hasSavedQuestion
     * reflects the value at construction.
     */
    private int mSavedQuestion;
    private int mCurrentQuestion;
    private int mQuestionsNumber;

    private ArrayList<Question> mQuestions;
	private boolean isShowingQuestion = true;
    

    public static final int START_QUESTION = -1;
    public static final int END_QUESTION = -2;
	
    public QuestionManager(Context c){
    	mQuestionsNumber = 0;
    	mCurrent = null;
    	mQuestions = new ArrayList<Question>();
    	mSavedQuestion  = getSavedQuestion(c);
    	mCurrentQuestion  = START_QUESTION;

    	// Replaces the empty list created above; it is null if parsing fails, and the count is
    	// then 0.
    	mQuestions = loadQuestions(c);
    }

    public ArrayList<Question> loadQuestions(Context context) {
       QuestionXMLParser parser = new QuestionXMLParser();
       
       ArrayList<Question> questions = null;
       try {
           ResourcesUtil res = new ResourcesUtil(context);
    	   InputStream xmlstream = res.getQuestionsFile();
    	   questions = parser.parse(xmlstream);
           mQuestionsNumber = questions.size();
       } catch (Exception e) {
           Log.e(QuestionManager.class.getSimpleName(), e.toString());
           mQuestionsNumber = 0;
           // With the count at 0, getCurrentQuestion maps every index of 0 or more to the end
           // marker, so the null list is never indexed.
           questions = null;
       }
       return questions;
    }
    
    /**
     * Accepts -1, -2 or any index of 0 or more; other negative values reach mQuestions.get and
     * throw.
     */
    public void setCurrentQuestion(int questionNumber){
    	mCurrentQuestion = questionNumber;
    }
    
    public boolean hasSavedQuestion(){
    	return mSavedQuestion != START_QUESTION;
    }
    
    public Question getSavedQuestion(){
    	// An index at or past the count comes back as the end marker with a null question.
    	mCurrentQuestion = mSavedQuestion;
    	return getCurrentQuestion();
    }
    
    public Question getNextQuestion(){
    	// From the end marker, -2 becomes -1, so the next call after the end lands on the start,
    	// not on the first question.
    	mCurrentQuestion++;
    	return getCurrentQuestion();
    }

    public Question getLastQuestion(){
    	// Back from the end screen goes to the last question.
    	if(mCurrentQuestion == END_QUESTION){
    		mCurrentQuestion = mQuestionsNumber;
    	}
    	// From the start, -1 becomes -2, which equals END_QUESTION, so going back from the start
    	// reports the end; from index 0 it becomes -1, the start.
    	mCurrentQuestion--;
    	return getCurrentQuestion();
    }
    
    public int getCurrentNumber(){
    	return mCurrentQuestion;
    }
    
    public Question getCurrentQuestion(){
    	// With 10 questions, index 10 turns into -2 and stays there until the cursor is moved.
    	if(mCurrentQuestion >= mQuestionsNumber){
    		mCurrentQuestion = END_QUESTION;
    		mCurrent = null;
    	}else if(mCurrentQuestion == START_QUESTION){
    		mCurrent = null;
    	}else if(mCurrentQuestion == END_QUESTION){
    		mCurrent = null;
    	}else {
    		mCurrent = mQuestions.get(mCurrentQuestion);
    	}
    	return mCurrent;
    }
    
    public boolean isStart(){
    	return mCurrentQuestion == START_QUESTION;
    }

    public boolean isEnd(){
    	return mCurrentQuestion == END_QUESTION;
    }
    
	public boolean isShowingQuestion() {
		return isShowingQuestion;
	}
	
	public void setShowingQuestion(boolean isShowingQuestion) {
		this.isShowingQuestion = isShowingQuestion;
	}

	public void saveAnswer(Context context, boolean ans){
    	Prefs pref = new Prefs(context);
    	// Going through getCurrentQuestion may also move an out-of-range cursor to the end marker;
    	// nothing is saved at the start or end.
    	Question current = getCurrentQuestion();
    	if(current != null){
    		// Spaces are removed from the title, so "Do you sleep" gives the key
    		// "Answer_Doyousleep"; titles that differ only in spaces share one key.
    		String key = "Answer_" + current.getTitle().replaceAll(" ", "");
    		pref.putBoolean(key, ans);
    	}

    }
    
    public void saveLast(Context c, int question){
    	Prefs pref = new Prefs(c);
    	pref.putInt(SAVED_QUESTION, question);    	
    }

    public static int getSavedQuestion(Context c){
    	Prefs pref = new Prefs(c);
    	// Defaults to START_QUESTION when nothing has been saved, which hasSavedQuestion reads as
    	// no saved question.
    	int saved = pref.getInt(QuestionManager.SAVED_QUESTION, QuestionManager.START_QUESTION);
    	return saved;
    }

}
