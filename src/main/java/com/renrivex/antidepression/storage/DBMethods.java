/*
 * Queues single-row inserts as two parallel lists, one of table names and one of ContentValues,
 * then writes them all to a Database in the order they were added. The lists always have the same
 * length, because appendInsert adds to both and executeInsertOnDb clears both.
 */
package com.renrivex.antidepression.storage;

import android.content.ContentValues;

import java.util.ArrayList;

/**
 * Collects rows and inserts them in one go. Values pair with columns by index.
 */
public class DBMethods {

    private final ArrayList<String> mTables = new ArrayList<>();
    private final ArrayList<ContentValues> mRows = new ArrayList<>();

    public void appendInsert(String table, Object[] values, String[] columns) {
        ContentValues cv = new ContentValues();
        // Loops over columns, so values must be at least as long: extra values are ignored, and a
        // shorter array throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < columns.length; i++) {
            Object value = values[i];
            if (value instanceof Long) {
                cv.put(columns[i], (Long) value);
            } else if (value instanceof Integer) {
                cv.put(columns[i], (Integer) value);
            } else {
                // Anything other than a Long or an Integer is stored as its text, so a Double 2.5
                // becomes "2.5"; null stays null.
                cv.put(columns[i], value == null ? null : value.toString());
            }
        }
        mTables.add(table);
        mRows.add(cv);
    }

    /**
     * Inserts the collected rows in order and empties the batch.
     */
    public void executeInsertOnDb(Database db) {
        for (int i = 0; i < mRows.size(); i++) {
            db.insert(mTables.get(i), mRows.get(i));
        }
        // Reached only after every insert has returned; if an insert throws, the queued rows are
        // kept.
        mTables.clear();
        mRows.clear();
    }
}
