/*
 * Runs the main tabbed screen and ties it to the app's background work. On a fresh start it adds
 * four tabs, starts the sync and updater services, and sets up in-app billing, keeping the
 * inventory for later purchases. While resumed, it binds to SymptomSyncService and exchanges
 * Messengers with it, and it polls for news every five minutes. A news result flips the news
 * button into a blinking cross-fade. Fragments call back in to attach the news and question
 * buttons, start purchases, and share tracker state. onPause undoes the binding and polling in a
 * set order.
 */
package com.renrivex.antidepression;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.renrivex.antidepression.api.Controller;
import com.renrivex.antidepression.api.SymptomSyncService;
import com.renrivex.antidepression.api.UpdaterService;
import com.renrivex.antidepression.fragments.AssessFragment;
import com.renrivex.antidepression.fragments.InformationFragment;
import com.renrivex.antidepression.fragments.ProgressTrackerFragment;
import com.renrivex.antidepression.fragments.ReportsFragment;
import com.renrivex.antidepression.fragments.ResourcesFragment;
import com.renrivex.antidepression.models.Content;
import com.renrivex.antidepression.models.Update;
import com.renrivex.antidepression.storage.Database;
import com.renrivex.antidepression.storage.Prefs;
import com.renrivex.antidepression.util.AsyncTask;
import com.renrivex.antidepression.util.debug.DebugHandler;
import com.renrivex.antidepression.util.iap.IabHelper;
import com.renrivex.antidepression.util.iap.IabResult;
import com.renrivex.antidepression.util.iap.Inventory;
import com.renrivex.antidepression.util.iap.Purchase;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends GCMActivity implements ServiceConnection,
        android.os.Handler.Callback {

    protected static final String TAG = "TAG_- MAIN";

    /**
     * The activity's own reply channel. Its Handler forwards incoming messages to handleMessage,
     * and it is passed as replyTo on register and unregister messages.
     */
    private Messenger mMessenger;
    /**
     * Messenger to the bound service. It is non-null only between onServiceConnected and
     * onServiceDisconnected or unbindService, and isBound() is exactly this null test.
     */
    private Messenger mService;

    private UpdateReceiver mReceiver;
    private Intent mServiceIntent;

    private ImageView mNewsImage;
    /**
     * Remembered so that setNewsImage can apply the current state to an image view that is
     * attached after the last news check.
     */
    private boolean mNewsUpdateNeeded = false;

    private ImageView mQuestionImage;

    /**
     * One-shot flag. setSwitchToNextQuestion raises it, and switchToNextQuestion reports it once
     * and then clears it.
     */
    private boolean showNextQuestion;

    private Content trackerInfo;

    /**
     * Blink timers for the news and question buttons. Each tick fades in for one second and fades
     * out for one second.
     */
    private Timer newsAnimation;
    private Timer questionAnimation;

    /**
     * Built in onCreate from two bitmaps each. A FadeIn goes from the normal to the pressed image
     * and a FadeOut goes back, so alternating them makes a button pulse.
     */
    private TransitionDrawable newsFadeIn;
    private TransitionDrawable newsFadeOut;
    private TransitionDrawable questionFadeIn;
    private TransitionDrawable questionFadeOut;
    private TransitionDrawable question2FadeIn;
    private TransitionDrawable question2FadeOut;

    /**
     * Repeating timer that posts CheckNewsTask. A cancelled java.util.Timer cannot be rescheduled,
     * so startTimer creates a new one each time.
     */
    private Timer mNewsUpdateTimer;

    private IabHelper mHelper;
    /**
     * Null until the asynchronous inventory query succeeds. buy passes it to launchPurchaseFlow as
     * is.
     */
    private Inventory mInventory;

    /**
     * Request code for the purchase flow, so that onActivityResult can route the returned result
     * to mHelper.
     */
    private static final int RC_REQUEST = 1001;

    /**
     * Ignored once the activity is finishing. A success, or response code 7, with a purchase
     * starts UpdaterService's paid download, passing the SKU, signature and original JSON. The
     * same case without a purchase shows "Item not found". Any other failure shows its message,
     * except response -1005, which stays silent.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            if (!isFinishing()) {
                if (result.getResponse() == 7 || !result.isFailure()) {
                    if (info != null) {
                        Toast.makeText(MainActivity.this, "Start loading",
                                Toast.LENGTH_LONG).show();
                        Intent download = new Intent(MainActivity.this,
                                UpdaterService.class);
                        download.setAction(UpdaterService.ACTION_DOWNLOAD_PAYED);
                        download.putExtra(UpdaterService.EXTRA_SKU,
                                info.getSku());
                        download.putExtra(UpdaterService.EXTRA_SIGNATURE,
                                info.getSignature());
                        download.putExtra(UpdaterService.EXTRA_TOKEN_JSON,
                                info.getOriginalJson());
                        startService(download);
                    } else {
                        Toast.makeText(MainActivity.this, "Item not found",
                                Toast.LENGTH_LONG).show();
                    }
                } else if (result.getResponse() != -1005) {
                    Toast.makeText(MainActivity.this, result.getMessage(),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    };
    /**
     * Stores the inventory only on success. Failures are only logged, and a call with a null
     * result or inventory is ignored entirely.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        @Override
        public void onQueryInventoryFinished(IabResult result,
                Inventory inventory) {
            if (!isFinishing() && result != null && inventory != null) {
                if (result.isFailure()) {
                    Log.d(TAG, "Failed to query inventory: " + result);
                } else {
                    mInventory = inventory;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the process-wide default uncaught exception handler with a DebugHandler. This
        // is repeated on each creation.
        Thread.setDefaultUncaughtExceptionHandler(new DebugHandler());
        if (savedInstanceState == null) {
            this.addTab(new AssessFragment(), R.layout.tab_layout_assess);
            this.addTab(new ResourcesFragment(), R.layout.tab_layout_resources);
            this.addTab(new ProgressTrackerFragment(),
                    R.layout.tab_layout_progress_tracker);
            this.addTab(new ReportsFragment(), R.layout.tab_layout_reports);
        }

        BitmapDrawable newsSelected = new BitmapDrawable(
                BitmapFactory.decodeResource(getResources(),
                        R.drawable.btn_news_p));
        BitmapDrawable newsDeselected = new BitmapDrawable(
                BitmapFactory.decodeResource(getResources(),
                        R.drawable.btn_news));
        BitmapDrawable questionSelected = new BitmapDrawable(
                BitmapFactory.decodeResource(getResources(),
                        R.drawable.btn_question_p));
        BitmapDrawable questionDeselected = new BitmapDrawable(
                BitmapFactory.decodeResource(getResources(),
                        R.drawable.btn_question));

        BitmapDrawable questionSelected2 = new BitmapDrawable(
                BitmapFactory.decodeResource(getResources(),
                        R.drawable.btn_question2_p));
        BitmapDrawable questionDeselected2 = new BitmapDrawable(
                BitmapFactory.decodeResource(getResources(),
                        R.drawable.btn_question2));
        // Each pair shares the same two BitmapDrawables. Layer order decides the direction, so
        // FadeIn lists the deselected image first and FadeOut lists the selected one first.
        newsFadeIn = new TransitionDrawable(new Drawable[] { newsDeselected,
                newsSelected });
        newsFadeOut = new TransitionDrawable(new Drawable[] { newsSelected,
                newsDeselected });
        questionFadeIn = new TransitionDrawable(new Drawable[] {
                questionDeselected, questionSelected });
        questionFadeOut = new TransitionDrawable(new Drawable[] {
                questionSelected, questionDeselected });
        question2FadeIn = new TransitionDrawable(new Drawable[] {
                questionDeselected2, questionSelected2 });
        question2FadeOut = new TransitionDrawable(new Drawable[] {
                questionSelected2, questionDeselected2 });

        // Lets UpdaterService broadcasts reach UpdateReceiver while the activity exists. onDestroy
        // unregisters it.
        IntentFilter filter = new IntentFilter(
                UpdaterService.ACTION_NEW_UPDATES);
        mReceiver = new UpdateReceiver();
        registerReceiver(mReceiver, filter);

        // Kept in a field because onResume reuses the same intent both to restart and to bind the
        // sync service.
        mServiceIntent = new Intent(this, SymptomSyncService.class);
        mServiceIntent.putExtra(SymptomSyncService.ACTION_START_SYNC, true);
        startService(mServiceIntent);
        // Handler(this) sends each incoming message to handleMessage below.
        mMessenger = new Messenger(new Handler(this));

        Intent updateService = new Intent(this, UpdaterService.class);
        startService(updateService);

        // Setup finishes asynchronously. The inventory is queried only when setup succeeds, and
        // mHelper is checked in the callback because onDestroy may already have set it to null.
        mHelper = new IabHelper(this, getString(R.string.public_key));
        mHelper.enableDebugLogging(false);

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

            @Override
            public void onIabSetupFinished(IabResult result) {
                if (mHelper != null && mGotInventoryListener != null
                        && result != null && result.isSuccess()) {

                    mHelper.queryInventoryAsync(mGotInventoryListener);
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Releases, in turn, the update receiver, the billing helper and the news blink timer.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
        if (newsAnimation != null) {
            newsAnimation.cancel();
            newsAnimation = null;
        }
        super.onDestroy();
    }

    /**
     * Type 1 items go through the paid purchase flow, whose outcome arrives in
     * mPurchaseFinishedListener. Every other type starts UpdaterService's free download straight
     * away with only the SKU. An IllegalStateException from launching the flow is only printed.
     */
    public void buy(Update info) {
        if (info.getType() == 1) {

            try {
                mHelper.launchPurchaseFlow(this, info.getSku(), RC_REQUEST,
                        mPurchaseFinishedListener, mInventory);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(MainActivity.this, "Start loading",
                    Toast.LENGTH_LONG).show();
            Intent download = new Intent(MainActivity.this, UpdaterService.class);
            download.setAction(UpdaterService.ACTION_DOWNLOAD_FREE);
            download.putExtra(UpdaterService.EXTRA_SKU, info.getSku());
            startService(download);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // handleActivityResult consumes the billing result. Any other request is passed to the
        // superclass, but only while mHelper exists.
        if (mHelper != null && !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * On a new-updates broadcast it asks the user whether to view them. It stays quiet if the
     * activity is finishing, no fragment is current, or the current fragment is already an
     * InformationFragment.
     */
    private class UpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isFinishing()) {
                Fragment current = getCurrentFragment();
                if (current != null && !(current instanceof InformationFragment)) {
                    showNewUpdatesDialog();
                }
            }
        }

        /**
         * "Show" opens an InformationFragment with the "showupdates" argument set to true through
         * addFragment. "No" only closes the dialog.
         */
        private void showNewUpdatesDialog() {
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle(R.string.dialog_new_update_text)
                    .setPositiveButton(R.string.dialog_new_update_ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    Fragment f = new InformationFragment();
                                    Bundle args = new Bundle();
                                    args.putBoolean("showupdates", true);
                                    f.setArguments(args);
                                    addFragment(f);
                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton(R.string.dialog_new_update_no,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                }

                            }).create().show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // finish() does not return from this method, so the service start, bind and news timer
        // below still run after LoginActivity is launched.
        if (!isLoggedIn()) {
            Intent i = new Intent(this, LoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();
        }
        startService(mServiceIntent);
        bindService();
        // A zero delay runs the first news check immediately, then every five minutes.
        startTimer(0);
    }

    @Override
    public void onPause() {
        // Unregistering must happen before unbinding: unbindService sets mService to null, and
        // unregisterAllMessanger sends nothing while unbound.
        unregisterAllMessanger(mMessenger);
        unbindService();
        stopTimer();
        super.onPause();
    }

    private void startTimer(int delayMills) {
        // Cancels any running poll timer first, so repeated calls leave only one schedule active.
        stopTimer();
        mNewsUpdateTimer = new Timer();

        mNewsUpdateTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                // The TimerTask runs on the Timer's own thread, so the task is created and
                // executed from the UI thread instead.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        new CheckNewsTask(MainActivity.this).execute();
                    }
                });
            }
        }, (long) delayMills, (long) 300000);
    }

    private void stopTimer() {
        if (mNewsUpdateTimer != null) {
            mNewsUpdateTimer.cancel();
        }
    }

    /**
     * Compares the server's news count with the local row count. It yields true if the server has
     * more, false if not, and null on an auth error, a missing response or an unparsable count.
     * noInternet is set only for the missing response.
     */
    private class CheckNewsTask extends AsyncTask<Void, Void, Boolean> {

        private Context context;
        private boolean	noInternet;

        public CheckNewsTask(Context c) {
            context = c;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean result = null;
            
            int databaseCount = 0;
            // With a null cursor the local count stays 0, so any positive server count reports
            // news.
            Cursor cursor = Database.getInstance(getApplicationContext()).query("news_table", null);
            if (cursor != null) {
                databaseCount = cursor.getCount();
                cursor.close();
            }
            
            Controller controller = Controller.getInstance();
            Controller.Response resp = controller.checkNews(context);
            // An auth error opens LoginActivity from the background thread. result stays null and
            // noInternet stays false, so onPostExecute does nothing.
            if (resp.getError() != null && resp.getError().contains("auth error")) {
                Intent intent = new Intent(context, LoginActivity.class);
                context.startActivity(intent);
            } else if (resp.getResponse() == null) {
                noInternet = true;
            } else {
                try {
                    // Example: server "12" with 10 local rows gives true, and "10" gives false. A
                    // value like "abc" throws NumberFormatException, which is swallowed, leaving
                    // null.
                    int serverCount = Integer.valueOf(resp.getResponse());
                    
                    if (serverCount > databaseCount) {
                        result = true;
                    } else {
                        result = false;
                    }
                } catch (NumberFormatException e) { }
            }
            return result;
        }

        /**
         * True marks news as available. Null after a missing response marks it unavailable and
         * retries one minute later. False, or null for any other reason, leaves the five-minute
         * schedule running.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (result == null) {
                if (noInternet) {
                    setNewsState(false);
                }
            } else if (result) {
                setNewsState(true);
            }
        }
    }

    private boolean isLoggedIn() {
        boolean loggedIn = false;
        // Logged in only when at least one account of this type exists and the stored user data's
        // second entry is non-null.
        Account[] accs = AccountManager.get(this).getAccountsByType(
                "org.renrivex.android.antidepression");
        if (accs.length > 0) {
            Prefs pref = new Prefs(this);
            String[] userdata = pref.getUser();
            if (userdata[1] != null) {
                loggedIn = true;
            }
        }
        return loggedIn;
    }

    /**
     * Available news stops polling until onResume or a later false restarts it. Unavailable news
     * restarts polling with the first check after 60000 ms. The flag is then stored and shown on
     * the news image, if one is attached.
     */
    public void setNewsState(boolean newsUpdateAvalaible) {
        if (newsUpdateAvalaible) {
            stopTimer();
        } else {
            startTimer(1 * 60 * 1000);
        }

        mNewsUpdateNeeded = newsUpdateAvalaible;
        if (mNewsImage != null) {
            mNewsImage.setSelected(mNewsUpdateNeeded);

            // Cancelling any earlier blink first ensures at most one news blink timer runs at a
            // time.
            if (newsAnimation != null) {
                newsAnimation.cancel();
                newsAnimation = null;
            }
            if (mNewsImage.isSelected() && newsAnimation == null) {
                newsAnimation = new Timer();
                // Each tick posts the fade-in, sleeps one second, posts the fade-out and sleeps
                // another second. That fills the 2000 ms period, so on the Timer's single thread
                // the ticks run back to back.
                newsAnimation.scheduleAtFixedRate(new TimerTask() {

                    @Override
                    public void run() {
                        if (mNewsImage != null) {
                            // View changes are posted to the view's UI thread, because this code
                            // runs on the Timer thread. Each runnable rechecks mNewsImage, since
                            // the view may have been swapped or cleared by then.
                            mNewsImage.post(new Runnable() {

                                @Override
                                public void run() {
                                    if (mNewsImage != null) {
                                        mNewsImage.setImageDrawable(newsFadeIn);
                                        newsFadeIn.startTransition(1000);
                                    }
                                }
                            });
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                            }
                            if (mNewsImage != null) {
                                mNewsImage.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (mNewsImage != null) {
                                            mNewsImage
                                                    .setImageDrawable(newsFadeOut);
                                            newsFadeOut.startTransition(1000);
                                        }
                                    }
                                });
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                }
                            }
                        }
                    }
                }, 0, 2000);
            }
        }
    }

    /**
     * Applies the remembered news state to a newly attached view. It does not start the blink;
     * only setNewsState does.
     */
    public void setNewsImage(ImageView image) {
        mNewsImage = image;
        if (mNewsImage != null) {
            mNewsImage.setSelected(mNewsUpdateNeeded);
        }
    }

    /**
     * Replaces the question button and always stops the previous question blink. A new blink
     * starts only if a view is given and the preference "TabInfo_" plus tabID is true, which is
     * the default when unset. questionType 0 uses the second drawable pair and 1 uses the first.
     * Any other value schedules ticks that change nothing.
     */
    public void setQuestionImage(ImageView image, int tabID, final int questionType) {
        mQuestionImage = image;
        cancelQuestionAnim();
        if (mQuestionImage != null) {
            Prefs prefs = new Prefs(this);
            boolean showAnim = prefs.getBoolean("TabInfo_" + tabID, true);
            if (showAnim) {
                questionAnimation = new Timer();
                questionAnimation.scheduleAtFixedRate(new TimerTask() {

                    @Override
                    public void run() {
                        if (mQuestionImage != null) {
                            mQuestionImage.post(new Runnable() {

                                @Override
                                public void run() {
                                    if (mQuestionImage != null) {
                                        switch (questionType) {
                                        case 0:
                                            mQuestionImage.setImageDrawable(question2FadeIn);
                                            question2FadeIn.startTransition(1000);
                                            break;
                                        case 1:
                                             mQuestionImage.setImageDrawable(questionFadeIn);
                                             questionFadeIn.startTransition(1000);
                                            break;
                                        }
                                       
                                    }
                                }
                            });
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                            }
                            if (mQuestionImage != null) {
                                mQuestionImage.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (mQuestionImage != null) {
                                            switch (questionType) {
                                            case 0:
                                                mQuestionImage.setImageDrawable(question2FadeOut);
                                                question2FadeOut.startTransition(1000);
                                                break;
                                            case 1:
                                                mQuestionImage.setImageDrawable(questionFadeOut);
                                                questionFadeOut.startTransition(1000);
                                                break;
                                            }
                                        }
                                    }
                                });
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                }
                            }
                        }
                    }
                }, 0, 2000);
            }
        }
    }

    public void cancelQuestionAnim() {
        if (questionAnimation != null) {
            questionAnimation.cancel();
            questionAnimation = null;
        }
    }

    /**
     * Example: after setSwitchToNextQuestion, the first call returns true and the next returns
     * false. Each call also drops trackerInfo.
     */
    public boolean switchToNextQuestion() {
        boolean temp = showNextQuestion;
        trackerInfo = null;
        showNextQuestion = false;
        return temp;
    }

    public void setSwitchToNextQuestion() {
        showNextQuestion = true;
    }

    public Content getTrackerInfo() {
        return trackerInfo;
    }

    public void setTrackerInfo(Content info) {
        trackerInfo = info;
    }

    protected void unbindService() {
        // The service messenger is used as the lock while the binding is released and the field is
        // cleared.
        if (isBound()) {
            synchronized (mService) {
                unbindService(this);
                mService = null;
            }
        } else if (mBindRequested) {
            // Bound, but not yet connected or disconnected by the service.
            unbindService(this);
        }
        // Cleared in every case, so a second unbindService call does nothing.
        mBindRequested = false;
    }

    /**
     * True after bindService accepted the request. It stays true after a disconnect, so
     * unbindService still releases the binding.
     */
    private boolean mBindRequested;

    protected void bindService() {
        // BIND_AUTO_CREATE lets the binding create SymptomSyncService if it is not running.
        mBindRequested = bindService(mServiceIntent, this, BIND_AUTO_CREATE);
    }

    protected final boolean isBound() {
        return (mService != null);
    }
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Once bound, passing false flushes the registration queue. This sends mMessenger and any
        // messengers queued while unbound.
        mService = new Messenger(service);
        registerMessanger(mMessenger, false);
    }

    /**
     * Messengers waiting for a binding before their register message can be sent.
     */
    ArrayList<Messenger> delayedRegister = new ArrayList<Messenger>();
    /**
     * With delayed true, this sends MSG_REGISTER_CLIENT with replyTo set when bound, and otherwise
     * queues the messenger. With delayed false, it queues the messenger, sends every queued one
     * and empties the queue. onServiceConnected uses the false form.
     */
    public void registerMessanger(Messenger messenger, boolean delayed) {
        if (delayed && isBound()) {
            Message msg = Message.obtain(null, SymptomSyncService.MSG_REGISTER_CLIENT);
            msg.replyTo = messenger;
            sendMessageToService(msg,messenger);
        } else {
            delayedRegister.add(messenger);
        }
        if (!delayed) {
            for (Messenger m: delayedRegister) {
                // By this point the activity is bound from onServiceConnected, so each recursive
                // call with true sends at once instead of queueing again.
                registerMessanger(m,true);
            }
            delayedRegister.clear();
        }
    }

    /**
     * Sends MSG_UNREGISTER_CLIENT with replyTo set. Does nothing while unbound.
     */
    public void unregisterMessanger(Messenger messanger) {
        if (isBound()) {
            sendMessageToService(Message.obtain(null, SymptomSyncService.MSG_UNREGISTER_CLIENT),
                    messanger);
        }
    }

    /**
     * Sends MSG_UNREGISTER_ALL with replyTo set. Does nothing while unbound.
     */
    private void unregisterAllMessanger(Messenger messanger) {
        if (isBound()) {
            sendMessageToService(Message.obtain(null, SymptomSyncService.MSG_UNREGISTER_ALL),
                    messanger);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Leaves mBindRequested as is, so a later unbindService still releases the binding. Until
        // then, sends are dropped.
        mService = null;
    }

    /**
     * The message is silently dropped while unbound, and a RemoteException is swallowed.
     */
    public void sendMessageToService(Message msg) {
        if (isBound()) {
            try {
                mService.send(msg);
            } catch (RemoteException e) {
            }
        }
    }

    public void sendMessageToService(Message msg, Messenger messanger) {
        if (isBound()) {
            try {
                // replyTo tells the service which messenger to answer, or to add or remove.
                msg.replyTo = messanger;
                mService.send(msg);
            } catch (RemoteException e) {
            }
        }
    }

    public void sendMessageToService(int msgType, Messenger messanger) {
        sendMessageToService(Message.obtain(null, msgType), messanger);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false lets the Handler fall through to its own handleMessage, which does
        // nothing by default.
        return false;
    }

}
