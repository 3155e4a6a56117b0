/*
 * Content subtype for a video with high and low quality URLs, a local file path, a thumbnail and a
 * download state held as a ProgressStar.State. hasFile is true only when the state is LOADED and
 * the local path is non-empty.
 */
package com.renrivex.antidepression.models;

import com.renrivex.antidepression.ui.ProgressStar;

public class Video extends Content {

	/**
	 * {@link java.io.Serializable}
	 */
	private static final long serialVersionUID = 1116139172048978439L;
	
	/**
	 * Stays -1 until setId is called.
	 */
	private int mId = -1;
	private String mHighVideoUrl;
	private String mLowVideoUrl;
	private String mLocalFilePath;
	private String mVideoThumb;
	private ProgressStar.State mState;

	public void setId(int id){
		this.mId = id;
	}
	
	public int getId() {
		return mId;
	}

	public String getVideoUrlHigh() {
		return mHighVideoUrl;
	}
	
	public String getVideoUrlLow() {
		return mLowVideoUrl;
	}
	
	public void setVideoUrlHigh(String videoUrl) {
		mHighVideoUrl = videoUrl;
	}
	
	public void setVideoUrlLow(String videoUrl) {
		mLowVideoUrl = videoUrl;
	}
	
	public String getVideoUrlLocal() {
		return mLocalFilePath;
	}
	
	public void setVideoUrlLocal(String path) {
		// Null is stored as an empty string, which hasFile treats as no file.
		mLocalFilePath = path == null? "":path;
	}

	public String getVideoThumb() {
		return mVideoThumb;
	}

	public void setVideoThumb(String string) {
		mVideoThumb = string;
	}

	public ProgressStar.State getState(){
		return mState;
	}
	
	/**
	 * Maps a numeric state code (0 not loaded, 1 loading, 2 loaded) to a {@link ProgressStar.State}.
	 */
	public void setState(int state) {
		switch(state){
			case 0:
				mState = ProgressStar.State.NOT_LOADED;
				break;
			case 1:
				mState = ProgressStar.State.LOADING;
				break;
			case 2:
				mState = ProgressStar.State.LOADED;
				break;
			// Any code other than 0, 1 or 2, e.g. 5, also maps to NOT_LOADED.
			default:
				mState = ProgressStar.State.NOT_LOADED;
				break;
		}
	}
	
	public void setState(ProgressStar.State state) {
		mState = state;
	}
	
	public boolean hasFile(){
		// Both conditions are needed: a LOADED state with an empty path still reports no file.
		return (getState() == ProgressStar.State.LOADED && getVideoUrlLocal().length() > 0);
	}
}
