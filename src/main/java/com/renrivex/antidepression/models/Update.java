package com.renrivex.antidepression.models;

import android.database.Cursor;

import java.io.Serializable;

/**
 * One update entry from the local table. Title and description read as "" when null.
 */
public class Update implements Serializable{
	/**
	 * {@link java.io.Serializable}
	 */
	private static final long serialVersionUID = 1L;

	private long mId;
	private int mType;
	private String mSku;
	private long mTimestamp;
	private int mIsLoaded;
	private String mTitle;
	private String mDescription;
	
	public long getId() {
		return mId;
	}

	public void setId(long id) {
		this.mId = id;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		this.mType = type;
	}

	public String getSku() {
		return mSku;
	}

	public void setSku(String sku) {
		this.mSku = sku;
	}

	public long getTimestamp() {
		return mTimestamp;
	}

	public void setTimestamp(long timestamp) {
		this.mTimestamp = timestamp;
	}

	public int getIsLoaded() {
		return mIsLoaded;
	}

	public void setIsLoaded(int isLoaded) {
		this.mIsLoaded = isLoaded;
	}

	public String getTitle() {
		return mTitle == null? "" : mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getDescription() {
		return mDescription == null? "" : mDescription;
	}

	public void setDescription(String description) {
		this.mDescription = description;
	}

	/**
	 * The cursor must already be on a row. Returns null when column 2 (sku) is null; otherwise
	 * reads 0 id, 1 type, 2 sku, 3 timestamp, 4 loaded flag, 5 title, 6 description.
	 */
	public static Update getFromCursor(Cursor cur){
		Update update = new Update();
		if(cur.isNull(2))
			update = null;
		else{
			update.setId(cur.getLong(0));
			update.setIsLoaded(cur.getInt(4));
			update.setSku(cur.getString(2));
			update.setTimestamp(cur.getLong(3));
			update.setType(cur.getInt(1));
			update.setTitle(cur.getString(5));
			update.setDescription(cur.getString(6));
		}
		return update;
	}
}
