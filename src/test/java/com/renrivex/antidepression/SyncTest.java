/*
 * Exercises SymptomSyncService directly. startSync saves one server record, creates the service
 * and registers a client Messenger whose handler logs every message's what code into received.
 * start issues the start_sync command, and multiples counts the ACTION_MULTIPLE replies, one per
 * completed load. The tests then check the local tables, the preference flags and what the server
 * returns for today, including a record and an own activity that were inserted locally before they
 * reached the server.
 */
package com.renrivex.antidepression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.renrivex.antidepression.api.Controller;
import com.renrivex.antidepression.api.SymptomSyncService;
import com.renrivex.antidepression.models.Record;
import com.renrivex.antidepression.models.TrackerActivity;
import com.renrivex.antidepression.storage.Database;
import com.renrivex.antidepression.storage.Prefs;
import com.renrivex.antidepression.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;

public class SyncTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the registered client's handler, in the order messages arrive.
     */
    private final ArrayList<Integer> received = new ArrayList<>();
    private SymptomSyncService sync;
    private String today;

    /**
     * The user is logged in with one record on the server; a screen is bound to the service, as
     * MainActivity binds it, and the service is started with start_sync.
     */
    @Before
    public void startSync() throws RemoteException {
        new Prefs(app).setUser("demo", "demo1234");
        Controller.getInstance().login("demo", "demo1234");
        today = Util.parseToServerDate(Calendar.getInstance(), System.currentTimeMillis());
        // Symptom 6 with value 20 and the note park is stored on the server before the service
        // runs, so the first record load has exactly one row to bring down.
        Controller.getInstance().getSaveRecord(app, today, 6, new String[] {"20", null, null, null, null}, "park", -1);

        sync = Host.service(SymptomSyncService.class);
        Message register = Message.obtain(null, SymptomSyncService.MSG_REGISTER_CLIENT);
        // Replies are handled on the main looper, and only their what codes are kept.
        register.replyTo = new Messenger(new Handler(Looper.getMainLooper(), message -> received.add(message.what)));
        // MSG_REGISTER_CLIENT with replyTo set tells the service where to send its updates; the
        // binder from onBind is wrapped in a new Messenger to deliver it.
        new Messenger(sync.onBind(null)).send(register);
    }

    private void start() {
        // The ACTION_START_SYNC extra set to true marks this as the start_sync command; the last
        // two arguments are flags 0 and start id 1.
        sync.onStartCommand(new Intent(app, SymptomSyncService.class).putExtra(SymptomSyncService.ACTION_START_SYNC, true), 0, 1);
    }

    private int multiples() {
        return (int) received.stream().filter(what -> what == SymptomSyncService.ACTION_MULTIPLE).count();
    }

    @Test
    public void theFirstLoadsFillTheTablesAndTellTheBoundScreensWithAProgressNotification() {
        start();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // While the loads run, a progress notification is up, titled with notification_ticker.
        assertEquals(app.getString(R.string.notification_ticker),
                shadowOf(notifications).getNotification(10234).extras.getString("android.title"));

        // symptoms first, then records: each load tells the bound screens
        Host.waitFor(() -> multiples() == 2);
        // All eight symptoms and the one server record are stored marked as uploaded.
        assertEquals(8, Host.count("symptoms_table", "symp_was_uploaded==1"));
        assertEquals(1, Host.count("records_table", "tr_symp_id==6 AND tr_symp_p1=='20' AND tr_record_uploaded==1"));
        assertTrue(new Prefs(app).getBoolean("lastsymptoms", false));
        assertTrue(new Prefs(app).getBoolean("lastreports", false));
        // The progress notification is removed once loading ends.
        Host.waitFor(() -> shadowOf(notifications).size() == 0);
    }

    /**
     * An entry of today stored under local id 5000 that has not reached the server yet.
     */
    private Record pendingRecord() {
        Record record = new Record();
        record.setId(5000);
        record.setSympId(4);
        // The record is dated today at midnight, carries update action 1 and is inserted straight
        // into records_table, bypassing the service.
        record.setDate(today, "00:00:00");
        record.setParameters(new String[] {"8", null, null, null, null});
        record.setNote("long sleep");
        record.setUpdateAction(1);
        ContentValues row = record.getRecordCV();
        Database.getInstance(app).insert("records_table", row);
        return record;
    }

    private void send(int what, Object object) throws RemoteException {
        new Messenger(sync.onBind(null)).send(Message.obtain(null, what, object));
    }

    @Test
    public void editsOfAnEntryAndAnOwnActivityTheServerHasNotSeenAreSentAsNewOnes() throws RemoteException {
        start();
        Host.waitFor(() -> new Prefs(app).getBoolean("lastreports", false));
        Record record = pendingRecord();
        record.setNote("longer sleep");
        send(SymptomSyncService.ACTION_RECORD_UPDATE, record);
        // The update goes up as a new record: the row under local id 5000 disappears, and a row
        // with the new note, marked uploaded, takes its place.
        Host.waitFor(() -> Host.count("records_table", "tr_id==5000") == 0);
        assertEquals(1, Host.count("records_table", "tr_notes=='longer sleep' AND tr_record_uploaded==1"));
        assertTrue(Host.serverRecordsOfToday().contains("\"notes\":\"longer sleep\""));

        TrackerActivity journaling = new TrackerActivity();
        journaling.setSympId(1008);
        journaling.setName("Journaling");
        journaling.setIsActivity(true);
        journaling.setDatatypeid(2);
        journaling.setUpdateAction(1);
        // An own activity under local id 1008 is inserted unsent, then renamed before the update
        // message is sent.
        Database.getInstance(app).insert("symptoms_table", TrackerActivity.getSymptomCV(journaling));
        journaling.setName("Journal");
        send(SymptomSyncService.ACTION_ACTIVITY_UPDATE, journaling);
        // As with the record, the local 1008 row is replaced by an uploaded row with the new name.
        Host.waitFor(() -> Host.count("symptoms_table", "symp_id==1008") == 0);
        assertEquals(1, Host.count("symptoms_table", "symp_name=='Journal' AND symp_was_uploaded==1"));
    }

    @Test
    public void aPendingEntryGoesUpWithSync2AndComesBackWithItsServerId() {
        start();
        Host.waitFor(() -> new Prefs(app).getBoolean("lastreports", false));
        pendingRecord();

        // A second start_sync uploads the pending row, and lastsync becomes nonzero once that sync
        // completes.
        start();
        Host.waitFor(() -> new Prefs(app).getLong("lastsync") > 0);
        assertEquals(0, Host.count("records_table", "tr_id==5000"));
        assertEquals(1, Host.count("records_table", "tr_symp_p1=='8' AND tr_notes=='long sleep' AND tr_record_uploaded==1"));
        assertTrue(Host.serverRecordsOfToday().contains("\"notes\":\"long sleep\""));
        // Two loads from the first start plus one from the second make three ACTION_MULTIPLE
        // messages.
        assertEquals(3, multiples());
    }
}
