/*
 * Holds the database name and version, the table names, and for each table the column names paired
 * with the zero-based positions those columns take in a full-row cursor. The names go into
 * ContentValues, selections and order clauses, while the positions are passed to Cursor getters. A
 * position is right only when the query selects all columns in table order, as the null-column
 * queries in NewsManager and Database do. Database passes the name and version to SQLHelper when
 * it opens the store.
 */
package com.renrivex.antidepression.storage;

public class DBF {
	/***** Database *****/
	public static final String DATABASE_NAME = "com.rosberry.antianxiety.android.db";
	/**
	 * Passed with the name to SQLHelper each time Database opens the store.
	 */
	public static final int DATABASE_VERSION = 3;
	
	/***** Tables *****/
	public static final String TABLE_RECORDS = "records_table";
	public static final String TABLE_RESOURCES_VIDEO = "resources_video_table";
	public static final String TABLE_SYMPTOMS = "symptoms_table";
	public static final String TABLE_UPDATES = "updates_table";
	/**
	 * Read and written by NewsManager through the KEY_ and COLUMN_ constants of the news block
	 * below.
	 */
	public static final String TABLE_NEWS = "news_table";
	
	/***** Tracker *****/
	public static final String KEY_RECORD_ID = "tr_id";
	/**
	 * Record positions run from 0 to 14 with no gaps, one position per key.
	 */
	public static final int COLUMN_RECORD_ID = 0;
	public static final String KEY_RECORD_DEFINER_ID = "tr_account_id";
	public static final int COLUMN_RECORD_DEFINER_ID = 1;
	public static final String KEY_RECORD_SYMPTOM_ID = "tr_symp_id";	
	public static final int COLUMN_RECORD_SYMPTOM_ID = 2;	
	public static final String KEY_RECORD_DATE = "tr_symp_date";
	public static final int COLUMN_RECORD_DATE = 3;
	public static final String KEY_RECORD_PARAMETER1 = "tr_symp_p1";
	public static final int COLUMN_RECORD_PARAMETER1 = 4;
	public static final String KEY_RECORD_PARAMETER2 = "tr_symp_p2";
	public static final int COLUMN_RECORD_PARAMETER2 = 5;
	public static final String KEY_RECORD_PARAMETER3 = "tr_symp_p3";
	public static final int COLUMN_RECORD_PARAMETER3 = 6;
	public static final String KEY_RECORD_PARAMETER4 = "tr_symp_p4";
	public static final int COLUMN_RECORD_PARAMETER4 = 7;
	public static final String KEY_RECORD_PARAMETER5 = "tr_symp_p5";
	public static final int COLUMN_RECORD_PARAMETER5 = 8;
	public static final String KEY_RECORD_NOTES = "tr_notes";
	public static final int COLUMN_RECORD_NOTES = 9;
	public static final String KEY_RECORD_UPDATE_TIME = "tr_modified";
	public static final int COLUMN_RECORD_UPDATE_TIME = 10;
	/**
	 * Upload flag, upload action, in-process flag and revision take the last four record
	 * positions, 11 to 14.
	 */
	public static final String KEY_RECORD_UPLOADED = "tr_record_uploaded";
	public static final int COLUMN_RECORD_UPLOADED = 11;
	public static final String KEY_RECORD_UPLOAD_ACTION = "tr_record_upload_action";
	public static final int COLUMN_RECORD_UPLOAD_ACTION = 12;
	public static final String KEY_RECORD_IS_IN_PROCESS = "tr_record_in_process";
	public static final int COLUMN_RECORD_IS_IN_PROCESS = 13;
	public static final String KEY_RECORD_REVISION = "tr_record_revision";
	public static final int COLUMN_RECORD_REVISION = 14;
	
