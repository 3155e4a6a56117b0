/*
 * Groups a question's title, its text, an answer text and its Content recommendations.
 * QuestionXMLParser fills it and adds recommendations straight into the list that getContent
 * returns.
 */
package com.renrivex.antidepression.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One question of the self-assessment with the recommendations shown after a Yes.
 */
public class Question implements Serializable {

	private static final long serialVersionUID = -2318722617462052781L;
	private String mTitle;
	private String mQuestion;
	private String mAnswer;
	/**
	 * Created empty with the object and never replaced, since there is no setter; getContent
	 * returns this same list, so callers change it directly.
	 */
	private ArrayList<Content> mContent = new ArrayList<Content>();

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getQuestion() {
		return mQuestion;
	}

	public void setQuestion(String question) {
		mQuestion = question;
	}

	public String getAnswer() {
		return mAnswer;
	}

	public void setAnswer(String answer) {
		mAnswer = answer;
	}

	public ArrayList<Content> getContent() {
		return mContent;
	}
}
