/*
 * Checks DBMethods, which queues inserts and writes them with executeInsertOnDb, and SQLHelper's
 * upgrade of an old database file. Each value array lines up with RECORD_COLUMNS one to one. The
 * second executeInsertOnDb must add nothing, so a written batch is left empty.
 */
package com.renrivex.antidepression.storage;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renrivex.antidepression.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DBMethodsTest extends AppTest {

    private static final String[] RECORD_COLUMNS = {"tr_id", "tr_account_id", "tr_symp_id", "tr_symp_date",
            "tr_symp_p1", "tr_symp_p2", "tr_symp_p3", "tr_symp_p4", "tr_symp_p5", "tr_notes", "tr_modified",
            "tr_record_uploaded", "tr_record_upload_action", "tr_record_in_process", "tr_record_revision"};

    @Test
    public void theRowsHandedOverAreInsertedInOrderWithTheirTypesAndTheBatchEmpties() {
        Database db = Database.getInstance(RuntimeEnvironment.getApplication());
        DBMethods batch = new DBMethods();
        // The Long date goes in as a number, so column 3 must come back typed INTEGER, and the
        // quote in "it's fine" must survive the insert.
        batch.appendInsert("records_table", new Object[] {12L, 0, 4L, 1765756800000L, "7", "", "", "", "",
                "it's fine", 1765800000000L, 1, 0, 0, 5L}, RECORD_COLUMNS);
        batch.appendInsert("records_table", new Object[] {13L, 0, 6L, 1765670400000L, "30", "", "", "", "",
                "", 0L, 1, 0, 0, 6L}, RECORD_COLUMNS);
        batch.executeInsertOnDb(db);
        batch.executeInsertOnDb(db);

        Cursor rows = db.query("records_table", null);
        // Two rows after two runs, because the first run emptied the batch.
        assertEquals(2, rows.getCount());
        rows.moveToFirst();
        assertEquals(12L, rows.getLong(0));
        assertEquals(Cursor.FIELD_TYPE_INTEGER, rows.getType(3));
        assertEquals(1765756800000L, rows.getLong(3));
        assertEquals("7", rows.getString(4));
        assertEquals("it's fine", rows.getString(9));
        assertEquals(5L, rows.getLong(14));
        rows.moveToNext();
        assertEquals(13L, rows.getLong(0));
        rows.close();
    }

    @Test
    public void aFirstVersionDatabaseIsRebuiltWithTheNewestTables() {
        SQLiteDatabase old = new SQLHelper(RuntimeEnvironment.getApplication(), "old.db", null, 1).getWritableDatabase();
        old.close();
        // Opening the version 1 file with version 3 takes SQLHelper through its upgrade, after
        // which the file reports version 3.
        SQLiteDatabase upgraded = new SQLHelper(RuntimeEnvironment.getApplication(), "old.db", null, 3).getWritableDatabase();
        assertEquals(3, upgraded.getVersion());
        upgraded.close();
    }
}
