/*
 * Receives the GCM callbacks for the app. On registration it hands the registration id to a
 * background task, which reports it to the app's server through GCMUtils.register and marks the
 * device as registered on server only when that report succeeds. An incoming message starts a
 * symptom sync only when all three hold: one of this app's activities is on top, the message names
 * the signed-in user, and need_sync is 1. Error ids are mapped to GCMMessages ordinals and logged.
 * regContext is written by onRegistered before the task starts and is read by that task on its
 * worker thread.
 */
package com.renrivex.antidepression.gcm;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.renrivex.antidepression.api.Controller;
import com.renrivex.antidepression.api.SymptomSyncService;
import com.renrivex.antidepression.util.AsyncTask;

public class GCMIntentService extends GCMBaseIntentService {

    /**
     * Sender id handed to the base class through the constructor.
     */
    private static final String GCM_ID = "YOUR_GCM_SENDER_ID";
    private static final String TAG = "GCM";
    /**
     * Context from the latest onRegistered call; it stays null until then, and the registration
     * task skips setting the server flag while it is null.
     */
    private Context regContext = null;   
    
    public GCMIntentService() {
        super(GCM_ID);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        regContext = context;
        // Reporting the id to the server runs on the app's AsyncTask rather than inside this
        // callback.
        new MakeCGMRegAsync().execute(registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        if (GCMRegistrar.isRegisteredOnServer(context)) {
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
    	// Messages are handled only for the RECEIVE action and only while an activity of this
    	// package is in front; otherwise they are dropped without logging.
    	if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE") && isInActivity()){
    		if(intent.hasExtra("user_id") || intent.hasExtra("need_sync")){
    			// Stays -1 when user_id is missing or not a number, because parseLong throws
    			// NumberFormatException for null as well as for bad text and the empty catch keeps
    			// the default; the id check below then fails unless Controller's user id is also
    			// -1.
    			long userId = -1;
    			try{
    				String user_id = intent.getStringExtra("user_id");
    				userId = Long.parseLong(user_id);
    			}catch(NumberFormatException e){}
    			
    			String needSync = intent.getStringExtra("need_sync");
    			// Sync starts only when need_sync is "1" and the message's user matches the
    			// signed-in user; e.g. need_sync "1" with user_id "42" starts SymptomSyncService
    			// only if Controller.getUserId() returns 42, and any other case is logged as a
    			// wrong command.
    			if(needSync != null && needSync.equalsIgnoreCase("1") &&
    					Controller.getInstance().getUserId() == userId){
    				Intent i = new Intent(context, SymptomSyncService.class);
    				i.putExtra(SymptomSyncService.ACTION_START_SYNC, true);
    				startService(i);
    			}else
    				Log.i("TAG", "Wrong command: u - "+userId +" n - "+needSync);
    		}
    	}
    }
    
	/**
	 * True when the top activity of the first task returned by getRunningTasks(1) belongs to this
	 * app's package.
	 */
	private boolean isInActivity(){
		ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE); 
		ComponentName componentInfo = am.getRunningTasks(1).get(0).topActivity;
		
		return (componentInfo.getPackageName().equals(this.getPackageName()));
	}

    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.i(TAG, "Received deleted messages notification");
    }

    @Override
    public void onError(Context context, String errorId) {
        // Starts at the NONE ordinal, so an unknown error id still logs a value; these numbers are
        // enum ordinals and shift if GCMMessages constants are reordered.
        int errorType = GCMMessages.NONE.ordinal();
        if (TextUtils.equals(errorId, "AUTHENTICATION_FAILED")) {
            errorType = GCMMessages.AUTHENTICATION_FAILED.ordinal();

        } else if (TextUtils.equals(errorId, "SERVICE_NOT_AVAILABLE")) {
            errorType = GCMMessages.SERVICE_NOT_AVAILABLE.ordinal();

        } else if (TextUtils.equals(errorId, "ACCOUNT_MISSING")) {
            errorType = GCMMessages.ACCOUNT_MISSING.ordinal();

        } else if (TextUtils.equals(errorId, "PHONE_REGISTRATION_ERROR")) {
            errorType = GCMMessages.PHONE_REGISTRATION_ERROR.ordinal();

        } else if (TextUtils.equals(errorId, "INVALID_PARAMETERS")) {
            errorType = GCMMessages.INVALID_PARAMETERS.ordinal();
        }
        
        Log.e(TAG, "Received error: "+errorId + " errorType = "+ errorType);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.i(TAG, "Received recoverable error: " + errorId);
        // Returns the base class's decision for recoverable errors after logging.
        return super.onRecoverableError(context, errorId);
    }
    
    /**
     * params[0] is the registration id. The registered-on-server flag is set only when
     * GCMUtils.register reports no error.
     */
    class MakeCGMRegAsync extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {

			if (params != null && params[0] != null) {
				// register returns true on failure, not on success, hence the name failed.
				boolean failed = GCMUtils.register(GCMIntentService.this, params[0]);

				// Without a stored context the flag is not set, so the device stays unmarked even
				// after a successful report.
				if (regContext != null && !failed)
					GCMRegistrar.setRegisteredOnServer(regContext, true);
			}

			return null;
		}
	}

}
