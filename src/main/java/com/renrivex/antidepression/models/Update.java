/*
 * Describes one update entry from the local database: id, type, sku, timestamp, loaded flag, title
 * and description. getFromCursor builds one from a cursor row by DBF column indexes and returns
 * null when the sku column is null, so callers must check for null. The title and description
 * getters never return null.
 */
package com.renrivex.antidepression.models;

import static com.renrivex.antidepression.storage.DBF.COLUMN_UPDATE_DESCRIPTION;
import static com.renrivex.antidepression.storage.DBF.COLUMN_UPDATE_ID;
import static com.renrivex.antidepression.storage.DBF.COLUMN_UPDATE_LOADED;
import static com.renrivex.antidepression.storage.DBF.COLUMN_UPDATE_SKU;
import static com.renrivex.antidepression.storage.DBF.COLUMN_UPDATE_TIMESTAMP;
import static com.renrivex.antidepression.storage.DBF.COLUMN_UPDATE_TITLE;
import static com.renrivex.antidepression.storage.DBF.COLUMN_UPDATE_TYPE;

import android.database.Cursor;

import java.io.Serializable;

public class Update implements Serializable{
	/**
	 * {@link java.io.Serializable}
	 */
	private static final long serialVersionUID = 1L;

	private long mId;
	private int mType;
	private String mSku;
	private long mTimestamp;
	/**
	 * Copied as an int from the loaded column; this class gives its values no meaning.
	 */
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
		// A missing title reads as an empty string.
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

	public static Update getFromCursor(Cursor cur){
		Update update = new Update();
		// A null sku makes the row yield null, and no other column is read then.
		if(cur.isNull(COLUMN_UPDATE_SKU))
			update = null;
		else{
			// Reads by fixed DBF indexes, so the cursor's column order must match those constants.
			update.setId(cur.getLong(COLUMN_UPDATE_ID));
			update.setIsLoaded(cur.getInt(COLUMN_UPDATE_LOADED));
			update.setSku(cur.getString(COLUMN_UPDATE_SKU));
			update.setTimestamp(cur.getLong(COLUMN_UPDATE_TIMESTAMP));
			update.setType(cur.getInt(COLUMN_UPDATE_TYPE));
			update.setTitle(cur.getString(COLUMN_UPDATE_TITLE));
			update.setDescription(cur.getString(COLUMN_UPDATE_DESCRIPTION));
		}
		return update;
	}
}
