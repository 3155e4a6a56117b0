/*
 * Downloads videos to external storage in the background, with one task per video, and tracks the
 * tasks so each one can be cancelled or deleted. onStartCommand sends download or delete intents
 * to startDownload or delete. startDownload stores a Video and its VideoDownload at the same index
 * of two parallel lists, and contains() finds that index by video id. Each task writes a status
 * and a file path into the video table row before and after the transfer, and it broadcasts
 * progress for that video id. finishDownload and delete remove both list entries at that index,
 * and tryFinish stops the service once no task is left.
 */
package com.renrivex.antidepression.api;

import static com.renrivex.antidepression.storage.DBF.COLUMN_RESOURCE_VIDEO_PATH;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.renrivex.antidepression.models.Video;
import com.renrivex.antidepression.storage.Database;
import com.renrivex.antidepression.util.AsyncTask;
import com.renrivex.antidepression.util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class DownloaderService extends Service {
    public static final String EXTRA_VIDEO = "video";
    public static final String EXTRA_PROGRESS = "video_progress";
    public static final String EXTRA_VIDEO_ID = "video_id";
    public static final String ACTION_DOWNLOAD = "com.rosberry.antianxiety.api.download";
    public static final String ACTION_DELETE = "com.rosberry.antianxiety.api.delete";
    public static final String ACTION_NOTIFY_PROGRESS = "com.rosberry.antianxiety.api.download.progress";
    private static final String TAG = "TAG - "+DownloaderService.class.getSimpleName();

    /**
     * Streams one video's URL into a file named by its id and publishes whole-percent progress. It
     * stores status 1 in the database when it starts. On success it stores status 2 with the file
     * and thumbnail paths. On failure it stores status 0 with an empty path.
     */
    private class VideoDownload extends AsyncTask<Void, Integer, Boolean>{
        private Video video;
        private File outputFile;
        private int videoId;
        private String thumbPath;
        private String downloadUrl;
        /**
         * Set by onCancelled; the read loop checks it together with isCancelled() to stop copying.
         */
        private boolean isStopped = false;
        /**
         * Holds the HTTP response code, or -1 for an unknown host, or 0 for a body shorter than
         * announced. onPostExecute picks its toast from this value.
         */
        private int resultCode;
        /**
         * Highest percent already broadcast, so repeated or lower values are dropped.
         */
        private int lastProgress = 0;

        public VideoDownload(Video video){
            this.video = video;
            this.videoId = video.getId();
            // A size setting of 1 selects the high-quality URL; any other value falls back to the
            // low one.
            int size = Util.getVideoSize(DownloaderService.this);
            switch(size){
                case 1:
                    downloadUrl = video.getVideoUrlHigh();
                    break;
                default:
                    downloadUrl = video.getVideoUrlLow();
                    break;
            }
            // Files go in a dot-named folder at the external storage root, one file per video id,
            // so id 7 always maps to video7.mp4.
            File dir = new File(Environment.getExternalStorageDirectory(), ".anxietyres");
            if (!dir.exists()) dir.mkdirs();
            outputFile = new File(dir, "video" + videoId + ".mp4");
        }

        @Override
        protected void onPreExecute() {
            // Stores status 1 with an empty path before the background work starts; the empty path
            // makes updateDb broadcast progress 0.
            updateDb(1, "", null);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                long timeStart = System.currentTimeMillis();
                URL url = new URL(downloadUrl);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.connect();

                resultCode = connection.getResponseCode();

                if (resultCode == 200) {
                    int fileLength = connection.getContentLength();
                    if (outputFile.exists() && outputFile.isFile()) {
                        outputFile.delete();
                    }

                    // download the file
                    InputStream input = new BufferedInputStream(connection.getInputStream());
                    OutputStream output = new FileOutputStream(outputFile);

                    byte data[] = new byte[1024];
                    long total = 0;
                    int count;
                    int p;
                    // Copying ends at end of stream or as soon as the task is stopped or
                    // cancelled; the chunk read in the check that ends the loop is not written.
                    while ((count = input.read(data)) != -1&&!isStopped &&!isCancelled()) {
                        total += count;
                        // The percent is total times 100 divided by the Content-Length, done in
                        // long because total is long. For example, 512000 of 1024000 bytes gives
                        // 50. A value of 100 is held back here and is only sent by updateDb after
                        // success.
                        p = (int) (total * 100 / fileLength);
                        if(p<100)publishProgress(p);
                        output.write(data, 0, count);
                    }

                    output.flush();
                    output.close();
                    input.close();
                    long time = (System.currentTimeMillis()-timeStart);
                    Log.i("TAG", "download time: "+time +" at speed: "+(fileLength/Math.max(time, 1)));
                    // A stop yields failure without changing resultCode. A body shorter than the
                    // announced length sets resultCode to 0, so the connection-error toast is
                    // shown.
                    if(isStopped)return false;
                    if(total<fileLength){
                        resultCode = 0;
                        return false;
                    }
                    // The thumbnail is made only once the full file is on disk; its path is saved
                    // with status 2 in onPostExecute.
                    thumbPath = Util.generateVideoThumb(outputFile.getAbsolutePath());
                }
                if (connection != null) {
                    connection.disconnect();
                }
                // Any non-200 answer is a failure with resultCode still holding that code, and no
                // toast is shown for it.
                if (resultCode != 200) {
                    return false;
                }

            }catch(UnknownHostException e){
                resultCode = -1;
                return false;
            }catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Only rising values are broadcast, so each percent reaches listeners at most once.
            if(lastProgress<values[0]){
                notifyProgress(videoId, values[0]);
                lastProgress = values[0];
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Success and failure both end with finishDownload, which drops this task from the
            // lists and may stop the service.
            if(!result){
                if(resultCode<0){
                    Util.makeNoInternetToast(DownloaderService.this);
                }else if(resultCode==0){
                    Util.makeToast(DownloaderService.this, "Connection error, please restart download later");
                }
                updateDb(0, "", null);
            }else {
                updateDb(2, outputFile.getAbsolutePath(), thumbPath);
            }
            finishDownload(video);
        }

        @Override
        protected void onCancelled(Boolean result) {
            isStopped = true;
        }

        /**
         * Writes the status and path, plus the thumbnail only when one is given, to the row for
         * this video id. It then broadcasts 100 when a non-empty path was stored and 0 otherwise.
         */
        private void updateDb(int status, String str, String thumb){
            ContentValues cv = new ContentValues();
            cv.put("resource_video_status", status);
            cv.put("resource_video_path", str);
            if(thumb!=null){
                cv.put("resource_video_thumb", thumb);
            }
            Database db = Database.getInstance(getApplicationContext());
            db.update("resources_video_table", "resource_id=="+videoId, cv);
            if(str!= null&& str.length()>0){
                notifyProgress(videoId, 100);
            }else{
                notifyProgress(videoId, 0);
            }
        }
    }
    /**
     * Parallel lists: index i of each list holds the same video and its task, and every add and
     * remove changes both at the same position.
     */
    public ArrayList<Video> mDownloadingFiles;
    public ArrayList<VideoDownload> mDownloadTasks;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both lists are created on the first command and then kept for the life of this service
        // instance.
        if(mDownloadingFiles==null) {
            mDownloadingFiles = new ArrayList<Video>();
            mDownloadTasks = new ArrayList<VideoDownload>();
        }
        Log.i(TAG, "onStartCommand");
        if(intent!=null&&intent.getAction()!=null){
            if(intent.getAction().equalsIgnoreCase(ACTION_DOWNLOAD)){
                if(intent.hasExtra(EXTRA_VIDEO)){
                    startDownload((Video) intent.getSerializableExtra(EXTRA_VIDEO));
                }
            }else if(intent.getAction().equalsIgnoreCase(ACTION_DELETE)){
                if(intent.hasExtra(EXTRA_VIDEO)){
                    Video video =  (Video) intent.getSerializableExtra(EXTRA_VIDEO);
                    delete(video);
                }
            }
        }
        // This runs after a download has been queued, so the service stops here only when no task
        // is in the list.
        tryFinish();
        return super.onStartCommand(intent, flags, startId);
    }

    private void delete(Video video){
        // A running task for this video is cancelled and dropped from both lists before its file
        // is removed.
        int pos = contains(video);
        if(pos>=0) {
            synchronized (mDownloadTasks) {
                mDownloadingFiles.remove(pos);
                VideoDownload task = mDownloadTasks.get(pos);
                mDownloadTasks.remove(pos);
                task.cancel(true);
            }
        }
        String where = "resource_id=="+video.getId();
        Database db = Database.getInstance(getApplicationContext());

        Cursor cur = db.query("resources_video_table", where);
        // The file named by the row's stored path is deleted if it exists as a regular file.
        if(cur!=null && cur.moveToFirst()){
            String filePath = cur.getString(COLUMN_RESOURCE_VIDEO_PATH);
            File f = new File(filePath);
            if(f.exists()&&f.isFile()){
                f.delete();
            }
        }
        if(cur!=null){
            cur.close();
        }
        // The row is reset to status 0 with an empty path whether or not a file or task existed.
        ContentValues cv = new ContentValues();
        cv.put("resource_video_path", "");
        cv.put("resource_video_status", 0);
        db.update("resources_video_table", where, cv);

        // A negative progress sends the broadcast with only the video id and no progress extra.
        notifyProgress(video.getId(), -1);

        tryFinish();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    private void startDownload(Video video) {
        synchronized (mDownloadTasks) {
            // A video whose id is already downloading is ignored, so duplicate requests start no
            // second task.
            if(contains(video)<0) {
                mDownloadingFiles.add(video);
                VideoDownload downloadTask = new VideoDownload(video);
                mDownloadTasks.add(downloadTask);
                downloadTask.execute();
            }
        }
    }

    /**
     * Called from onPostExecute. It removes the finished task's entries from both lists, calls
     * cancel on the task, and then may stop the service.
     */
    private void finishDownload(Video video){
        synchronized (mDownloadTasks) {
            int pos = contains(video);
            if (pos >= 0) {
                try{
                    mDownloadingFiles.remove(pos);
                    VideoDownload task = mDownloadTasks.get(pos);
                    mDownloadTasks.remove(pos);
                    task.cancel(true);
                }catch(Exception e){}
            }
        }
        tryFinish();
    }

    private void tryFinish(){
        synchronized (mDownloadTasks){
            // Stops the service once no task is left, including right after the last download
            // finishes or is deleted.
            if(mDownloadTasks==null||mDownloadTasks.isEmpty()){
                stopSelf();
            }
        }
    }

    private void notifyProgress(int videoId, int progress){
        Intent notificationIntent = new Intent(ACTION_NOTIFY_PROGRESS);
        notificationIntent.putExtra(EXTRA_VIDEO_ID, videoId);
        if(progress>=0)notificationIntent.putExtra(EXTRA_PROGRESS, progress);
        sendBroadcast(notificationIntent);
    }

    /**
     * Linear search by video id. It returns the shared index into both lists, or -1 when the video
     * is absent or the lists do not exist yet.
     */
    private int contains(Video vid){
        if(mDownloadingFiles!=null){
            for(int i=0;i<mDownloadingFiles.size();i++){
                Video v = mDownloadingFiles.get(i);
                if(v.getId()==vid.getId()){
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }
}
