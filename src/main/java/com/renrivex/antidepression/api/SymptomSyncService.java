/*
 * Keeps the local symptoms_table and records_table in step with a remote server through Controller
 * calls, running as a bound Android service. Clients bind, register a reply Messenger and send
 * request codes. mIncomingHandler handles registration and passes every other code to
 * handleMessage, which starts one task per request. Each task writes the local row first, notifies
 * all clients with the request code, then calls the server and rewrites the row with the server id
 * and upload flags, or leaves it pending for ActivitiesSync, the batch sync. The service stops
 * itself only when both the tasks list and mClients are empty.
 */
package com.renrivex.antidepression.api;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.renrivex.antidepression.api.Controller.Response;
import com.renrivex.antidepression.models.Record;
import com.renrivex.antidepression.models.TrackerActivity;
import com.renrivex.antidepression.storage.DBMethods;
import com.renrivex.antidepression.storage.Database;
import com.renrivex.antidepression.storage.Prefs;
import com.renrivex.antidepression.ui.ProgressNotification;
import com.renrivex.antidepression.util.AsyncTask;
import com.renrivex.antidepression.util.Connectivity;
import com.renrivex.antidepression.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SymptomSyncService extends Service implements Handler.Callback {

	/**
	 * Boolean extra key read by onStartCommand; a sync pass starts only when the extra is present
	 * and true.
	 */
	public static final String ACTION_START_SYNC = "com.renrivex.antianxiety.api.start_sync";

	/**
	 * Holds the timestamp field from the last successful batch sync response; startSync compares
	 * it with the clock and ActivitiesSync sends it back to the server.
	 */
	private static final String LAST_SYNC_PREF = "lastsync";
	/**
	 * Server revision from the last successful batch sync, sent back with the next one.
	 */
	private static final String LAST_SYNC_REVISION_PREF = "lastrevisionsync";
	/**
	 * Set true once ActivitiesLoader's first full symptom download succeeds; until then startSync
	 * always picks that loader.
	 */
	private static final String FIRST_SYMP_LOAD = "lastsymptoms";
	/**
	 * Set true once a ReportsDetailedLoader fetch succeeds; until then startSync picks the reports
	 * loader after the symptom load is done.
	 */
	private static final String FIRST_REPORTS_LOAD = "lastreports";

	/**
	 * Codes 0 to 2 manage the client list and are handled inside mIncomingHandler. Codes 3 to 14
	 * are requests passed on to handleMessage, and tasks reply to clients with the same codes, so
	 * a client can match a reply to its request.
	 */
	public static final int MSG_REGISTER_CLIENT = 0;
	public static final int MSG_UNREGISTER_CLIENT = 1;
	public static final int MSG_UNREGISTER_ALL = 2;
	public static final int ACTION_SYMP_NEW = 3;
	public static final int ACTION_SYMP_UPDATE = 4;
	public static final int ACTION_SYMP_DELETE = 5;
	public static final int ACTION_ACTIVITY_NEW = 6;
	public static final int ACTION_ACTIVITY_UPDATE = 7;
	public static final int ACTION_ACTIVITY_DELETE = 8;
	/**
	 * Only sent to clients, never handled here, after a download or batch sync has rewritten many
	 * rows, so bound screens reload.
	 */
	public static final int ACTION_MULTIPLE = 9;

	/**
	 * ACTION_RECORD_LIST carries a Long time in msg.obj; the other record codes carry a Record.
	 */
	public static final int ACTION_RECORD_LIST = 10;
	public static final int ACTION_RECORD_NEW = 11;
	public static final int ACTION_RECORD_UPDATE = 12;
	public static final int ACTION_RECORD_DELETE = 13;
	
	/**
	 * Requests a sync pass; the connectivity receiver also raises it when the device comes back
	 * online.
	 */
	public static final int ACTION_SYNC = 14;

	/**
	 * Reply Messengers of bound clients in registration order; index 0 receives the original
	 * message in sendMessageToClients, the rest get copies.
	 */
	private ArrayList<Messenger> mClients = new ArrayList<Messenger>();
	/**
	 * Running tasks, guarded by synchronizing on the list itself. A task must be removed through
	 * nextTask when it ends, or the stop check never sees an empty list.
	 */
	private ArrayList<AsyncTask<Void, Integer, Boolean>> tasks = new ArrayList<AsyncTask<Void, Integer, Boolean>>();
	/**
	 * True while a ReportsDetailedLoader built by the one-argument constructor is pending;
	 * handleMessage skips ACTION_RECORD_LIST requests meanwhile, so no second report fetch starts.
	 */
	private boolean isSyncingReports = false;
	/**
	 * Last seen connectivity state, seeded in onStartCommand and flipped by the receiver. Loaders
	 * read it when built and create a ProgressNotification only while online.
	 */
	private boolean isOnline = false;

	/**
	 * Acts only on a change of state: offline to online runs a sync pass through the handler,
	 * online to offline just clears the flag. Repeated broadcasts with an unchanged state do
	 * nothing.
	 */
	private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					ConnectivityManager.CONNECTIVITY_ACTION)) {
				if (Connectivity.isConnected(SymptomSyncService.this)
						&& !isOnline) {
					isOnline = true;
					// dispatchMessage runs the handler at once on the calling thread instead of
					// queueing; ACTION_SYSC is not one of the client codes, so it falls to the
					// default branch and reaches startSync.
					mIncomingHandler.dispatchMessage(Message.obtain(null,
							ACTION_SYNC, null));
				} else if (!Connectivity.isConnected(SymptomSyncService.this)
						&& isOnline) {
					isOnline = false;
				}
			}
		}
	};

	/**
	 * Handles client registration itself and hands every other code to the service's
	 * handleMessage.
	 */
	@SuppressLint("HandlerLeak")
	final Handler mIncomingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REGISTER_CLIENT:
				mClients.add(msg.replyTo);
				// Only the first client to register triggers a sync pass; later clients receive
				// the results of whatever is already running.
				if (mClients.size() == 1) {
					startSync();
				}
				break;
			case MSG_UNREGISTER_CLIENT:
				mClients.remove(msg.replyTo);
				// Stopping needs both lists empty; a client leaving while a task runs leaves the
				// stop to nextTask when that task ends.
				synchronized (tasks) {
					if (mClients.isEmpty() && tasks.isEmpty()) {
						stopSelf();
					}
				}
				break;
			case MSG_UNREGISTER_ALL:
				// Drops every client at once; the same stop rule as for a single unregister then
				// applies.
				mClients.clear();
				synchronized (tasks) {
					if (mClients.isEmpty() && tasks.isEmpty()) {
						stopSelf();
					}
				}
				break;
			default:
				SymptomSyncService.this.handleMessage(msg);
			}
		}
	};
	/**
	 * Binder handed to clients in onBind; messages sent through it arrive in mIncomingHandler.
	 */
	private final Messenger mMessenger = new Messenger(mIncomingHandler);

	@Override
	public IBinder onBind(Intent arg0) {
		return mMessenger.getBinder();
	}

	/**
	 * The task is listed before it starts, both inside the lock, so a stop check taking the same
	 * lock never sees an empty list between the two steps.
	 */
	private void addTask(AsyncTask<Void, Integer, Boolean> task) {
		synchronized (tasks) {
			tasks.add(task);
			task.execute();
		}
	}

	/**
	 * Called from each task's onPostExecute. A null task skips removal and only runs the stop
	 * check. Example: with one client bound, removing the last task keeps the service alive; with
	 * none bound it stops.
	 */
	private void nextTask(AsyncTask<Void, Integer, Boolean> task) {
		synchronized (tasks) {
			if (task != null) {
				tasks.remove(task);
			}			
			if (tasks.isEmpty() && mClients.isEmpty()) {
				stopSelf();
			}
		}
	}

	/**
	 * Matches the exact runtime class, not subclasses; used to keep a second loader or batch sync
	 * from starting.
	 */
	private boolean containsTask(Class<?> clazz) {
		synchronized (tasks) {
			for (AsyncTask<Void, Integer, Boolean> task : tasks) {
				if (task.getClass() == clazz) {
					return true;
				}
			}			
		}
		return false;
	}

	/**
	 * Starts at most one step of the sync chain per call: the full symptom download first, then
	 * the reports download, then batch syncs. Nothing starts while any of those three tasks is
	 * listed.
	 */
	private void startSync() {
		if (!containsTask(ActivitiesLoader.class)
				&& !containsTask(ReportsDetailedLoader.class)
				&& !containsTask(ActivitiesSync.class)) {
			Prefs pref = new Prefs(this);
			long lastUpdate = pref.getLong(LAST_SYNC_PREF);
			boolean synkedSymp = pref.getBoolean(FIRST_SYMP_LOAD, false);
			boolean synkedReports = pref.getBoolean(FIRST_REPORTS_LOAD, false);
			if (!synkedSymp) {
				addTask(new ActivitiesLoader(this));
			} else if (!synkedReports) {
				addTask(new ReportsDetailedLoader(this));
			} else if (System.currentTimeMillis() - lastUpdate > 1000) {
				addTask(new ActivitiesSync(this));
			}
		}
	}

	/**
	 * Each start refreshes the online flag and registers the connectivity receiver; a sync pass
	 * runs only when the intent asks for it. The return code is the superclass default.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		isOnline = Connectivity.isConnected(this);
		IntentFilter filter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mConnectivityReceiver, filter);
		if (checkStartSyncIntent(intent)) {
			startSync();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A null intent, a missing extra or a false value all give false.
	 */
	private boolean checkStartSyncIntent(Intent intent) {
		return intent != null && intent.hasExtra(ACTION_START_SYNC)
				&& intent.getBooleanExtra(ACTION_START_SYNC, false);

	}

	/**
	 * unregisterReceiver throws when the receiver is not registered, for example if onStartCommand
	 * never ran; that exception is dropped so destruction goes on.
	 */
	@Override
	public void onDestroy() {
		try {
			unregisterReceiver(mConnectivityReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	/**
	 * Dispatches the request codes the handler does not manage itself. Each request becomes one
	 * task and unknown codes are ignored; msg.obj must hold the type each case casts it to.
	 * mIncomingHandler does not read the return value.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// Symptom and activity codes share one task. msg.what is passed on so that the reply
		// carries the code of the request.
		case ACTION_SYMP_NEW:
		case ACTION_ACTIVITY_NEW:
			addTask(new SaveAsynktask(this, (TrackerActivity) msg.obj, msg.what));
			break;
		case ACTION_SYMP_UPDATE:
		case ACTION_ACTIVITY_UPDATE:
			addTask(new UpdateAsynktask(this, (TrackerActivity) msg.obj,
					msg.what));
			break;
		case ACTION_SYMP_DELETE:
		case ACTION_ACTIVITY_DELETE:
			addTask(new DeleteAsynktask(this, (TrackerActivity) msg.obj));
			break;

		// Skipped while the startup reports load runs; the Long in msg.obj is the time up to which
		// records are wanted.
		case ACTION_RECORD_LIST:
			if (!isSyncingReports) {
				addTask(new ReportsDetailedLoader(this, (Long) msg.obj));
			}
			break;
		case ACTION_RECORD_NEW:
			addTask(new SaveRecordAsynktask(this, (Record) msg.obj,
					ACTION_RECORD_NEW));
			break;
		case ACTION_RECORD_UPDATE:
			addTask(new UpdateRecordAsynktask(this, (Record) msg.obj,
					ACTION_RECORD_UPDATE));
			break;
		case ACTION_RECORD_DELETE:
			addTask(new DeleteRecordAsynktask(this, (Record) msg.obj));
			break;
		// Same guard as at registration: nothing starts if a loader or batch sync is already
		// listed.
		case ACTION_SYNC:
			startSync();
			break;
		}

		return false;
	}

	/**
	 * Wraps the code and payload in a Message and broadcasts it to all clients.
	 */
	public void sendMessageToClients(int msgSignal, Object obj) {
		Message msg = Message.obtain(null, msgSignal, obj);
		sendMessageToClients(msg);
	}

	/**
	 * Each client from index 1 up gets its own copy, made before the original is handed over, and
	 * client 0 gets the original last. Example: three clients receive copy, copy, original. Null
	 * entries past index 0 are skipped; with no clients nothing is sent.
	 */
	public void sendMessageToClients(Message msg) {
		if (mClients.size() != 0) {
			if (mClients.size() > 1) {
				for (int i = 1; i < mClients.size(); i++) {
					if (mClients.get(i) != null) {
						sendMessage(mClients.get(i), Message.obtain(msg));
					}
				}
			}

			sendMessage(mClients.get(0), msg);
		}
	}

	public void sendMessageToClients(int msgSignal) {
		sendMessageToClients(Message.obtain(null, msgSignal));
	}

	/**
	 * A RemoteException, raised when the client's process is gone, is dropped; the Messenger stays
	 * in mClients.
	 */
	private void sendMessage(Messenger msgr, Message msg) {
		try {
			msgr.send(msg);
		} catch (RemoteException e) {
		}

	}

	/**
	 * First-run download of every symptom definition into symptoms_table as uploaded rows; when it
	 * finishes, the reports loader is always queued next. doInBackground returns null on an auth
	 * error, false when the server gave no body and true after parsing.
	 */
	private class ActivitiesLoader extends AsyncTask<Void, Integer, Boolean> {
		private Context context;
		private ProgressNotification notification;

		public ActivitiesLoader(Context context) {
			this.context = context;
			// The notification exists only if the device was online when the task was built;
			// onPostExecute dismisses it only if it was made.
			if (isOnline) {
				notification = new ProgressNotification(context);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Controller controller = Controller.getInstance();
			Response resp = controller.getActivities(context);
			// null marks an auth error, which onPostExecute treats like a failure: the first-load
			// flag stays unset.
			if (resp.getError() != null && resp.getError().contains("auth error")) {
				return null;
			}
			if (resp.getResponse() == null) {
				return false;
			}
			parseActivities(resp.getResponse());
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (notification != null) {
				notification.dismiss();
			}
			// Only a true result sets FIRST_SYMP_LOAD and tells clients to reload; null or false
			// leaves the flag unset, so the next startSync tries this loader again.
			if (result != null && result) {
				sendMessageToClients(ACTION_MULTIPLE);
				Prefs prefs = new Prefs(context);
				prefs.putBoolean(FIRST_SYMP_LOAD, true);
			}
			// The reports load is chained whether or not the symptom load succeeded, before this
			// task ends, so the service does not stop in between.
			addTask(new ReportsDetailedLoader(context));
			nextTask(this);
		}

		/**
		 * Column order must match the values array built in prepareInsertToDb element by element.
		 */
		String[] sympColumns = new String[] { "symp_id", "symp_name", "symp_activity",
				"symp_description", "symp_definer_id", "symp_label0", "symp_label1",
				"symp_label2", "symp_label3", "symp_label4", "symp_unit0", "symp_unit1",
				"symp_unit2", "symp_unit3", "symp_unit4", "symp_parameter0",
				"symp_parameter1", "symp_parameter2", "symp_parameter3",
				"symp_parameter4", "symp_was_uploaded", "symp_upload_action",
				"symp_update_time", "symp_datatype", "symp_in_process", "symp_revision" };

		/**
		 * Queues every array entry in one DBMethods batch and writes them with a single
		 * executeInsertOnDb call. A malformed entry throws out of the loop before the write, so
		 * nothing from that response is stored.
		 */
		private void parseActivities(String response) {
			try {
				JSONArray array = new JSONArray(response);
				DBMethods dbm = new DBMethods();
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					prepareInsertToDb(dbm, obj);
				}
				Database db = Database.getInstance(getApplicationContext());
				dbm.executeInsertOnDb(db);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Maps one server symptom to a row. symp_disorder fills the symp_activity column; the
		 * fixed 1, 0, 0 mark the row uploaded, with no pending action and a zero update time, and
		 * in_process is 0. getLong and getInt throw on a missing required field, while optString
		 * gives an empty string.
		 */
		private void prepareInsertToDb(DBMethods dbm, JSONObject obj)
				throws JSONException {
			JSONObject objParams = obj.getJSONObject("symp_parameters");
			Object[] values = new Object[] { obj.getLong("symp_id"),
					obj.optString("symp_name"), obj.getInt("symp_disorder"),
					obj.optString("symp_description"),
					obj.getInt("symp_definerid"), obj.optString("symp_label_p0"),
					obj.optString("symp_label_p1"),
					obj.optString("symp_label_p2"),
					obj.optString("symp_label_p3"),
					obj.optString("symp_label_p4"),
					obj.optString("symp_unit_p0"),
					obj.optString("symp_unit_p1"),
					obj.optString("symp_unit_p2"),
					obj.optString("symp_unit_p3"),
					obj.optString("symp_unit_p4"), getParam("0", objParams),
					getParam("1", objParams), getParam("2", objParams),
					getParam("3", objParams), getParam("4", objParams), 1, 0,
					0, obj.getInt("symp_datatypeid"), 0, obj.optLong("revision")};
			dbm.appendInsert("symptoms_table", values, sympColumns);
		}

		/**
		 * Converts one parameter definition to the local JSON form: type list becomes 0 with its
		 * items as an array, number becomes 1, anything else 2, and the label is copied. Example:
		 * {type:list, items:{1:a, 2:b}, label:x} gives {type:0, items:[a,b], label:x}. A missing
		 * slot or a parse error gives an empty string.
		 */
		private String getParam(String num, JSONObject obj) {
			if (!obj.has(num)) {
				return "";
			}

			try {
				JSONObject objParam = obj.getJSONObject(num);
				JSONObject result = new JSONObject();
				String type = objParam.optString("type");
				if (type.equals("list")) {
					result.put("type", 0);
					JSONObject items = objParam.getJSONObject("items");
					JSONArray itemsResult = new JSONArray();
					// Items are read by the keys 1 to n, where n is the key count, and stored at 0
					// to n-1; a key missing from that range stores an empty string.
					for (int i = 1; i <= items.length(); i++) {
						itemsResult.put(i - 1, items.optString(String.valueOf(i)));
					}
					result.put("items", itemsResult);
				} else if (type.equals("number")) {
					result.put("type", 1);
				} else {
					result.put("type", 2);
				}
				result.put("label", objParam.optString("label"));
				return result.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return "";

		}
	}

	/**
	 * Creates a symptom or activity. A local row is inserted under a temporary id and clients are
	 * notified. The item is then posted to the server, and on success the row takes the server id,
	 * is marked uploaded and clients are notified again. action is the request code sent back with
	 * each notice.
	 */
	private class SaveAsynktask extends AsyncTask<Void, Integer, Boolean> {

		private Response resp;
		private TrackerActivity activity;
		private int action;
		private Context context;

		public SaveAsynktask(Context context, TrackerActivity activity,
				int action) {
			this.activity = activity;
			this.action = action;
			this.context = context;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			nextTask(this);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Writing before the network call lets clients show the item at once. The row gets
			// in_process 1, which keeps the batch sync from sending it while this request is open.
			updateDatabase(-1);
			Controller controller = Controller.getInstance();
			resp = controller.getSaveSymptom(context, activity, true);
			if (resp.getError() == null) {
				try {
					JSONObject obj = new JSONObject(resp.getResponse());
					if (obj.has("id")) {
						long id = obj.optLong("id", -1);
						// A missing, negative or non-numeric id counts as failure.
						if (id >= 0) {
							updateDatabase(id);
							activity.setSympId(id);
							return true;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Reached on a server error, bad JSON or no usable id; clearing in_process hands the
			// still-pending row to the next batch sync.
			updateDatabaseFailed();
			return false;
		}

		/**
		 * Finds the row by the temporary id, which the activity still holds after a failure.
		 */
		private void updateDatabaseFailed() {
			if (activity != null) {
				Database db = Database.getInstance(getApplicationContext());
				ContentValues cv = new ContentValues();
				cv.put("symp_in_process", 0);
				db.update("symptoms_table", "symp_id=="
						+ activity.getSympId(), cv);
			}

		}

		/**
		 * A negative id means the first, local write; a non-negative id is the server's
		 * confirmation. Both paths end by notifying clients, and nothing happens for a null
		 * activity.
		 */
		private void updateDatabase(long id) {
			if (activity != null) {
				ContentValues cv = TrackerActivity.getSymptomCV(activity);
				Database db = Database.getInstance(getApplicationContext());
				if (id < 0) {
					activity.setUpdateAction(1);
					cv.put("symp_was_uploaded", 0);
					cv.put("symp_upload_action", 1);
					// temporary local id, above the highest one stored
					Cursor searchId = db.query("symptoms_table",
							new String[] { "symp_id" }, null, null, null, null,
							"symp_id DESC");
					// Example: a highest stored symp_id of 57 gives 1057; an empty table gives
					// 1000.
					long newId = 1000;
					if (searchId != null && searchId.moveToFirst()) {
						newId = 1000 + searchId.getLong(0);
					}
					if (searchId != null) {
						searchId.close();
					}
					cv.put("symp_id", newId);
					cv.put("symp_update_time", System.currentTimeMillis());
					cv.put("symp_revision", activity.getRevision());
					cv.put("symp_in_process", 1);
					activity.setSympId(newId);
					db.insert("symptoms_table", cv);
				} else {
					// The where clause uses the temporary id still held by the activity, and
					// symp_id in cv moves the row to the server id in the same update.
					activity.setUpdateAction(0);
					cv.put("symp_was_uploaded", 1);
					cv.put("symp_upload_action", 0);
					cv.put("symp_id", id);
					cv.put("symp_update_time", System.currentTimeMillis());
					cv.put("symp_in_process", 0);
					db.update("symptoms_table", "symp_id=="
							+ activity.getSympId(), cv);
				}
				publishProgress(action);
			}
		}

		/**
		 * Runs for each publishProgress and sends the request code with the activity object to
		 * every client.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			sendMessageToClients(values[0], activity);
			super.onProgressUpdate(values);
		}

	}

	/**
	 * Edits a symptom or activity: marks the local row pending and notifies clients, saves to the
	 * server, then on a usable id stores the server id, clears the pending state and notifies
	 * again. On failure the row keeps was_uploaded 0, the state getData selects for the batch sync
	 * when in_process is 0.
	 */
	private class UpdateAsynktask extends AsyncTask<Void, Integer, Boolean> {

		private Response resp;
		private TrackerActivity activity;
		private int action;
		private Context context;

		public UpdateAsynktask(Context context, TrackerActivity activity,
				int action) {
			this.activity = activity;
			this.action = action;
			this.context = context;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			nextTask(this);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			updateDB();
			Controller controller = Controller.getInstance();
			// An item the server already has is saved as an edit; one that never reached it is
			// sent as a new save, matching the create action updateDB keeps for it.
			if (activity.isUploaded()) {
				resp = controller.getSaveSymptom(context, activity, false);
			} else {
				resp = controller.getSaveSymptom(context, activity, true);
			}
			if (resp.getError() == null) {
				try {
					JSONObject obj = new JSONObject(resp.getResponse());
					if (obj.has("id")) {
						long id = obj.optLong("id", -1);
						if (id >= 0) {
							// The row is found by the id still held by the activity, so it takes
							// the server id only after this call.
							confirmDB(id);
							activity.setSympId(id);
							return true;
						}
					}
				} catch (JSONException e) {
				}
			}

			return false;
		}

		/**
		 * A never-uploaded item stays a pending create (action 1), so the batch sync still sends a
		 * create; only uploaded items become action 2 updates.
		 */
		private void updateDB() {
			ContentValues cv = TrackerActivity.getSymptomCV(activity);
			Database db = Database.getInstance(getApplicationContext());
			activity.setUpdateAction(2);
			cv.put("symp_was_uploaded", 0);
			if (activity.isUploaded()) {
				cv.put("symp_upload_action", 2);
			} else {
				cv.put("symp_upload_action", 1);
			}
			cv.put("symp_update_time", System.currentTimeMillis());
			cv.put("symp_revision", activity.getRevision());
			db.update("symptoms_table", "symp_id == " + activity.getSympId(),
					cv);
			publishProgress(action);
		}

		/**
		 * The row is found by the activity's current id, and symp_id in cv sets the server id in
		 * the same statement.
		 */
		private void confirmDB(long id) {
			ContentValues cv = TrackerActivity.getSymptomCV(activity);
			Database db = Database.getInstance(getApplicationContext());
			activity.setUpdateAction(0);
			cv.put("symp_was_uploaded", 1);
			cv.put("symp_upload_action", 0);
			cv.put("symp_id", id);
			db.update("symptoms_table", "symp_id == " + activity.getSympId(),
					cv);
			publishProgress(action);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			sendMessageToClients(values[0], activity);
			super.onProgressUpdate(values);
		}

	}

	/**
	 * Deletes a symptom or activity: marks its row with delete action 3 and notifies clients, then
	 * removes the row once the server confirms, or at once for an item that exists only locally.
	 */
	private class DeleteAsynktask extends AsyncTask<Void, Integer, Boolean> {

		private Context context;
		private TrackerActivity activity;

		public DeleteAsynktask(Context context, TrackerActivity activity) {
			this.context = context;
			this.activity = activity;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			nextTask(this);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			updateDB();
			// An item that only exists locally (pending create) is not sent to the server, and its
			// row is deleted at once. Otherwise the row is kept with upload_action 3 until the
			// server confirms, so a failed delete is retried by the next batch sync.
			if (activity.getUpdateAction() != 1) {
				Controller controller = Controller.getInstance();
				Response resp = controller.getDeleteSymptom(context,
						activity.getSympId());
				if (resp.getError() == null) {
					confirmDelete();
					return true;
				} else {
					return false;
				}
			} else {
				confirmDelete();
				return true;
			}
		}

		/**
		 * Progress is published only if a row matched, so clients are not told of deleting an item
		 * the table lacks.
		 */
		private void updateDB() {
			if (activity != null) {
				String where = "symp_id == " + activity.getSympId();
				ContentValues cv = new ContentValues();
				cv.put("symp_update_time", System.currentTimeMillis());
				cv.put("symp_revision", activity.getRevision());
				cv.put("symp_was_uploaded", 0);
				cv.put("symp_upload_action", 3);

				int deletedNumber = Database.getInstance(getApplicationContext())
						.update("symptoms_table", where, cv);
				if (deletedNumber > 0) {
					publishProgress();
				}
			}
		}

		/**
		 * Also marks the object itself as deleted, so clients holding it see action 3.
		 */
		private void confirmDelete() {
			String where = "symp_id == " + activity.getSympId();
			activity.setUpdateAction(3);
			Database.getInstance(getApplicationContext()).delete(
					"symptoms_table", where);
		}

		/**
		 * The reply code comes from the object's kind, because this task is not given msg.what.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			int i = activity.isActivity() ? ACTION_ACTIVITY_DELETE
					: ACTION_SYMP_DELETE;
			sendMessageToClients(i, activity);
		}

	}

	/**
	 * Creates a record. The row is written locally under a temporary id and clients are notified;
	 * the server save follows only if the record's symptom is already uploaded. Otherwise the row
	 * stays pending for the batch sync, which can send it inside its symptom's create.
	 */
	private class SaveRecordAsynktask extends AsyncTask<Void, Integer, Boolean> {

		private Response resp;
		private Context context;
		private Record record;

		public SaveRecordAsynktask(Context context, Record rec, int action) {
			this.context = context;
			this.record = rec;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			nextTask(this);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			
			boolean isActivityUploaded = isActivityUploaded();
			updateDatabase(-1, isActivityUploaded);
			
			// A symptom not yet on the server has no server id to attach the record to, so the
			// call is skipped and true returned.
			if (!isActivityUploaded){
				return true;
			}
			
			Controller controller = Controller.getInstance();
			// The last argument -1 asks the server for a new record.
			resp = controller.getSaveRecord(context,
					record.getServerDate("yyyy-MM-dd"), record.getSympId(),
					record.getParameters(), record.getNote(), -1);
			if (resp.getError() == null) {
				try {
					JSONObject obj = new JSONObject(resp.getResponse());
					if (obj.has("id")) {
						long id = obj.optLong("id", -1);
						if (id >= 0) {
							updateDatabase(id, true);
							return true;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			updateDatabaseFailed();
			return false;
		}
		
		/**
		 * Clears in_process so the batch sync picks the row up; the row is found by the temporary
		 * id, since no server id was set.
		 */
		private void updateDatabaseFailed(){
			if (record != null) {
				Database db = Database.getInstance(getApplicationContext());
				ContentValues cv = new ContentValues();
				cv.put("tr_record_in_process", 0);
				db.update("records_table", "tr_id==" + record.getId(), cv);
			}
		}
		
		/**
		 * Looks up the parent symptom's upload flag by the record's symp id. Example: a row with
		 * symp_was_uploaded 1 gives true. If no row has that id, the newest symptom with the
		 * record's name is used and its id is copied into the record. No match at all gives false.
		 */
		private boolean isActivityUploaded(){
			boolean result = false;
			if (record != null) {
				Database db = Database.getInstance(getApplicationContext());
				Cursor cur = db.query("symptoms_table", new String[]{"symp_was_uploaded"}, "symp_id=" + record.getSympId(), null, null, null, null);
				if (cur != null && cur.moveToFirst()){
					if (cur.getInt(0) == 1){
						result = true;
					} else {
						result = false;
					}
				} else {
					if (cur != null) {
						cur.close();
					}
					// fall back to the newest symptom with the same name
					cur = db.query("symptoms_table", new String[]{"symp_id", "symp_was_uploaded"}, "symp_name=?", new String[]{String.valueOf(record.getSympName())}, null, null, "symp_id DESC");
					if (cur != null && cur.moveToFirst()){
						record.setSympId(cur.getLong(0));
						if (cur.getInt(1) == 1){
							result = true;
						} else {
							result = false;
						}
					}
				}
				if (cur != null) {
					cur.close();
				}
			} 
			return result;
		}

		/**
		 * The first call (negative id) inserts the row, with in_process 1 only if a server call
		 * follows, else 0 so the batch sync takes it. The second call moves the row to the server
		 * id and marks it uploaded.
		 */
		private void updateDatabase(long id, boolean isActivityUploaded) {
			if (record != null) {
				ContentValues cv = record.getRecordCV();
				Database db = Database.getInstance(getApplicationContext());
				if (id < 0) {
					record.setUpdateAction(1);
					record.setUploaded(0);
					cv.put("tr_record_uploaded", 0);
					cv.put("tr_record_upload_action", 1);
					// temporary local id, above the highest one stored
					Cursor searchId = db.query("records_table",
							new String[] { "tr_id" }, null, null, null, null,
							"tr_id DESC");
					// Example: a highest tr_id of 240 gives 1240; an empty table gives 1000.
					long newId = 1000;
					if (searchId != null && searchId.moveToFirst()) {
						newId = 1000 + searchId.getLong(0);
					}
					if (searchId != null) {
						searchId.close();
					}
					cv.put("tr_id", newId);
					cv.put("tr_modified", System.currentTimeMillis());
					cv.put("tr_record_revision", record.getRevision());
					if (isActivityUploaded){
						cv.put("tr_record_in_process", 1);
					} else {
						cv.put("tr_record_in_process", 0);
					}
					record.setId(newId);
					db.insert("records_table", cv);
				} else {
					record.setUpdateAction(0);
					record.setUploaded(1);
					cv.put("tr_record_uploaded", 1);
					cv.put("tr_record_upload_action", 0);
					cv.put("tr_id", id);
					cv.put("tr_modified", System.currentTimeMillis());
					cv.put("tr_record_revision", record.getRevision());
					cv.put("tr_record_in_process", 0);
					db.update("records_table", "tr_id==" + record.getId(),
							cv);
					// The id is replaced only after the update, because the where clause needs the
					// temporary id.
					record.setId(id);
				}
				publishProgress(ACTION_RECORD_NEW);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			sendMessageToClients(values[0], record);
			super.onProgressUpdate(values);
		}

	}

	/**
	 * Edits a record: marks the row pending and notifies clients, saves it to the server, then on
	 * a usable id marks the row uploaded under that id and notifies again. A failure leaves the
	 * row pending.
	 */
	private class UpdateRecordAsynktask extends AsyncTask<Void, Integer, Boolean> {

		private Response resp;
		private Record record;
		private int action;
		private Context context;

		public UpdateRecordAsynktask(Context context, Record record, int action) {
			this.record = record;
			this.action = action;
			this.context = context;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			nextTask(this);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			updateDB();
			Controller controller = Controller.getInstance();
			// A record that never reached the server is sent as a create (id -1).
			resp = controller.getSaveRecord(context,
					record.getServerDate("yyyy-MM-dd"), record.getSympId(),
					record.getParameters(), record.getNote(), record.getUploaded() == 1 ? record.getId() : -1);
			if (resp.getError() == null) {
				try {
					JSONObject obj = new JSONObject(resp.getResponse());
					if (obj.has("id")) {
						long id = obj.optLong("id", -1);
						if (id >= 0) {
							confirmDB(id);
							return true;
						}
					}
				} catch (JSONException e) {
				}
			}

			return false;
		}

		/**
		 * A record not yet uploaded stays a pending create (action 1), so the batch sync sends a
		 * create for it.
		 */
		private void updateDB() {
			ContentValues cv = record.getRecordCV();
			Database db = Database.getInstance(getApplicationContext());
			record.setUpdateAction(2);
			cv.put("tr_record_uploaded", 0);
			if (record.getUploaded() == 1) {
				cv.put("tr_record_upload_action", 2);
			} else {
				cv.put("tr_record_upload_action", 1);
			}
			cv.put("tr_modified", System.currentTimeMillis());
			cv.put("tr_record_revision", record.getRevision());
			db.update("records_table", "tr_id==" + record.getId(), cv);
			publishProgress(action);
		}

		/**
		 * The row moves to the server id through cv; the record object's own id is left unchanged.
		 */
		private void confirmDB(long id) {
			ContentValues cv = record.getRecordCV();
			Database db = Database.getInstance(getApplicationContext());
			record.setUpdateAction(0);
			cv.put("tr_record_uploaded", 1);
			cv.put("tr_record_upload_action", 0);
			cv.put("tr_id", id);
			db.update("records_table", "tr_id==" + record.getId(), cv);
			publishProgress(action);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			sendMessageToClients(values[0], record);
			super.onProgressUpdate(values);
		}

	}

	/**
	 * Deletes a record: marks its row with action 3 and notifies clients, asks the server to
	 * delete it and removes the row once the server confirms. A record still pending create
	 * (action 1) is not sent; the object is only marked 3 and true returned.
	 */
	private class DeleteRecordAsynktask extends AsyncTask<Void, Integer, Boolean> {

		private Context context;
		private Record record;

		public DeleteRecordAsynktask(Context context, Record record) {
			this.context = context;
			this.record = record;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			nextTask(this);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			updateDB();
			if (record.getUpdateAction() != 1) {
				Controller controller = Controller.getInstance();
				Response resp = controller.getDeleteRecord(context,
						record.getId());
				Log.i("TAG", "Delete record: " + record.getId());
				if (resp.getError() == null) {
					confirmDelete();
					return true;
				} else {
					return false;
				}
			} else {
				record.setUpdateAction(3);
				return true;
			}
		}

		/**
		 * Clients are told only when a row matched.
		 */
		private void updateDB() {
			if (record != null) {
				String where = "tr_id==" + record.getId();
				ContentValues cv = new ContentValues();
				cv.put("tr_modified", System.currentTimeMillis());
				cv.put("tr_record_revision", record.getRevision());
				cv.put("tr_record_uploaded", 0);
				cv.put("tr_record_upload_action", 3);

				int deletedNumber = Database.getInstance(getApplicationContext())
						.update("records_table", where, cv);
				if (deletedNumber > 0) {
					publishProgress();
				}
			}
		}

		private void confirmDelete() {
			String where = "tr_id==" + record.getId();
			record.setUpdateAction(3);
			Database.getInstance(getApplicationContext()).delete("records_table",
					where);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			sendMessageToClients(ACTION_RECORD_DELETE, record);
		}

	}

	/**
	 * Downloads records for the span from the stored details_last time to a requested time,
	 * replacing local copies by id. The server is called only if the requested time is later than
	 * details_last; on success details_last moves forward to it and clients are told to reload. A
	 * null result means failure.
	 */
	private class ReportsDetailedLoader extends
			AsyncTask<Void, Integer, Boolean> {

		private String startTime;
		private String endTime;
		private boolean isUpdateNeeded = false;
		private Context context;
		private long startLongTime;
		private long endLongTime;
		private Response resp;
		private ProgressNotification notification;
		private boolean isCancelled;

		/**
		 * Example: details_last 100 and startTime 200 need a request, with both times formatted by
		 * Util.getFormattedDate; startTime 50 needs none, and the task then returns true without
		 * touching preferences.
		 */
		public ReportsDetailedLoader(Context context, long startTime) {
			this.context = context;
			long temp = new Prefs(context).getLong("details_last");
			isUpdateNeeded = temp < startTime;
			if (isUpdateNeeded) {
				startLongTime = startTime;
				endLongTime = temp;
				this.startTime = Util.getFormattedDate(startLongTime, "-");
				endTime = Util.getFormattedDate(endLongTime, "-");
			}
		}

		/**
		 * Startup form: asks for records up to now, shows a notification when online and raises
		 * isSyncingReports until onPostExecute.
		 */
		public ReportsDetailedLoader(Context context) {
			this(context, System.currentTimeMillis());
			if (isOnline) {
				notification = new ProgressNotification(context);
			}
			isSyncingReports = true;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if (isUpdateNeeded) {
				Controller controller = Controller.getInstance();
				// The date of the stored time is passed first and the date of the requested time
				// second.
				resp = controller.getReportsDetailed(context, endTime, startTime);
				if (resp.getError() == null) {
					try {
						JSONArray array = new JSONArray(resp.getResponse());
						parseRecords(array);
					} catch (JSONException e) {
						// Bad JSON gives null, the same as a server error, so no preference
						// changes.
						return null;
					}
					return true;
				}
				return null;
			} else {
				return true;
			}
		}

		/**
		 * Sets the flag that makes onPostExecute skip its result handling and nextTask.
		 */
		@Override
		protected void onCancelled() {
			isCancelled = true;
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// isSyncingReports and the notification are cleared whatever the result; the remaining
			// work runs only if the task was not cancelled.
			isSyncingReports = false;
			if (notification != null) {
				notification.dismiss();
			}
			if (!isCancelled) {
				try {
					if (isUpdateNeeded) {
						if (result != null && result) {
							Prefs pref = new Prefs(context);
							pref.putBoolean(FIRST_REPORTS_LOAD, true);
							long temp = pref.getLong("details_last");
							// details_last only moves forward; a later value written meanwhile is
							// kept.
							if (temp < startLongTime) {
								pref.putLong("details_last", startLongTime);
							}
							// Bound screens reload once records have arrived. Only then: the
							// reports screen asks for records again on each reload.
							sendMessageToClients(ACTION_MULTIPLE);
						}
					}
				} catch (Exception e) {
				}
				nextTask(this);
			}
		}

		/**
		 * Column order must match the values array in prepareInsertRecordToDb.
		 */
		String[] recordsColumns = new String[] { "tr_id", "tr_account_id",
				"tr_symp_id", "tr_symp_date", "tr_symp_p1",
				"tr_symp_p2", "tr_symp_p3", "tr_symp_p4",
				"tr_symp_p5", "tr_notes", "tr_modified",
				"tr_record_uploaded", "tr_record_upload_action", "tr_record_in_process",
				"tr_record_revision" };
		/**
		 * Record dates in this response carry the day only.
		 */
		SimpleDateFormat serverDateFormat = new SimpleDateFormat("yyyy-MM-dd");

		/**
		 * Stored copies of every received id are deleted first and the batch is inserted after, so
		 * an existing record is replaced, not duplicated. A malformed entry throws before either
		 * step runs.
		 */
		private void parseRecords(JSONArray array) {
			try {
				DBMethods dbm = new DBMethods();
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					prepareInsertRecordToDb(dbm, obj);
				}
				Database db = Database.getInstance(getApplicationContext());
				executeDeleteRecords(db);
				dbm.executeInsertOnDb(db);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Fixed values: account 0, modified 0, uploaded 1, no pending action, not in process. If
		 * the date cannot be parsed, the current time is stored.
		 */
		private void prepareInsertRecordToDb(DBMethods dbm, JSONObject obj)
				throws JSONException {
			long id = obj.getLong("id");
			prepareRecordToDelete(id);
			Date convertedDate = new Date();
			try {
				convertedDate = serverDateFormat.parse(obj.optString(
						"symp_date", "0000-00-00"));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			long date = convertedDate.getTime();
			Object[] values = new Object[] { id, 0, obj.getLong("symp_id"),
					date, obj.optString("symp_p1"), obj.optString("symp_p2"),
					obj.optString("symp_p3"), obj.optString("symp_p4"),
					obj.optString("symp_p5"), obj.optString("notes"), 0, 1, 0, 0,
					obj.optLong("revision") };
			dbm.appendInsert("records_table", values, recordsColumns);
		}

		/**
		 * Id filter built while parsing and run once by executeDeleteRecords; the count tells
		 * whether the next id needs an OR.
		 */
		private int deleteRecordCount;
		private StringBuilder deleteRecordQuery = new StringBuilder();

		/**
		 * Example: ids 5 then 9 build tr_id==5 OR tr_id==9.
		 */
		private void prepareRecordToDelete(long id) {
			if (deleteRecordCount != 0) {
				deleteRecordQuery.append(" OR ");
			}
			deleteRecordQuery.append("tr_id").append("==" + id);
			deleteRecordCount++;
		}

		/**
		 * Nothing runs for an empty filter; after running, the filter is reset so a later batch
		 * starts fresh.
		 */
		private void executeDeleteRecords(Database db) {
			if (deleteRecordCount != 0) {
				db.delete("records_table", deleteRecordQuery.toString());
				deleteRecordCount = 0;
				deleteRecordQuery = new StringBuilder();
			}
		}
	}

	/**
	 * Two-way batch sync. getData turns pending rows into create, update and delete actions, and
	 * the server call sends them with the last sync timestamp and revision. The response's
	 * symptoms and records replace local copies, its deleted lists remove rows, and on success the
	 * new timestamp, revision and details_last are stored.
	 */
	private class ActivitiesSync extends AsyncTask<Void, Integer, Boolean> {

		private Context context;
		private ProgressNotification notification;
		private long syncTimestamp;
		private long revision = 0;

		public ActivitiesSync(Context context) {
			if (isOnline) {
				notification = new ProgressNotification(context);
			}
			this.context = context;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Prefs prefs = new Prefs(getApplicationContext());
			long lastSyncInSeconds = prefs.getLong(LAST_SYNC_PREF);
			long lastRevision = prefs.getLong(LAST_SYNC_REVISION_PREF);
			JSONArray data = getData();
			Log.i("TAG", "Sync data: " + data);
			Controller controller = Controller.getInstance();
			Response resp = controller.getSync(context, lastSyncInSeconds,
					lastRevision, data);
			// null marks an auth error; like false, it leaves the stored sync state unchanged.
			if (resp.getError() != null && resp.getError().contains("auth error")) {
				return null;
			}
			if (resp.getResponse() == null) {
				return false;
			}

			try {
				JSONObject response = new JSONObject(resp.getResponse());
				revision = response.optLong("revision");
				try {
					// A missing or non-numeric timestamp leaves syncTimestamp at its earlier
					// value, 0 for a new task.
					syncTimestamp = Long.parseLong(response.getString("timestamp"));
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The uploaded rows are queued for deletion before the parse steps because those
				// steps run the queued deletes; the server's copies then take their place. A
				// missing array key throws and returns false, after earlier steps may already have
				// written.
				dropPrevious();
				parseActivities(response.getJSONArray("symptoms"));
				parseDeleted(response.getJSONArray("deleted_symptoms"), true);
				parseRecords(response.getJSONArray("records"));
				parseDeleted(response.getJSONArray("deleted_records"), false);
				return true;
			} catch (JSONException e) {
			}
			return false;
		}

		/**
		 * Only positive ids are queued; the rows are removed later by executeDeleteSymptoms and
		 * executeDeleteRecords inside the parse steps.
		 */
		private void dropPrevious() {
			if (symptoms != null && !symptoms.isEmpty()) {
				for (TrackerActivity act : symptoms) {
					if (act.getSympId() > 0) {
						prepareActivityToDelete(act.getSympId());
					}
				}
			}
			if (records != null && !records.isEmpty()) {
				for (Record act : records) {
					if (act.getId() > 0) {
						prepareRecordToDelete(act.getId());
					}
				}
			}
		}

		/**
		 * Pending rows collected by getData and kept for dropPrevious once the response arrives.
		 */
		ArrayList<TrackerActivity> symptoms;
		ArrayList<Record> records;

		/**
		 * Rows with in_process 1 belong to a per-item task still waiting on the server and are
		 * left out. Symptom actions come first, then records; an action that fails to build is
		 * dropped, and rows with any other action code add nothing.
		 */
		private JSONArray getData() {
			symptoms = new ArrayList<TrackerActivity>();
			JSONArray result = new JSONArray();
			ArrayList<Long> sympCreatedIds = new ArrayList<Long>();
			Database db = Database.getInstance(getApplicationContext());
			Cursor values = db.query("symptoms_table", "symp_was_uploaded==0 AND "
					+ "symp_in_process==0");
			if (values != null && values.moveToFirst()) {
				do {
					TrackerActivity symptom = TrackerActivity.getFromCursor(
							values, false);
					symptoms.add(symptom);
				} while (values.moveToNext());
			}
			if (values != null) {
				values.close();
			}

			records = new ArrayList<Record>();
			Cursor valuesRec = db.query("records_table", "tr_record_uploaded==0 AND "
					+ "tr_record_in_process==0");
			if (valuesRec != null && valuesRec.moveToFirst()) {
				do {
					Record rec = Record.getFromCursor(valuesRec);
					records.add(rec);
				} while (valuesRec.moveToNext());
			}
			if (valuesRec != null) {
				valuesRec.close();
			}

			// upload actions: 1 create, 2 update, 3 delete
			for (TrackerActivity symptom : symptoms) {
				JSONObject object = null;
				switch (symptom.getUpdateAction()) {
				case 1:
					try {
						sympCreatedIds.add(symptom.getSympId());
						object = getInsert(symptom, records);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case 2:
					try {
						object = getUpdate(symptom);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case 3:
					try {
						object = getDelete(symptom);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}
				if (object != null) {
					result.put(object);
				}
			}

			for (Record record : records) {
				JSONObject object = null;
				switch (record.getUpdateAction()) {
				case 1:
					try {
						// records of newly created symptoms are sent with the symptom
						if (!contains(sympCreatedIds, record.getSympId())){
							object = getInsertRecord(record);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case 2:
					try {
						object = getUpdateRecord(record);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case 3:
					try {
						object = getDeleteRecord(record);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}
				if (object != null) {
					result.put(object);
				}
			}

			return result;
		}
		
		/**
		 * Linear scan over the created ids, comparing unboxed values.
		 */
		private boolean contains(ArrayList<Long> sympCreatedIds, long sympId) {
			for (Long id : sympCreatedIds){
				if (id.longValue() == sympId){
					return true;
				}
			}
			return false;
		}

		/**
		 * Records that share the new symptom's id go inside it under records, without ids, since
		 * neither has a server id yet; the key is added only when at least one record matches.
		 */
		private JSONObject getInsert(TrackerActivity symptom,
				ArrayList<Record> records) throws JSONException {
			JSONObject result = new JSONObject();
			result.put("action", "create");
			result = getSymptomBody(result, symptom, false);
			JSONArray recordsArray = null;
			for (Record r : records) {
				if (r.getSympId() == symptom.getSympId()) {
					JSONObject rec = getRecordBodyForSymptom(r);
					if (recordsArray == null) {
						recordsArray = new JSONArray();
					}
					recordsArray.put(rec);
				}
			}
			if (recordsArray != null) {
				result.put("records", recordsArray);
			}
			return result;
		}

		/**
		 * A create sends no id; the server assigns one.
		 */
		private JSONObject getInsertRecord(Record symptom) throws JSONException {
			JSONObject result = new JSONObject();
			result.put("action", "create");
			return getRecordBody(result, symptom, false);
		}

		private JSONObject getUpdate(TrackerActivity symptom)
				throws JSONException {
			JSONObject result = new JSONObject();
			result.put("action", "update");
			return getSymptomBody(result, symptom, true);
		}

		private JSONObject getUpdateRecord(Record record) throws JSONException {
			JSONObject result = new JSONObject();
			result.put("action", "update");
			return getRecordBody(result, record, true);
		}

		/**
		 * A delete sends only the id, with the change time in seconds and the revision as strings.
		 */
		private JSONObject getDelete(TrackerActivity symptom)
				throws JSONException {
			JSONObject result = new JSONObject();
			result.put("action", "delete");
			result.put("timestamp",
					String.valueOf(symptom.getUpdateTime() / 1000));
			result.put("revision", String.valueOf(symptom.getRevision()));
			JSONObject sympData = new JSONObject();
			sympData.put("symp_id", symptom.getSympId());
			result.put("symptom", sympData);
			return result;
		}

		private JSONObject getDeleteRecord(Record record) throws JSONException {
			JSONObject result = new JSONObject();
			result.put("action", "delete");
			result.put("timestamp", String.valueOf(record.getUpdateTime() / 1000));
			result.put("revision", String.valueOf(record.getRevision()));
			JSONObject sympData = new JSONObject();
			sympData.put("id", record.getId());
			result.put("record", sympData);
			return result;
		}

		/**
		 * Body for a record embedded in a symptom create; its symptom link comes from the parent,
		 * so no ids are sent.
		 */
		private JSONObject getRecordBodyForSymptom(Record record) throws JSONException {
			JSONObject result = new JSONObject();
			result.put("symp_date",
					record.getServerDate("yyyy-MM-dd HH:mm:ss"));
			result.put("symp_p1", record.getParameters()[0]);
			result.put("symp_p2", record.getParameters()[1]);
			result.put("symp_p3", record.getParameters()[2]);
			result.put("symp_p4", record.getParameters()[3]);
			result.put("symp_p5", record.getParameters()[4]);
			result.put("notes", record.getNote());
			return result;
		}

		/**
		 * timestamp is the change time in whole seconds; for example 123456 ms gives 123. The id
		 * is added only for updates, and dates carry both date and time.
		 */
		private JSONObject getRecordBody(JSONObject result, Record record,
				boolean appendId) throws JSONException {
			long updateTime = record.getUpdateTime() / 1000;
			result.put("timestamp", updateTime);
			result.put("revision", record.getRevision());
			JSONObject sympData = new JSONObject();
			if (appendId) {
				sympData.put("id", record.getId());
			}
			sympData.put("symp_date",
					record.getServerDate("yyyy-MM-dd HH:mm:ss"));
			sympData.put("symp_id", record.getSympId());
			sympData.put("symp_p1", record.getParameters()[0]);
			sympData.put("symp_p2", record.getParameters()[1]);
			sympData.put("symp_p3", record.getParameters()[2]);
			sympData.put("symp_p4", record.getParameters()[3]);
			sympData.put("symp_p5", record.getParameters()[4]);
			sympData.put("notes", record.getNote());
			result.put("record", sympData);
			return result;
		}

		/**
		 * Local label and unit slots 1 to 4 are sent as p1 to p4; p5 gets a null label and an
		 * empty unit, and null units become empty strings. symp_disorder is 0 for activities and 2
		 * otherwise. The id is added only for updates.
		 */
		private JSONObject getSymptomBody(JSONObject result,
				TrackerActivity symptom, boolean appendId) throws JSONException {
			long updateTime = symptom.getUpdateTime() / 1000;
			result.put("timestamp", updateTime);
			result.put("revision", symptom.getRevision());
			JSONObject sympData = new JSONObject();
			if (appendId) {
				sympData.put("symp_id", symptom.getSympId());
			}
			sympData.put("symp_name", symptom.getName());
			sympData.put("symp_description", symptom.getDescription());
			sympData.put("symp_disorder", symptom.isActivity() ? "0" : "2");
			sympData.put("symp_datatypeid",
					String.valueOf(symptom.getmDatatypeid()));
			sympData.put("symp_definerid",
					String.valueOf(symptom.getDefinerId()));
			sympData.put("symp_label_p1", symptom.getLables()[1]);
			sympData.put("symp_label_p2", symptom.getLables()[2]);
			sympData.put("symp_label_p3", symptom.getLables()[3]);
			sympData.put("symp_label_p4", symptom.getLables()[4]);
			sympData.put("symp_label_p5", null);
			sympData.put("symp_unit_p1",
					symptom.getUnits()[1] == null ? "" : symptom.getUnits()[1]);
			sympData.put("symp_unit_p2",
					symptom.getUnits()[2] == null ? "" : symptom.getUnits()[2]);
			sympData.put("symp_unit_p3",
					symptom.getUnits()[3] == null ? "" : symptom.getUnits()[3]);
			sympData.put("symp_unit_p4",
					symptom.getUnits()[4] == null ? "" : symptom.getUnits()[4]);
			sympData.put("symp_unit_p5", "");
			result.put("symptom", sympData);
			return result;
		}

		/**
		 * Sync state is saved only on true. A negative timestamp is not stored, and setting
		 * details_last to now makes any later reports fetch start from this moment.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if (notification != null) {
				notification.dismiss();
			}
			if (result != null && result) {
				sendMessageToClients(ACTION_MULTIPLE);
				Prefs prefs = new Prefs(context);
				if (syncTimestamp >= 0) {
					prefs.putLong(LAST_SYNC_PREF, syncTimestamp);
				}
				prefs.putLong(LAST_SYNC_REVISION_PREF, revision);
				prefs.putLong("details_last", System.currentTimeMillis());
			}
			nextTask(this);
		}

		/**
		 * Rows for every received id, plus those queued by dropPrevious, are deleted before the
		 * batch insert, so each symptom is replaced, not duplicated.
		 */
		private void parseActivities(JSONArray array) {
			try {
				DBMethods dbm = new DBMethods();
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					prepareInsertActivityToDb(dbm, obj);
				}
				Database db = Database.getInstance(getApplicationContext());
				executeDeleteSymptoms(db);
				dbm.executeInsertOnDb(db);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Same layout as the first-load mapping, except the update time is symp_modified in
		 * seconds times 1000; for example 1700 gives 1700000.
		 */
		private void prepareInsertActivityToDb(DBMethods dbm, JSONObject obj)
				throws JSONException {
			JSONObject objParams = obj.getJSONObject("symp_parameters");
			int dataType = obj.getInt("symp_datatypeid");
			long id = obj.getLong("symp_id");
			prepareActivityToDelete(id);
			Object[] values = new Object[] { id, obj.optString("symp_name"),
					obj.getInt("symp_disorder"), obj.optString("symp_description"),
					obj.getInt("symp_definerid"), obj.optString("symp_label_p0"),
					obj.optString("symp_label_p1"), obj.optString("symp_label_p2"),
					obj.optString("symp_label_p3"), obj.optString("symp_label_p4"),
					obj.optString("symp_unit_p0"), obj.optString("symp_unit_p1"),
					obj.optString("symp_unit_p2"), obj.optString("symp_unit_p3"),
					obj.optString("symp_unit_p4"), getParam("0", objParams),
					getParam("1", objParams), getParam("2", objParams),
					getParam("3", objParams), getParam("4", objParams), 1, 0,
					obj.optLong("symp_modified") * 1000, dataType, 0, obj.optLong("revision") };
			dbm.appendInsert("symptoms_table", values, sympColumns);
		}

		/**
		 * Same conversion as the first loader's getParam: list to 0 with items, number to 1, else
		 * 2, and an empty string for a missing slot or a parse error.
		 */
		private String getParam(String num, JSONObject obj) {
			if (!obj.has(num)) {
				return "";
			}

			try {
				JSONObject objParam = obj.getJSONObject(num);
				JSONObject result = new JSONObject();
				String type = objParam.optString("type");
				if (type.equals("list")) {
					result.put("type", 0);
					JSONObject items = objParam.getJSONObject("items");
					JSONArray itemsResult = new JSONArray();
					for (int i = 1; i <= items.length(); i++) {
						itemsResult.put(i - 1, items.optString(String.valueOf(i)));
					}
					result.put("items", itemsResult);
				} else if (type.equals("number")) {
					result.put("type", 1);
				} else {
					result.put("type", 2);
				}
				result.put("label", objParam.optString("label"));
				return result.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return "";

		}

		/**
		 * Must stay in step with the value order in prepareInsertActivityToDb.
		 */
		String[] sympColumns = new String[] { "symp_id", "symp_name", "symp_activity",
				"symp_description", "symp_definer_id", "symp_label0", "symp_label1",
				"symp_label2", "symp_label3", "symp_label4", "symp_unit0", "symp_unit1",
				"symp_unit2", "symp_unit3", "symp_unit4", "symp_parameter0",
				"symp_parameter1", "symp_parameter2", "symp_parameter3",
				"symp_parameter4", "symp_was_uploaded", "symp_upload_action",
				"symp_update_time", "symp_datatype", "symp_in_process", "symp_revision" };

		String[] recordsColumns = new String[] { "tr_id", "tr_account_id",
				"tr_symp_id", "tr_symp_date", "tr_symp_p1",
				"tr_symp_p2", "tr_symp_p3", "tr_symp_p4",
				"tr_symp_p5", "tr_notes", "tr_modified",
				"tr_record_uploaded", "tr_record_upload_action", "tr_record_in_process",
				"tr_record_revision" };
		/**
		 * Sync responses split date and time, so the two are joined before parsing.
		 */
		SimpleDateFormat serverDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");

		/**
		 * Deletes old copies, including the rows queued by dropPrevious, then inserts the batch.
		 */
		private void parseRecords(JSONArray array) {
			try {
				DBMethods dbm = new DBMethods();
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					prepareInsertRecordToDb(dbm, obj);
				}
				Database db = Database.getInstance(getApplicationContext());
				executeDeleteRecords(db);
				dbm.executeInsertOnDb(db);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Date and time are joined with a space, and a missing time defaults to 00:00:00; if
		 * parsing throws, the current time is stored. tr_modified seconds are scaled to
		 * milliseconds, and the row is stored as uploaded with no pending action.
		 */
		private void prepareInsertRecordToDb(DBMethods dbm, JSONObject obj)
				throws JSONException {
			long id = obj.getLong("tr_id");
			prepareRecordToDelete(id);
			Date convertedDate = new Date();
			try {
				convertedDate = serverDateFormat.parse(obj.optString(
						"tr_symp_date", "0000-00-00") + " "
						+ obj.optString("tr_symp_time", "00:00:00"));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			long date = convertedDate.getTime();
			Object[] values = new Object[] { id,
					obj.getLong("tr_account_id"),
					obj.getLong("tr_symp_id"), date,
					optString(obj, "tr_symp_p1"), optString(obj, "tr_symp_p2"),
					optString(obj, "tr_symp_p3"), optString(obj, "tr_symp_p4"),
					optString(obj, "tr_symp_p5"), optString(obj, "tr_notes"),
					obj.optLong("tr_modified") * 1000, 1, 0, 0,
					obj.optLong("revision") };
			Log.i("TAG", "Sync insert record: " + id);
			dbm.appendInsert("records_table", values, recordsColumns);
		}

		/**
		 * optString gives the text null for a JSON null value; that is turned into an empty
		 * string.
		 */
		private String optString(JSONObject obj, String name) {
			String result = obj.optString(name);
			if (result.equals("null")){
				result = "";
			}
			return result;
		}

		/**
		 * type true targets symptoms_table by symp_id, false records_table by tr_id. Non-numeric
		 * or negative entries are skipped; example [4, x, 7] deletes with symp_id==4 OR
		 * symp_id==7. A null or empty list deletes nothing.
		 */
		private void parseDeleted(JSONArray array, boolean type) {
			if (array != null && array.length() > 0) {
				Database db = Database.getInstance(getApplicationContext());
				StringBuilder where = new StringBuilder();
				for (int i = 0; i < array.length(); i++) {
					long recId = array.optLong(i, -1);
					if (recId >= 0) {
						Log.i("TAG", "Sync delete record: " + recId);
						if (where.length() != 0) {
							where.append(" OR ");
						}
						where.append(type ? "symp_id" : "tr_id").append("==" + recId);
					}
				}
				if (where.length() != 0) {
					db.delete(type ? "symptoms_table" : "records_table", where.toString());
				}
			}
		}

		/**
		 * Delete filters filled by dropPrevious and the parse steps; each is cleared after it
		 * runs.
		 */
		private int deleteSympCount;
		private StringBuilder deleteSympQuery = new StringBuilder();
		private int deleteRecordCount;
		private StringBuilder deleteRecordQuery = new StringBuilder();

		private void prepareActivityToDelete(long id) {
			if (deleteSympCount != 0) {
				deleteSympQuery.append(" OR ");
			}
			deleteSympQuery.append("symp_id").append("==" + id);
			deleteSympCount++;
		}

		private void executeDeleteSymptoms(Database db) {
			if (deleteSympCount != 0) {
				db.delete("symptoms_table", deleteSympQuery.toString());
				deleteSympCount = 0;
				deleteSympQuery = new StringBuilder();
			}
		}

		private void prepareRecordToDelete(long id) {
			if (deleteRecordCount != 0) {
				deleteRecordQuery.append(" OR ");
			}
			deleteRecordQuery.append("tr_id").append("==" + id);
			deleteRecordCount++;
		}

		private void executeDeleteRecords(Database db) {
			if (deleteRecordCount != 0) {
				db.delete("records_table", deleteRecordQuery.toString());
				deleteRecordCount = 0;
				deleteRecordQuery = new StringBuilder();
			}
		}

	}

}
