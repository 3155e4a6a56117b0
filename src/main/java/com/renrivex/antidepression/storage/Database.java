/*
 * Wraps a single writable SQLite connection held in static fields and handed out through
 * getInstance, which builds a new wrapper when the connection has been closed. Most methods are
 * synchronized and pass straight through to SQLiteDatabase. checkVideo combines a query, an insert
 * and a second query to attach stored state to a Video, and leftJoin builds a join statement as
 * text and runs it through rawQuery.
 */
package com.renrivex.antidepression.storage;

import static com.renrivex.antidepression.storage.DBF.COLUMN_RESOURCE_VIDEO_ID;
import static com.renrivex.antidepression.storage.DBF.COLUMN_RESOURCE_VIDEO_PATH;
import static com.renrivex.antidepression.storage.DBF.COLUMN_RESOURCE_VIDEO_STATUS;
import static com.renrivex.antidepression.storage.DBF.COLUMN_RESOURCE_VIDEO_THUMB;
import static com.renrivex.antidepression.storage.DBF.DATABASE_NAME;
import static com.renrivex.antidepression.storage.DBF.DATABASE_VERSION;
import static com.renrivex.antidepression.storage.DBF.KEY_ARTICLE_ID;
import static com.renrivex.antidepression.storage.DBF.KEY_RESOURCE_VIDEO_LINK1;
import static com.renrivex.antidepression.storage.DBF.KEY_RESOURCE_VIDEO_LINK2;
import static com.renrivex.antidepression.storage.DBF.KEY_RESOURCE_VIDEO_TITLE;
import static com.renrivex.antidepression.storage.DBF.TABLE_RESOURCES_VIDEO;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renrivex.antidepression.models.Video;

public class Database {
	
    /**
     * The static fields are shared by every instance; each new Database replaces helper and db.
     */
    private static Database database;
	static private SQLiteDatabase db;
	static private SQLHelper helper;

	private Database(Context context) {
		helper = new SQLHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		open();
	}

	public static synchronized Database getInstance(Context context) {
		// The null check comes first, so db is only read once a Database exists and has opened it.
		if (database == null || !db.isOpen()) {
			database = new Database(context);
		}
		return database;
	}

	public synchronized void open() {
		db = helper.getWritableDatabase();
	}

	public synchronized boolean delete(String table, long id) {
		// The id is joined into the where text and always matched against the news article id
		// column, whichever table is passed; the result is true when at least one row was removed.
		return db.delete(table, KEY_ARTICLE_ID + "=" + id, null) > 0;
	}

	public synchronized void insert(String table, ContentValues values) {
		// A null value set is ignored rather than passed to SQLiteDatabase.
		if (values == null) {
			return;
		}
		db.insert(table, null, values);
	}

	// Looks the video up by its low-quality link, inserting it first if it is not stored yet
	public void checkVideo(Video video) {
		// String.valueOf turns a null low URL into the text "null", so the selection argument is
		// never null.
		String[] linkArgs = new String[] { String.valueOf(video.getVideoUrlLow()) };
		Cursor videos = query(TABLE_RESOURCES_VIDEO, KEY_RESOURCE_VIDEO_LINK2 + "=?", linkArgs);
		if (videos == null || !videos.moveToFirst()) {
			if (videos != null) {
				videos.close();
			}
			// After the insert, the same lookup runs again to read back the row with its assigned
			// id.
			insertVideo(video);
			videos = query(TABLE_RESOURCES_VIDEO, KEY_RESOURCE_VIDEO_LINK2 + "=?", linkArgs);
		}
		// If the row still cannot be found, the video is left unchanged.
		if (videos == null || !videos.moveToFirst()) {
			if (videos != null) {
				videos.close();
			}
			return;
		}
		// Reads by fixed positions, which hold because the query selects all columns.
		video.setId(videos.getInt(COLUMN_RESOURCE_VIDEO_ID));
		video.setVideoUrlLocal(videos.getString(COLUMN_RESOURCE_VIDEO_PATH));
		video.setState(videos.getInt(COLUMN_RESOURCE_VIDEO_STATUS));
		video.setVideoThumb(videos.getString(COLUMN_RESOURCE_VIDEO_THUMB));
		videos.close();
	}

	private void insertVideo(Video video) {
		ContentValues values = new ContentValues();
		values.put(KEY_RESOURCE_VIDEO_TITLE, video.getTitle());
		values.put(KEY_RESOURCE_VIDEO_LINK1, video.getVideoUrlHigh());
		values.put(KEY_RESOURCE_VIDEO_LINK2, video.getVideoUrlLow());
		insert(TABLE_RESOURCES_VIDEO, values);
	}

	/**
	 * The selection text is used as is, with no arguments.
	 */
	public synchronized Cursor query(String table, String query) {
		return db.query(table, null, query, null, null, null, null);
	}
	
	public synchronized Cursor query(String table, String query, String[] queryArgs) {
		return db.query(table, null, query, queryArgs, null, null, null);
	}

	public synchronized Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having, String orderBy) {
		return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	public synchronized int update(String table, String where, ContentValues values) {
		return db.update(table, values, where, null);
	}

	public synchronized int update(String table, String where, String[] queryArgs, ContentValues values) {
		return db.update(table, values, where, queryArgs);
	}

	public synchronized int delete(String table, String where) {
		return db.delete(table, where, null);
	}

	public synchronized int delete(String table, String where, String[] whereArgs) {
		return db.delete(table, where, whereArgs);
	}

	public Cursor leftJoin(String table1, String table2, String joinColumn1, String joinColumn2, String[] where1, String[] where2, String[] orderBy) {
		StringBuilder sb = new StringBuilder();
		// With tables t1 and t2, join columns c1 and c2, where1 {"x=1"}, where2 {"y=2"} and
		// orderBy {"t"}, the text becomes "SELECT * FROM t1 a INNER JOIN t2 b ON a.c1=b.c2 WHERE
		// a.x=1 AND  b.y=2 ORDER BY t".
		sb.append("SELECT * FROM ").append(table1).append(" a").append(" INNER JOIN ").
		append(table2).append(" b ON a.").append(joinColumn1).append("=b.").append(joinColumn2);
		if(where1 != null){
			sb.append(" WHERE ");
			for(int i = 0; i < where1.length; i++){
				if(i != 0){
					sb.append(" AND ");
				}
				// Each first-table condition gets the alias a, and the conditions are joined by
				// AND.
				sb.append(" a.").append(where1[i]);
			}
		}
		if(where2 != null){
			if(where1 == null){
				sb.append(" WHERE ");
			}
			for(int i = 0; i < where2.length; i++){
				// A where2 entry gets AND in front when it is not the first or when where1 already
				// opened the WHERE clause.
				if(i != 0 || where1 != null){
					sb.append(" AND ");
				}
				sb.append(" b.").append(where2[i]);
			}
		}
		if(orderBy != null){
			sb.append(" ORDER BY ");
			for(int i = 0; i < orderBy.length; i++){
				if(i != 0){
					sb.append(", ");
				}
				// Order terms get no alias prefix.
				sb.append(orderBy[i]);
			}
		}
		return rawQuery(sb.toString());
	}
	
	public synchronized Cursor rawQuery(String query) {
		return db.rawQuery(query, null);
	}
	
	/**
	 * Runs a statement that returns no rows.
	 */
	public synchronized void executeOnDb(String method) {
		db.execSQL(method);
	}

}