	/***** Symptom *****/
	public static final int COLUMN_SYMP_ID = 0;
	public static final String KEY_SYMP_ID = "symp_id";
	public static final int COLUMN_SYMP_NAME = 1;
	public static final String KEY_SYMP_NAME = "symp_name";
	public static final int COLUMN_SYMP_IS_ACTIVITY = 2;
	public static final String KEY_SYMP_IS_ACTIVITY = "symp_activity";
	public static final int COLUMN_SYMP_DESCRIPTION = 3;
	public static final String KEY_SYMP_DESCRIPTION = "symp_description";
	public static final int COLUMN_SYMP_DEFINER_ID = 4;
	public static final String KEY_SYMP_DEFINER_ID = "symp_definer_id";
	/**
	 * Symptom positions jump from 5 here to 10 for the unit, 15 for the parameter and 20 for the
	 * upload flag; the numbered label, unit and parameter keys have no position constant of their
	 * own.
	 */
	public static final int COLUMN_SYMP_LABEL = 5;
	public static final String KEY_SYMP_LABEL = "symp_label";
	public static final String KEY_SYMP_LABEL0 = "symp_label0";
	public static final String KEY_SYMP_LABEL1 = "symp_label1";
	public static final String KEY_SYMP_LABEL2 = "symp_label2";
	public static final String KEY_SYMP_LABEL3 = "symp_label3";
	public static final String KEY_SYMP_LABEL4 = "symp_label4";
	public static final int COLUMN_SYMP_UNIT = 10;
	public static final String KEY_SYMP_UNIT = "symp_unit";
	public static final String KEY_SYMP_UNIT0 = "symp_unit0";
	public static final String KEY_SYMP_UNIT1 = "symp_unit1";
	public static final String KEY_SYMP_UNIT2 = "symp_unit2";
	public static final String KEY_SYMP_UNIT3 = "symp_unit3";
	public static final String KEY_SYMP_UNIT4 = "symp_unit4";
	public static final String KEY_SYMP_PARAMETER = "symp_parameter";
	public static final String KEY_SYMP_PARAMETER0 = "symp_parameter0";
	public static final String KEY_SYMP_PARAMETER1 = "symp_parameter1";
	public static final String KEY_SYMP_PARAMETER2 = "symp_parameter2";
	public static final String KEY_SYMP_PARAMETER3 = "symp_parameter3";
	public static final String KEY_SYMP_PARAMETER4 = "symp_parameter4";
	public static final int COLUMN_SYMP_PARAMETER = 15;
	/**
	 * From 20 on, the symptom positions are consecutive again, up to 25 for the revision.
	 */
	public static final int COLUMN_SYMP_UPLOADED = 20;
	public static final String KEY_SYMP_UPLOADED = "symp_was_uploaded";
	public static final int COLUMN_SYMP_UPLOAD_ACTION = 21;
	public static final String KEY_SYMP_UPLOAD_ACTION = "symp_upload_action";
	public static final String KEY_SYMP_UPDATE_TIME = "symp_update_time";
	public static final int COLUMN_SYMP_UPDATE_TIME = 22;
	public static final String KEY_SYMP_DATATYPE_ID = "symp_datatype";
	public static final int COLUMN_SYMP_DATATYPE_ID = 23;
	public static final String KEY_SYMP_IS_IN_PROCESS = "symp_in_process";
	public static final int COLUMN_SYMP_IS_IN_PROCESS = 24;
	public static final String KEY_SYMP_REVISION = "symp_revision";
	public static final int COLUMN_SYMP_REVISION = 25;
	
	/***** Video resources *****/
	public static final String KEY_RESOURCE_VIDEO_ID = "resource_id";
	/**
	 * Video positions run from 0 to 6; Database.checkVideo reads id, path, status and thumbnail by
	 * these positions after a full-row query.
	 */
	public static final int COLUMN_RESOURCE_VIDEO_ID = 0;
	public static final String KEY_RESOURCE_VIDEO_TITLE = "resource_video_title";
	public static final int COLUMN_RESOURCE_VIDEO_TITLE = 1;
	/**
	 * Database.insertVideo stores the high-quality URL under link1 and the low one under link2,
	 * and checkVideo looks videos up by link2.
	 */
	public static final String KEY_RESOURCE_VIDEO_LINK1 = "resource_video_link1";
	public static final int COLUMN_RESOURCE_VIDEO_LINK1 = 2;
	public static final String KEY_RESOURCE_VIDEO_LINK2 = "resource_video_link2";
	public static final int COLUMN_RESOURCE_VIDEO_LINK2 = 3;
	public static final String KEY_RESOURCE_VIDEO_STATUS = "resource_video_status";
	public static final int COLUMN_RESOURCE_VIDEO_STATUS = 4;
	public static final String KEY_RESOURCE_VIDEO_PATH = "resource_video_path";
	public static final int COLUMN_RESOURCE_VIDEO_PATH = 5;
	public static final String KEY_RESOURCE_VIDEO_THUMB = "resource_video_thumb";
	public static final int COLUMN_RESOURCE_VIDEO_THUMB = 6;
	
	/***** Updates *****/
	public static final String KEY_UPDATE_ID = "update_id";
	/**
	 * Update positions run from 0 to 6 in key order.
	 */
	public static final int COLUMN_UPDATE_ID = 0;
	public static final String KEY_UPDATE_TYPE = "update_type";
	public static final int COLUMN_UPDATE_TYPE = 1;
	public static final String KEY_UPDATE_SKU = "update_sku";
	public static final int COLUMN_UPDATE_SKU = 2;
	public static final String KEY_UPDATE_TIMESTAMP = "update_timestamp";
	public static final int COLUMN_UPDATE_TIMESTAMP = 3;
	public static final String KEY_UPDATE_LOADED = "update_loaded";
	public static final int COLUMN_UPDATE_LOADED = 4;
	public static final String KEY_UPDATE_TITLE = "update_title";
	public static final int COLUMN_UPDATE_TITLE = 5;
	public static final String KEY_UPDATE_DESCRIPTION = "update_description";
	public static final int COLUMN_UPDATE_DESCRIPTION = 6;
	
	/***** News *****/
	public static final String KEY_ARTICLE_ID = "news_article_id";
	/**
	 * NewsManager.getFromDb reads these four positions from a query with null columns, and
	 * insertToDb writes the four matching keys.
	 */
	public static final int COLUMN_ARTICLE_ID = 0;
	/**
	 * Holds the article date as a long and is also the column getFromDb orders by.
	 */
	public static final String KEY_TIME_INT = "news_time_int";
	public static final int COLUMN_TIME_INT = 1;
	public static final String KEY_TITLE = "news_title";
	public static final int COLUMN_TITLE = 2;
	public static final String KEY_PREVIEW = "news_preview";
	public static final int COLUMN_PREVIEW = 3;
	
}
