/*
 * Creates and migrates the app's SQLite schema of five tables: news, video resources, updates,
 * symptoms and records. onCreate and onUpgrade both go through createDb, which pairs each table's
 * column-name array with a type array of the same order and passes them to createTable to build
 * one CREATE TABLE statement per table. onUpgrade walks old versions one at a time. From version 1
 * it drops every table and rebuilds, losing stored rows. From version 2 it adds the two revision
 * columns in place.
 */
package com.renrivex.antidepression.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLHelper extends SQLiteOpenHelper {

    /**
     * The version passed here is what SQLiteOpenHelper compares with the stored one to choose
     * between onCreate and onUpgrade when the database is first opened.
     */
    public SQLHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this only when the database file has no schema yet, so createDb
        // can assume none of its tables exist.
        createDb(db);
    }

    /**
     * Uses plain CREATE TABLE without IF NOT EXISTS, so running it while any of these tables still
     * exists fails; the version 1 upgrade path drops them first for that reason.
     */
    private void createDb(SQLiteDatabase db) {
        //NEWS
        String[] events = new String[]{"news_article_id", "news_time_int", "news_title", "news_preview"};
        // Types line up with the column names by index, so both arrays must have the same length;
        // createTable indexes typesCol with the column index and throws on a shorter types array.
        String[] types = new String[]{"integer", "integer", "text", "text"};
        db.execSQL(createTable("news_table", events, types));

        //VIDEO
        String[] resource = new String[]{"resource_id", "resource_video_title",
                "resource_video_link1", "resource_video_link2",
                "resource_video_status", "resource_video_path",
                "resource_video_thumb"};
        // resource_id is the only auto-numbered key here, and resource_video_status starts at 0
        // when an insert leaves it out.
        String[] resourceTypes = new String[]{"INTEGER PRIMARY KEY AUTOINCREMENT",
                "text", "text", "text", "INTEGER NOT NULL DEFAULT 0", "text", "text"};
        db.execSQL(createTable("resources_video_table", resource, resourceTypes));

        //UPDATES
        String[] update = new String[]{"update_id", "update_type", "update_sku", "update_timestamp", "update_loaded", "update_title","update_description"};
        String[] updateTypes = new String[]{"integer primary key autoincrement", "integer", "text", "integer", "integer", "text","text"};
        db.execSQL(createTable("updates_table", update, updateTypes));


        //SYMPTOMS
        String[] symp = new String[]{"symp_id",
                "symp_name",
                "symp_activity",
                "symp_description",
                "symp_definer_id",
                "symp_label0",
                "symp_label1",
                "symp_label2",
                "symp_label3",
                "symp_label4",
                "symp_unit0",
                "symp_unit1",
                "symp_unit2",
                "symp_unit3",
                "symp_unit4",
                "symp_parameter0",
                "symp_parameter1",
                "symp_parameter2",
                "symp_parameter3",
                "symp_parameter4",
                "symp_was_uploaded",
                "symp_upload_action",
                "symp_update_time",
                "symp_datatype",
                "symp_in_process",
                "symp_revision"
                };
        // Holds 26 entries to match the 26 symptom columns: five leading integer or text columns,
        // fifteen text columns for labels, units and parameters, then six integer flags or
        // counters that default to 0.
        String[] sympTypes = new String[]{"integer",
                "text",
                "integer",
                "text",
                "integer",
                "text" ,
                "text",
                "text",
                "text",
                "text",
                "text",
                "text",
                "text",
                "text",
                "text",
                "text",
                "text",
                "text",
                "text",
                "text",
                "integer not null default 0",
                "integer not null default 0",
                "integer not null default 0",
                "integer not null default 0",
                "integer not null default 0",
                "integer not null default 0"
                };
        db.execSQL(createTable("symptoms_table", symp, sympTypes));

        //records
        String[] records = new String[]{    "tr_id",
                "tr_account_id",
                "tr_symp_id",
                "tr_symp_date",
                "tr_symp_p1",
                "tr_symp_p2",
                "tr_symp_p3",
                "tr_symp_p4",
                "tr_symp_p5",
                "tr_notes",
                "tr_modified",
                "tr_record_uploaded",
                "tr_record_upload_action",
                "tr_record_in_process",
                "tr_record_revision"
        };
        // Holds 15 entries to match the 15 record columns; the five tr_symp_p values and the notes
        // are stored as text, and the last five columns default to 0.
        String[] recordsTypes = new String[]{   "integer",
                "integer",
                "integer",
                "integer",
                "text",
                "text",
                "text",
                "text",
                "text",
                "text",
                "integer not null default 0",
                "integer not null default 0",
                "integer not null default 0",
                "integer not null default 0",
                "integer not null default 0"
        };
        db.execSQL(createTable("records_table", records, recordsTypes));
    }

    /**
     * IF EXISTS lets this run against a database that has any subset of the tables; all stored
     * rows are lost.
     */
    private void dropAll(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS news_table");
        db.execSQL("DROP TABLE IF EXISTS records_table");
        db.execSQL("DROP TABLE IF EXISTS resources_video_table");
        db.execSQL("DROP TABLE IF EXISTS symptoms_table");
        db.execSQL("DROP TABLE IF EXISTS updates_table");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each pass upgrades the schema from version to version + 1. The case 1 step builds the
        // newest schema, so upgrading from 1 to 3 ends there.
        for (int version = oldVersion; version < newVersion; version++) {
            // Only versions 1 and 2 have steps; any other version in the range is passed over
            // without changes.
            switch (version) {
                case 1:
                    dropAll(db);
                    createDb(db);
                    // The rebuilt schema already has the revision columns, so leaving here stops
                    // case 2 from adding them a second time, which SQLite would reject as
                    // duplicate columns. Trace, old 1 and new 3: version 1 rebuilds and returns.
                    // Old 2 and new 3: version 2 runs the two ALTER TABLE statements.
                    return;
                case 2:
                    // NOT NULL needs the DEFAULT so existing rows can take the new column; both
                    // definitions match what createDb declares for fresh installs.
                    db.execSQL("ALTER TABLE symptoms_table ADD symp_revision INTEGER NOT NULL DEFAULT 0");
                    db.execSQL("ALTER TABLE records_table ADD tr_record_revision INTEGER NOT NULL DEFAULT 0");
                    break;
            }
        }
    }


    /**
     * Joins the names and types into one statement, e.g. news gives "CREATE TABLE news_table
     * (news_article_id integer,news_time_int integer,news_title text,news_preview text);". Names
     * and types are inserted unquoted.
     */
    private String createTable(String tableName, String cols[], String typesCol[]) {

        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ").append(tableName).append(" (");
        for (int i = 0; i < cols.length; ++i) {
            // The comma goes before every column except the first, so the list has no trailing
            // comma.
            if (i != 0) {
                sb.append(",");
            }
            sb.append(cols[i] + " " + typesCol[i]);
        }
        sb.append(");");
        return sb.toString();
    }
}
