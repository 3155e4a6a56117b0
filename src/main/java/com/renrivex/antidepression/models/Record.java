/*
 * Holds one symptom record as stored locally: ids, symptom id and name, a date, five parameter
 * strings, a note, update time, revision, upload action and uploaded flag. getRecordCV turns a
 * record into ContentValues keyed by literal tr_* column names, and getFromCursor rebuilds one
 * from a cursor using DBF column indexes. The two are not mirror images: getFromCursor reads
 * neither the account id nor the symptom name, which stay at their defaults, while getRecordCV
 * writes the account id. setDate(String, String) parses a server date and time pair, and
 * getServerDate formats the stored date with a pattern the caller gives.
 */
package com.renrivex.antidepression.models;

import static com.renrivex.antidepression.storage.DBF.COLUMN_RECORD_DATE;
import static com.renrivex.antidepression.storage.DBF.COLUMN_RECORD_ID;
import static com.renrivex.antidepression.storage.DBF.COLUMN_RECORD_NOTES;
import static com.renrivex.antidepression.storage.DBF.COLUMN_RECORD_PARAMETER1;
import static com.renrivex.antidepression.storage.DBF.COLUMN_RECORD_PARAMETER2;
import static com.renrivex.antidepression.storage.DBF.COLUMN_RECORD_PARAMETER3;
import static com.renrivex.antidepression.storage.DBF.COLUMN_RECORD_PARAMETER4;
import static com.renrivex.antidepression.storage.DBF.COLUMN_RECORD_PARAMETER5;
import static com.renrivex.antidepression.storage.DBF.COLUMN_RECORD_REVISION;
import static com.renrivex.antidepression.storage.DBF.COLUMN_RECORD_SYMPTOM_ID;
import static com.renrivex.antidepression.storage.DBF.COLUMN_RECORD_UPDATE_TIME;
import static com.renrivex.antidepression.storage.DBF.COLUMN_RECORD_UPLOADED;
import static com.renrivex.antidepression.storage.DBF.COLUMN_RECORD_UPLOAD_ACTION;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Record implements Serializable {

	/**
	 * {@link java.io.Serializable}
	 */
	private static final long serialVersionUID = 1L;
	private long mId;
	private long mDefinerId;
	private long mSympId;
	private String mSympName;
	/**
	 * Milliseconds since the epoch, as produced by Date.getTime in setDate(String, String) and
	 * turned back into a Date in getServerDate.
	 */
	private long mDate = 0;
	/**
	 * getRecordCV needs at least five entries (indexes 0 to 4), and getFromCursor always stores
	 * exactly five.
	 */
	private String[] mParameters;
	private String mNote;
	private long mUpdateTime;
	private long mRevision;
	/**
	 * Upload action and uploaded flag both start at 0 and go to the tr_record_upload_action and
	 * tr_record_uploaded columns.
	 */
	private int mUpdateAction = 0;
	private int mUploaded = 0;
	
	public long getId() {
		return mId;
	}
	
	public void setId(long id) {
		this.mId = id;
	}

	/**
	 * Account id the record belongs to.
	 * */
	public long getDefinerId() {
		return mDefinerId;
	}
	
	public void setDefinerId(long definerId){
		this.mDefinerId = definerId;
	}

	public long getSympId() {
		return mSympId;
	}
	
	public void setSympId(long sympId) {
		this.mSympId = sympId;
	}

	public void setSympName(String name) {
		this.mSympName = name;
	}

	public String getSympName() {
		// Never returns null: a missing name gives an empty string, and surrounding whitespace is
		// trimmed.
		return mSympName == null? "" : mSympName.trim();
	}

	public long getDate() {
		return mDate;
	}
	
	public void setDate(long date) {
		this.mDate = date;
	}
	
	@SuppressLint("SimpleDateFormat")
	public void setDate(String date, String time) {
		// Falls back to the current time: if parsing fails, the exception is printed and
		// convertedDate keeps this new Date(), so an empty time string stores the present moment.
		Date convertedDate = new Date();
		try {
			// Parses date and time joined by one space, in the pattern yyyy-MM-dd HH:mm:ss and the
			// device's default time zone.
			SimpleDateFormat serverDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			convertedDate = serverDateFormat.parse(date + " " + time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		this.mDate = convertedDate.getTime();
	}
	
	@SuppressLint("SimpleDateFormat")
	public String getServerDate(String format) {
		// Formats mDate with the given SimpleDateFormat pattern in the default time zone; an
		// invalid pattern makes the constructor throw IllegalArgumentException.
		Date convertedDate = new Date(getDate());
		
		SimpleDateFormat serverDateFormat = new SimpleDateFormat(format);
		String date = serverDateFormat.format(convertedDate);
		return date;
	}
	
	public String[] getParameters() {
		return mParameters;
	}
	
	public void setParameters(String[] parameters) {
		this.mParameters = parameters;
	}

	public String getNote() {
		return mNote;
	}

	public void setNote(String note) {
		this.mNote = note;
	}
	
	public long getUpdateTime() {
		return mUpdateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.mUpdateTime = updateTime;
	}

	public long getRevision() {
		return mRevision;
	}

	public void setRevision(long revision) {
		this.mRevision = revision;
	}

	public int getUpdateAction() {
		return mUpdateAction;
	}

	public void setUpdateAction(int updateAction) {
		this.mUpdateAction = updateAction;
	}

	public int getUploaded() {
		return mUploaded;
	}

	public void setUploaded(int uploaded) {
		this.mUploaded = uploaded;
	}

	public ContentValues getRecordCV(){
		// Throws if parameters is null or has fewer than five entries; the keys are literal
		// strings, while getFromCursor reads by DBF index constants, so both must follow the same
		// table layout.
		ContentValues cv = new ContentValues();
		
		cv.put("tr_id", getId());
		cv.put("tr_account_id", getDefinerId());
		cv.put("tr_symp_id", getSympId());
		cv.put("tr_symp_date", getDate());
		cv.put("tr_symp_p1", getParameters()[0]);
		cv.put("tr_symp_p2", getParameters()[1]);
		cv.put("tr_symp_p3", getParameters()[2]);
		cv.put("tr_symp_p4", getParameters()[3]);
		cv.put("tr_symp_p5", getParameters()[4]);
		cv.put("tr_notes", getNote());
		cv.put("tr_record_uploaded", getUploaded());
		cv.put("tr_modified", getUpdateTime());
		cv.put("tr_record_revision", getRevision());
		cv.put("tr_record_upload_action", getUpdateAction());
		
		return cv;
	}
	
	public static Record getFromCursor(Cursor valuesRec) {
		Record record = new Record();
		
		// Reads by fixed DBF column indexes, so the cursor must come from a query whose column
		// order matches those constants.
		record.setId(valuesRec.getLong(COLUMN_RECORD_ID));
		record.setDate(valuesRec.getLong(COLUMN_RECORD_DATE));
		record.setSympId(valuesRec.getLong(COLUMN_RECORD_SYMPTOM_ID));
		String[] parameters = {valuesRec.getString(COLUMN_RECORD_PARAMETER1),
				valuesRec.getString(COLUMN_RECORD_PARAMETER2),
				valuesRec.getString(COLUMN_RECORD_PARAMETER3),
				valuesRec.getString(COLUMN_RECORD_PARAMETER4),
				valuesRec.getString(COLUMN_RECORD_PARAMETER5)};
		record.setParameters(parameters);
		record.setNote(valuesRec.getString(COLUMN_RECORD_NOTES));
		record.setUpdateAction(valuesRec.getInt(COLUMN_RECORD_UPLOAD_ACTION));
		record.setUpdateTime(valuesRec.getLong(COLUMN_RECORD_UPDATE_TIME));
		record.setRevision(valuesRec.getLong(COLUMN_RECORD_REVISION));
		record.setUploaded(valuesRec.getInt(COLUMN_RECORD_UPLOADED));
		
		return record;
	}

}
