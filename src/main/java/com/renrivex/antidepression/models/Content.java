/*
 * Holds one list item or recommendation as a title, a file and a numeric type, with plain getters
 * and setters. It is Serializable with a fixed serialVersionUID.
 */
package com.renrivex.antidepression.models;

import java.io.Serializable;

/**
 * A resource item. type: 0 audio, 1 workbook chapter, 2 article, 3 a progress-tracker tip. file is
 * the audio file name with its extension, or the HTML page name without ".html".
 */
public class Content implements Serializable {

	private static final long serialVersionUID = 4508214562113402127L;
	private String mTitle;
	private String mFile;
	/**
	 * Stays 0, the audio type, until setType is called.
	 */
	private int mType;

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getFile() {
		return mFile;
	}

	public void setFile(String file) {
		mFile = file;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		mType = type;
	}
}
