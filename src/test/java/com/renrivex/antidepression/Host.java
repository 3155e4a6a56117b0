/*
 * Static helpers shared by the Robolectric tests. They start one ApiServer on a free local port
 * and put its address in a system property, pump the main looper while waiting for asynchronous
 * work, and reset state between tests. One service instance per class is kept for the current
 * application, so started-service intents and the sync service's binding reach the same object.
 * loggedInMain logs in through the real Controller. server() or loggedInMain() must run before app
 * code reads the server property, and later calls reuse the one server.
 */
package com.renrivex.antidepression;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.renrivex.antidepression.accounts.AuthActivity;
import com.renrivex.antidepression.api.Controller;
import com.renrivex.antidepression.api.SymptomSyncService;
import com.renrivex.antidepression.storage.Database;
import com.renrivex.antidepression.storage.Prefs;
import com.renrivex.antidepression.ui.RefreshableListView;
import com.renrivex.antidepression.util.AsyncTask;
import com.renrivex.antidepression.util.Util;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

/**
 * The host's part for tests and the start: the replacement API server on this machine, with the
 * app's server setting pointed at it, and waiting for the app's background work.
 */
public final class Host {

    /**
     * Created once per JVM and kept across tests; reset() returns it to its seed data instead of
     * starting a new one.
     */
    private static ApiServer sServer;
    private static Application sApplication;
    /**
     * Service instances keyed by class and valid only for sApplication; service() empties the map
     * when a new application appears.
     */
    private static final HashMap<Class<?>, Service> sServices = new HashMap<>();
    /**
     * Counts up across all started intents, so each onStartCommand call gets a distinct start id.
     */
    private static int sStartId;

    public static synchronized ApiServer server() {
        if (sServer == null) {
            try {
                // Port 0 lets the server pick a free port, which getPort reads back below.
                sServer = new ApiServer(new File("stubs/server/data"), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // Set only after the server is up, so the property carries the real port; it is set
            // once, and every test talks to this one server.
            System.setProperty("antidepression.server", "http://127.0.0.1:" + sServer.getPort());
        }
        return sServer;
    }

    /**
     * Runs the main looper until the condition holds; background threads run meanwhile.
     */
    public static void waitFor(BooleanSupplier condition) {
        // A 10-second deadline. Each pass idles 16 ms of looper time and sleeps 10 ms of real
        // time, so background threads can post their results.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Runs the tasks due within the next 16 ms of the looper's clock, delayed posts
            // included.
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle runs whatever the condition's last step queued, which makes waitFor(() ->
        // true) a plain flush of the main looper.
        ShadowLooper.idleMainLooper();
    }

    /**
     * A fresh start for each test: the work of earlier tests done, the server back at its seed data
     * and the app's database, which outlives the test's application in a static field, closed so
     * the app opens its own.
     */
    public static void reset() throws Exception {
        // The app's tasks run one at a time: once this one runs, those of earlier tests are done.
        CountDownLatch drained = new CountDownLatch(1);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Counting down inside doInBackground shows the serial executor has reached this
                // task.
                drained.countDown();
                return null;
            }
        }.execute();
        // await returns false after 10 seconds instead of failing, so a stuck earlier task only
        // delays the reset.
        drained.await(10, TimeUnit.SECONDS);
        server().reset();
        // Database keeps its SQLiteDatabase in the static field db, reached here by reflection;
        // closing it lets the app open its own for the new application.
        Field db = Database.class.getDeclaredField("db");
        db.setAccessible(true);
        if (db.get(null) != null) {
            ((SQLiteDatabase) db.get(null)).close();
        }
    }

    /**
     * The view with this id in the fragment on the main screen, or null while it shows none.
     */
    public static View view(MainActivity main, int id) {
        View view = main.getCurrentFragment().getView();
        // Returns null while the fragment has no view, which callers poll for through waitFor.
        return view == null ? null : view.findViewById(id);
    }

    /**
     * The view measured at its own size and drawn, for tests in native graphics mode.
     */
    public static Bitmap drawn(View view) {
        // UNSPECIFIED specs let the view take its natural size; a view measuring 0 in either
        // dimension makes createBitmap throw.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * A finger put on the list, drawn down by distance pixels and lifted.
     */
    public static void pull(RefreshableListView list, float distance) {
        long now = SystemClock.uptimeMillis();
        // All three events share one timestamp and x of 50. The finger starts at y 10, so a
        // distance of 120 lifts at y 130.
        list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 50, 10 + distance, 0));
        list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50, 10 + distance, 0));
    }

    /**
     * How many rows of the app's table match the condition.
     */
    public static int count(String table, String where) {
        // where goes to Database.query as written, and the cursor is closed before the count is
        // returned.
        Cursor cursor = Database.getInstance(RuntimeEnvironment.getApplication()).query(table, where);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * The logged-in user's records of today as the server sends them to the reports.
     */
    public static String serverRecordsOfToday() {
        // Both ends of the range are today's date in the server's format, so the report covers a
        // single day.
        String today = Util.parseToServerDate(Calendar.getInstance(), System.currentTimeMillis());
        return Controller.getInstance().getReportsDetailed(RuntimeEnvironment.getApplication(), today, today).getResponse();
    }

    /**
     * The app's running instance of a service, created on first use as Android does.
     */
    public static <T extends Service> T service(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric gives each test a new application, so services built for the previous one
        // are dropped and none outlives its context.
        if (app != sApplication) {
            sServices.clear();
            sApplication = app;
        }
        Service service = sServices.get(type);
        if (service == null) {
            // create() runs the service's onCreate once, as Android does before the first start or
            // bind.
            service = Robolectric.buildService(type).create().get();
            sServices.put(type, service);
        }
        return type.cast(service);
    }

    /**
     * Hands each service intent the app started to its service, as Android does.
     */
    public static void runStartedServices() {
        Intent intent;
        // getNextStartedService pops each intent. Intents started by the services run here join
        // the queue, and the loop ends only when the queue is empty.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type;
            try {
                // Each intent must name its component, since the target class is taken from it.
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            service(type).onStartCommand(intent, 0, ++sStartId);
        }
    }

    /**
     * The main screen of the seeded user "demo", logged in (credentials, user id and account
     * stored as LoginFragment stores them), with its sync service bound.
     */
    public static ActivityController<MainActivity> loggedInMain() {
        // Starts the server first, so the property points at it before Controller makes its
        // request.
        server();
        Application app = RuntimeEnvironment.getApplication();
        Prefs prefs = new Prefs(app);
        prefs.setUser("demo", "demo1234");
        // The login response body is the user id as decimal text, stored as user_id.
        prefs.putLong("user_id", Long.parseLong(Controller.getInstance().login("demo", "demo1234").getResponse()));
        // A stored account of the app's type is what keeps MainActivity from forwarding to
        // LoginActivity, as EnterTest shows for the case without one.
        AccountManager.get(app).addAccountExplicitly(new Account("demo", AuthActivity.ACCOUNT_TYPE), "demo1234", null);
        bindSyncService();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * MainActivity's binding to SymptomSyncService reaches the app's running instance.
     */
    public static void bindSyncService() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric then answers any bindService for this component with the binder of the
        // shared instance, the same one runStartedServices uses.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SymptomSyncService.class),
                service(SymptomSyncService.class).onBind(null));
    }
}
