/*
 * Runs two kinds of work as a started service: a daily check for content updates and a queue of
 * update downloads. A check runs the billing setup and inventory query alongside a server request.
 * Each callback sets its flag and calls tryCombine, which waits until both results have arrived
 * and then runs DbSaverTask to save new or newer updates and the store titles into the updates
 * table. Download intents become DownloaderTasks in a queue that runs one task at a time; each
 * task unzips its archive into the files directory and marks its row as loaded. canFinish lets the
 * service stop only when the queue is empty, no download runs and no check is in progress.
 */
package com.renrivex.antidepression.api;

import static com.renrivex.antidepression.storage.DBF.COLUMN_UPDATE_SKU;
import static com.renrivex.antidepression.storage.DBF.COLUMN_UPDATE_TIMESTAMP;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.renrivex.antidepression.R;
import com.renrivex.antidepression.models.Update;
import com.renrivex.antidepression.storage.Database;
import com.renrivex.antidepression.storage.Prefs;
import com.renrivex.antidepression.util.AsyncTask;
import com.renrivex.antidepression.util.Decompress;
import com.renrivex.antidepression.util.ResourcesUtil;
import com.renrivex.antidepression.util.iap.IabHelper;
import com.renrivex.antidepression.util.iap.IabResult;
import com.renrivex.antidepression.util.iap.Inventory;
import com.renrivex.antidepression.util.iap.SkuDetails;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdaterService extends Service {
    public static final String ACTION_DOWNLOAD_PAYED = "com.renrivex.antianxiety.download";
    public static final String ACTION_DOWNLOAD_FREE = "com.renrivex.antianxiety.download_free";
    public static final String ACTION_NEW_UPDATES = "com.renrivex.antianxiety.new.updates";
    public static final String ACTION_NEW_DOWNLOADS = "com.renrivex.antianxiety.new.downloads";
    public static final String EXTRA_SIGNATURE = "com.renrivex.antianxiety.download_signature";
    public static final String EXTRA_TOKEN_JSON = "com.renrivex.antianxiety.download_origjson";
    public static final String EXTRA_SKU = "com.renrivex.antianxiety.download_sku";

    /**
     * Set from the server loader. When false, tryCombine skips saving and the check timestamp is
     * not written, so the next start checks again.
     */
    private boolean hasAuth = true;
    private IabHelper mHelper;
    /**
     * Both this flag and mGotServer must be true before tryCombine does anything.
     */
    private boolean mGotInventory;
    private boolean mGotServer;
    private Inventory mInventoryResult;
    private ArrayList<Update> mServerResult;
    /**
     * Prevents a second check from starting while one runs, and keeps canFinish false until the
     * combine ends.
     */
    private AtomicBoolean isUpdating = new AtomicBoolean(false);
    /**
     * Pending downloads in arrival order; nextTask and canFinish read it under a lock on the list
     * itself.
     */
    private ArrayList<DownloaderTask> mQueue = new ArrayList<DownloaderTask>();
    /**
     * True while a queued task runs.
     */
    private Boolean isDownloading = false;

    private static final String TAG = "TAG - "+UpdaterService.class.getSimpleName();
    /**
     * The inventory is stored and marked received even on failure, and the combine is tried in
     * both cases.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            mInventoryResult = inventory;
            mGotInventory = true;
            tryCombine();
        }
    };


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        if(intent!=null&&intent.getAction()!=null&&
                (intent.getAction().equals(ACTION_DOWNLOAD_PAYED)||
                        intent.getAction().equals(ACTION_DOWNLOAD_FREE))){
            startDownload(intent);
        }else {
            // The timestamp is written only after an authorised check saves its results in
            // DbSaverTask, so a failed or unauthorised check repeats on the next start.
            long lastUpdate = new Prefs(this).getLong("last_update_check");
            // check for updates at most once a day
            if (!isUpdating.get() && System.currentTimeMillis() - lastUpdate >= 86400000L) {
                isUpdating.set(true);
                mHelper = new IabHelper(this, getString(R.string.public_key));
                mHelper.enableDebugLogging(false);
                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    @Override
                    public void onIabSetupFinished(IabResult result) {
                        // A failed billing setup counts as an inventory result of null, so the
                        // combine waits only for the server.
                        if(!result.isSuccess()){
                            mGotInventory = true;
                            tryCombine();
                        }else{
                            mHelper.queryInventoryAsync(mGotInventoryListener);
                        }
                    }
                });

                // The server request runs alongside the billing query, and whichever callback
                // arrives last triggers the combine.
                new ServerInfoLoader(this).execute();
            }
        }
        // Stops at once when nothing was started, for example when the last check was under a day
        // ago.
        if(canFinish()){
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void startDownload(Intent intent){
        DownloaderTask task = null;
        // Paid downloads carry the purchase signature and JSON. Free ones pass null for both, and
        // DownloaderTask uses the null signature to choose the free path.
        if(intent.getAction().equals(ACTION_DOWNLOAD_PAYED)){
            String sku = intent.getStringExtra(EXTRA_SKU);
            String signature = intent.getStringExtra(EXTRA_SIGNATURE);
            String json = intent.getStringExtra(EXTRA_TOKEN_JSON);
            task = new DownloaderTask(this, sku, signature, json);
        }else if(intent.getAction().equals(ACTION_DOWNLOAD_FREE)){
            String sku = intent.getStringExtra(EXTRA_SKU);
            task = new DownloaderTask(this, sku, null, null);
        }
        if(task!=null)addTask(task);
    }

    private void nextTask(){
        synchronized (mQueue){
            // An empty queue with nothing else running stops the service. Otherwise the head task
            // starts only when none is running, so downloads run strictly one after another.
            if(mQueue.size()<=0&&canFinish()){
                stopSelf();
            }
            if(!isDownloading&&mQueue.size()>0){
                DownloaderTask task = mQueue.get(0);
                mQueue.remove(0);
                isDownloading = true;
                task.execute();
            }
        }
    }

    private void addTask(DownloaderTask task){
        mQueue.add(task);
        nextTask();
    }

    /**
     * All three conditions must hold, so a running check alone keeps the service alive.
     */
    private boolean canFinish(){
        synchronized (mQueue){
            return mQueue.isEmpty()&&!isDownloading&&!isUpdating.get();
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    private void tryCombine(){
        if(mGotInventory && mGotServer){
            // When both results are null, or the user is not authorised, nothing is saved and the
            // check ends here. Otherwise one non-null result is enough to save.
            if(mInventoryResult==null&&mServerResult==null||!hasAuth){
                isUpdating.set(false);
                if(canFinish())stopSelf();
            }else {
                new DbSaverTask(this, mInventoryResult, mServerResult).execute();
            }
        }
    }

    /**
     * Counts changed rows: inserts, timestamp updates and title rewrites. A positive count makes
     * onPostExecute broadcast new updates.
     */
    private class DbSaverTask extends AsyncTask<Void, Void, Integer>{
        private ArrayList<Update> updates;
        private Inventory inventory;

        public DbSaverTask(Context context, Inventory inv, ArrayList<Update> updates){
            this.updates = updates;
            this.inventory = inv;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int result = 0;
            Database db = Database.getInstance(getApplicationContext());
            if(updates!=null){
                for(Update update : updates){
                    result +=  insertUpdate(db, update);
                }
            }
            // Every stored row whose SKU has store details gets the store title and description,
            // including rows inserted just above.
            if(inventory!=null){
                Cursor all = db.query("updates_table", null);
                if(all!=null&&all.moveToFirst()){
                    ContentValues cv = new ContentValues();
                    String sku;
                    do{
                        cv.clear();
                        sku = all.getString(COLUMN_UPDATE_SKU);
                        if(sku!=null&&sku.length()!=0&&inventory.hasDetails(sku)){
                            SkuDetails details = inventory.getSkuDetails(sku);
                            cv.put("update_title", details.getTitle());
                            cv.put("update_description", details.getDescription());
                            // Double quotes in the SKU are doubled so it stays one SQL string
                            // literal; for example, a"b becomes "a""b".
                            result += db.update("updates_table", "update_sku==\""+sku.replace("\"", "\"\"")+"\"", cv);
                        }
                    }while(all.moveToNext());
                }
                if(all!=null)all.close();
            }
            return result;
        }

        /**
         * Skips an empty SKU and inserts an unknown one. An existing row is rewritten only when
         * the server timestamp is newer, which resets update_loaded to 0. Returns 1 for an insert
         * or the update count otherwise, so an unchanged row adds 0.
         */
        private int insertUpdate(Database db, Update update){
            int result = 0;
            if(update.getSku().length()!=0) {
                String where = "update_sku==\"" + update.getSku().replace("\"", "\"\"") + "\"";
                Cursor cur = db.query("updates_table", where);
                if(cur!=null&&cur.moveToFirst()){
                    long dbTimestamp = cur.getLong(COLUMN_UPDATE_TIMESTAMP);
                    if(dbTimestamp<update.getTimestamp()){
                        ContentValues cv = new ContentValues();
                        cv.put("update_loaded", 0);
                        cv.put("update_type", update.getType());
                        cv.put("update_timestamp", update.getTimestamp());
                        result = db.update("updates_table", where, cv);
                    }
                }else {
                    ContentValues cv = new ContentValues();
                    cv.put("update_loaded", 0);
                    cv.put("update_type", update.getType());
                    cv.put("update_timestamp", update.getTimestamp());
                    cv.put("update_sku", update.getSku());
                    db.insert("updates_table", cv);
                    result = 1;
                }
                if(cur!=null)cur.close();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Only an authorised check records its time, so the once-a-day limit counts from the
            // last authorised check.
            if (hasAuth)
                new Prefs(UpdaterService.this).putLong("last_update_check", System.currentTimeMillis());
            isUpdating.set(false);
            if (result > 0) {
                Intent i = new Intent(ACTION_NEW_UPDATES);
                UpdaterService.this.sendBroadcast(i);
            }
            if (canFinish()) {
                UpdaterService.this.stopSelf();
            }
        }
    }

    private class ServerInfoLoader extends AsyncTask<Void, Void, ArrayList<Update>>{
        private Context context;
        private boolean isAuthorised = true;

        public ServerInfoLoader(Context context){
            this.context = context;
        }

        @Override
        protected ArrayList<Update> doInBackground(Void... params) {
            Controller controller = Controller.getInstance();
            Controller.Response resp = controller.checkUpdates(context);
            // An auth error or an empty response marks the user unauthorised. A JSON parse error
            // returns null but leaves authorisation true.
            if(resp.getError()!=null&&(resp.getError().contains("auth error")||resp.getError().contains("login/password missing"))){
                isAuthorised = false;
            }else if(resp.getResponse()==null){
                isAuthorised = false;
            }else{
                try {
                    ArrayList<Update> updates = new ArrayList<Update>();
                    JSONObject obj = new JSONObject(resp.getResponse());

                    // Free entries get type 0 and purchase entries get type 1. A missing array
                    // drops only that half, since each reader catches its own exception.
                    getFree(obj, updates);
                    getPayed(obj, updates);

                    return updates;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        private void getFree(JSONObject obj, ArrayList<Update> updates){
            JSONArray newUpdates = null;
            try {
                newUpdates = obj.getJSONArray("free");
                for(int i=0; i<newUpdates.length(); i++){
                    JSONObject object = newUpdates.getJSONObject(i);
                    Update update = getUpdateFromResponse(object);
                    if(update!=null){
                        update.setType(0);
                        updates.add(update);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private void getPayed(JSONObject obj, ArrayList<Update> updates){
            JSONArray newUpdates = null;
            try {
                newUpdates = obj.getJSONArray("purchase");
                for(int i=0; i<newUpdates.length(); i++){
                    JSONObject object = newUpdates.getJSONObject(i);
                    Update update = getUpdateFromResponse(object);
                    if(update!=null){
                        update.setType(1);
                        updates.add(update);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private Update getUpdateFromResponse(JSONObject obj){
            try{
                Update update = new Update();
                // version has the form "sku:timestamp"
                String[] array = obj.optString("version").split(":");
                // Anything other than exactly two parts, or a non-numeric timestamp, drops the
                // entry; for example, "pack:1500" gives SKU pack and timestamp 1500.
                if(array.length!=2||array[0]==null)return null;
                update.setSku(array[0]);
                update.setTimestamp(Long.parseLong(array[1]));
                return update;
            }catch(Exception e){
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Update> result) {
            // hasAuth is set before tryCombine reads it, so the combine uses this answer.
            hasAuth = isAuthorised;
            mServerResult = result;
            mGotServer = true;
            tryCombine();
        }
    }

    private class DownloaderTask extends AsyncTask<Void, Void, Boolean>{
        private Context context;
        private String sku;
        private String signature;
        private String json;

        public DownloaderTask(Context context, String sku, String signature, String json){
            this.context = context;
            this.sku = sku;
            this.signature = signature;
            this.json = json;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean b;
            // Free downloads use the literal hash "free", while paid ones first trade the purchase
            // data for a hash from the server.
            if(signature==null){
                b = downloadFile("free", sku);
            }else {
                Controller controller = Controller.getInstance();
                Controller.Response resp = controller.getDownloadUpdatePayed(context, signature, json, sku);
                if(resp.getError()!=null){
                    b = false;
                }else{
                    try {
                        String hash = new JSONObject(resp.getResponse()).optString("hash");
                        b = downloadFile(hash, sku);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        b = false;
                    }
                }
            }
            return b;
        }

        private Boolean downloadFile(String hash, String filename){
            Controller controller = Controller.getInstance();
            Controller.Response resp = controller.getDownloadUpdate(context, hash, filename, sku);
            if(resp.getError()==null){
                String file = resp.getResponse();
                try {
                    // The archive path comes from the response and is unpacked into the app's
                    // files directory. Only after that is the row marked loaded with 2, so a
                    // failed unzip leaves the row unchanged.
                    Decompress.unzip(new FileInputStream(file),
                            ResourcesUtil.getFilesDir(context).getAbsolutePath());

                    Database db = Database.getInstance(getApplicationContext());
                    ContentValues values = new ContentValues();
                    values.put("update_loaded", 2);
                    db.update("updates_table", "update_sku==\""+sku.replace("\"", "\"\"")+"\"", values);
                    return true;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Success broadcasts both new downloads and new updates. In every case the running
            // flag is then cleared and the next queued task starts.
            if(result!=null&&result){
                new Prefs(context).putBoolean("last_successful_update", true);
                Toast.makeText(context, "Downloaded update successfully", Toast.LENGTH_LONG).show();
                Intent i = new Intent(ACTION_NEW_DOWNLOADS);
                UpdaterService.this.sendBroadcast(i);
                Intent i2 = new Intent(ACTION_NEW_UPDATES);
                UpdaterService.this.sendBroadcast(i2);
            }else{
                Toast.makeText(context, "Download failed", Toast.LENGTH_LONG).show();
            }
            isDownloading = false;
            nextTask();
        }
    }
}
