/*
 * Serializable holder for one news item: title, intro and full text, preview, reference, date, id
 * and a new flag. Each is set and read through plain accessors with no validation.
 */
package com.renrivex.antidepression.models;

import java.io.Serializable;

public class News implements Serializable{
	/**
	 * {@link java.io.Serializable}
	 */
	private static final long serialVersionUID = 1L;

	private String mReference;
	private String mIntroText;
	private String mFullText;
	private String mPreview;
	private String mTitle;
	
	/**
	 * Read back through isNew and written through setIsNew; no getIsNew accessor exists.
	 */
	private boolean mIsNew;

	/**
	 * Kept as a long; this class defines no unit or format for it.
	 */
	private long mDate;
	private long mId;
	
	public String getReference() {
		return mReference;
	}
	public void setReference(String reference) {
		this.mReference = reference;
	}
	public String getIntroText() {
		return mIntroText;
	}
	public void setIntroText(String introText) {
		this.mIntroText = introText;
	}
	public String getFullText() {
		return mFullText;
	}
	public void setFullText(String fullText) {
		this.mFullText = fullText;
	}
	public String getPreview() {
		return mPreview;
	}
	public void setPreview(String preview) {
		this.mPreview = preview;
	}
	public long getDate() {
		return mDate;
	}
	public void setDate(long date) {
		this.mDate = date;
	}
	public String getTitle() {
		return mTitle;
	}
	public void setTitle(String title) {
		this.mTitle = title;
	}
	public long getId() {
		return mId;
	}
	public void setId(long id) {
		this.mId = id;
	}

	public void setIsNew(boolean isNew) {
		this.mIsNew  = isNew;
	}

	public boolean isNew() {
		return mIsNew;
	}

}
