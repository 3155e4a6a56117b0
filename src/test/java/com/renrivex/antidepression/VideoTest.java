/*
 * Checks how videos are played, downloaded, deleted and shown in list rows. The video helper
 * builds a Video whose high URL is the low one with "low" turned into "high", and hands it to the
 * database's checkVideo before the tests use its id. played opens VideoActivity with the video as
 * an extra and reads back what its video view was given, and row reads the video's
 * resources_video_table row as "state|path". Downloads go through DownloaderService started
 * directly with onStartCommand, and their progress comes back as broadcasts.
 */
package com.renrivex.antidepression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.renrivex.antidepression.adapters.VideoAdapter;
import com.renrivex.antidepression.api.DownloaderService;
import com.renrivex.antidepression.models.Video;
import com.renrivex.antidepression.storage.Database;
import com.renrivex.antidepression.ui.ProgressStar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.ArrayList;

public class VideoTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Video video(String low) {
        Video video = new Video();
        video.setTitle("Breathing with me");
        // For ".../videos/low.mp4" this gives ".../videos/high.mp4"; the get_update URLs hold no
        // "low", so there both URLs are the same.
        video.setVideoUrlHigh(low.replace("low", "high"));
        video.setVideoUrlLow(low);
        Database.getInstance(app).checkVideo(video);
        return video;
    }

    private String played(Video video) {
        Intent intent = new Intent(app, VideoActivity.class).putExtra("video", video);
        VideoView view = Robolectric.buildActivity(VideoActivity.class, intent).setup().get().findViewById(R.id.video_view);
        // A video with a file is expected to reach the view as a path and one without as a URI, so
        // the shadow getter for that kind is read.
        return video.hasFile() ? shadowOf(view).getVideoPath() : shadowOf(view).getVideoURIString();
    }

    @Test
    public void aVideoPlaysFromItsLocalFileOrElseFromItsUrl() {
        String url = "http://127.0.0.1:" + Host.server().getPort() + "/videos/low.mp4";
        Video video = video(url);
        assertEquals(url, played(video));
        // State 2 with a local path makes the activity play the file path instead; "2|path" is
        // also what a finished download leaves in the row.
        video.setState(2);
        video.setVideoUrlLocal("/sdcard/.anxietyres/video1.mp4");
        assertEquals("/sdcard/.anxietyres/video1.mp4", played(video));
    }

    @Test
    public void aDownloadWritesTheFileReportsProgressAndMarksTheRowAndDeleteRemovesIt() {
        Video video = video("http://127.0.0.1:" + Host.server().getPort() + "/app/get_update.php?hash=free&filename=winter_articles");
        File file = new File(Environment.getExternalStorageDirectory(), ".anxietyres/video" + video.getId() + ".mp4");
        // The device's media decoder: a 64x48 video of one second, with its middle frame.
        String path = file.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        // addFrame takes microseconds, so 500000 is 500 ms, half of the 1000 ms duration above.
        ShadowMediaMetadataRetriever.addFrame(path, 500000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        ArrayList<Integer> progress = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(intent.getIntExtra(DownloaderService.EXTRA_PROGRESS, -1));
            }
        }, new IntentFilter(DownloaderService.ACTION_NOTIFY_PROGRESS));

        DownloaderService service = Host.service(DownloaderService.class);
        service.onStartCommand(new Intent(DownloaderService.ACTION_DOWNLOAD).putExtra(DownloaderService.EXTRA_VIDEO, video), 0, 1);
        // The wait ends once 100 has been reported; the first report must then be 0, so the
        // service announces the start before any data.
        Host.waitFor(() -> progress.contains(100));
        assertEquals(0, (int) progress.get(0));
        assertTrue(file.length() > 0);
        // Column 4 holds the state and column 5 the path, so a finished download leaves state 2
        // and the file's absolute path.
        assertEquals("2|" + file.getAbsolutePath(), row(video));

        service.onStartCommand(new Intent(DownloaderService.ACTION_DELETE).putExtra(DownloaderService.EXTRA_VIDEO, video), 0, 2);
        assertFalse(file.exists());
        // After the delete the state is 0 and the path an empty string, since a null path would
        // read as "0|null".
        assertEquals("0|", row(video));
    }

    @Test
    public void aVideoThatGivesNoFrameIsStillStoredWithoutAThumbnail() {
        // No metadata or frame is registered here, so the shadow retriever has nothing to give,
        // yet the download must still reach state 2.
        Video video = video("http://127.0.0.1:" + Host.server().getPort() + "/app/get_update.php?hash=free&filename=winter_articles");
        Host.service(DownloaderService.class).onStartCommand(
                new Intent(DownloaderService.ACTION_DOWNLOAD).putExtra(DownloaderService.EXTRA_VIDEO, video), 0, 1);
        Host.waitFor(() -> row(video).startsWith("2|"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aRecycledRowShowsTheDownloadOfTheVideoItNowShows() {
        String url = "http://127.0.0.1:" + Host.server().getPort() + "/videos/low";
        VideoAdapter adapter = new VideoAdapter(app);
        adapter.add(video(url + "1.mp4"));
        Video shown = video(url + "2.mp4");
        adapter.add(shown);
        adapter.start();
        // The view made for position 0 is passed back as the convert view for position 1, as a
        // list does when it recycles a row, so it now shows shown.
        View row = adapter.getView(0, null, new FrameLayout(app));
        adapter.getView(1, row, null);
        app.sendBroadcast(new Intent(DownloaderService.ACTION_NOTIFY_PROGRESS)
                .putExtra("video_id", shown.getId()).putExtra("video_progress", 40));
        shadowOf(Looper.getMainLooper()).idle();

        // The expected image is a fresh star at 40 percent in LOADING; sameAs compares pixels,
        // which is why the test runs in native graphics mode.
        ProgressStar loading = new ProgressStar(app);
        loading.setLoadingProgress(40);
        loading.setState(ProgressStar.State.LOADING);
        assertTrue(Host.drawn(loading).sameAs(Host.drawn(row.findViewById(R.id.arrow))));
        adapter.destroy();
    }

    private String row(Video video) {
        Cursor cursor = Database.getInstance(app).query("resources_video_table", "resource_id==" + video.getId());
        cursor.moveToFirst();
        String row = cursor.getInt(4) + "|" + cursor.getString(5);
        cursor.close();
        return row;
    }
}
