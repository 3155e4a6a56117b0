/*
 * Content subtype that adds an audio name and an audio file string, both plain get and set fields
 * with no checks.
 */
package com.renrivex.antidepression.models;

public class Audio extends Content {
	/**
	 * {@link java.io.Serializable}
	 */
	private static final long serialVersionUID = -6349989828823353538L;
	private String mAudioName;
	private String mAudioFile;

	public String getAudioName() {
		return mAudioName;
	}

	public void setAudioName(String audioName) {
		this.mAudioName = audioName;
	}

	public String getAudioFile() {
		return mAudioFile;
	}

	public void setAudioFile(String audioFile) {
		this.mAudioFile = audioFile;
	}

}
