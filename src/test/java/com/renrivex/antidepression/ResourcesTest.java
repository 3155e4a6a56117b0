package com.renrivex.antidepression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renrivex.antidepression.adapters.ContentAdapter;
import com.renrivex.antidepression.fragments.ResourceBookFragment;
import com.renrivex.antidepression.models.Content;
import com.renrivex.antidepression.util.ResourcesUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

public class ResourcesTest extends AppTest {

    private MainActivity main;

    private ListView list() {
        return (ListView) Host.view(main, R.id.resources_list_view);
    }

    private String titles() {
        ListAdapter adapter = list().getAdapter();
        // Each title is followed by ';', the last one included, so a three-item list reads
        // "A;B;C;".
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.append(((Content) adapter.getItem(i)).getTitle()).append(';');
        }
        return titles.toString();
    }

    private void show(int segment) {
        Host.view(main, segment).performClick();
        Host.waitFor(() -> true);
    }

    private void open(int position) {
        // The row is bound fresh and its content view clicked; the wait ends once the fragment
        // opened by the click has a view.
        list().getAdapter().getView(position, null, list()).findViewById(R.id.content).performClick();
        Host.waitFor(() -> main.getCurrentFragment().getView() != null);
    }

    private String page() {
        WebView page = (WebView) Host.view(main, R.id.content);
        // The page is checked by the URL the shadow WebView last loaded, with no rendering.
        return shadowOf(page).getLastLoadedUrl();
    }

    private void openResources() {
        main = Host.loggedInMain().get();
        main.switchTab(1);
        // The wait ends only when the list exists and has items, which is how the tests know its
        // data file has been read.
        Host.waitFor(() -> list() != null && list().getAdapter().getCount() > 0);
    }

    @Test
    public void eachListIsFilledFromItsDataFile() throws Exception {
        openResources();
        assertEquals("Calm breathing;Relaxation;Body scan;", titles());
        show(R.id.button_chapter);
        assertEquals("Chapter 1: Understanding depression;Chapter 2: Getting active again;"
                + "Chapter 3: Working with thoughts;", titles());
        show(R.id.button_articles);
        assertEquals("Sleep and mood;Talking to someone;", titles());
        assertTrue(Host.view(main, R.id.button_articles).isSelected());

        // An update unpacked while the list shows reloads it.
        Files.copy(new File("stubs/server/data/updates/winter_articles/Articles.plist").toPath(),
                new File(ResourcesUtil.getFilesDir(main), "Articles.plist").toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The stub server's update list has already replaced the local Articles.plist, and the
        // broadcast then makes the visible list reload from that file, showing three titles
        // instead of two.
        main.sendBroadcast(new Intent("com.renrivex.antianxiety.new.downloads"));
        Host.waitFor(() -> titles().equals("Sleep and mood;Talking to someone;Winter blues;"));

        show(R.id.button_video);
        open(0);
        // The first video row opens no page of its own; instead it starts an activity that carries
        // the audio file name and title as extras.
        Intent audio = shadowOf(main).getNextStartedActivity();
        assertEquals("breathing.mp3", audio.getStringExtra("audioFileName"));
        assertEquals("Calm breathing", audio.getStringExtra("audioFileTitle"));
    }

    @Test
    public void aChapterOpensAsAPageAfterTheCopyrightPageShownOnce() {
        openResources();
        show(R.id.button_chapter);
        open(0);
        assertTrue(main.getCurrentFragment() instanceof ResourceBookFragment);
        assertTrue(page().endsWith("/app_.resources/Copyright.html"));
        main.onBackPressed();
        Host.waitFor(() -> main.getCurrentFragment().getView() != null);
        assertTrue(page().endsWith("/app_.resources/Chapter1.html"));
        assertEquals(main.getString(R.string.resources_title_book),
                ((TextView) Host.view(main, R.id.header_title)).getText().toString());

        main.onBackPressed();
        Host.waitFor(() -> list() != null && list().getAdapter().getCount() > 0);
        open(1);
        assertTrue(page().endsWith("/app_.resources/Chapter2.html"));
    }

    @Test
    public void aTapOnARowOfATypeWithNoPageOpensNothing() {
        ContentAdapter videos = new ContentAdapter(RuntimeEnvironment.getApplication(), 0);
        videos.add(new Content());
        // There is no assertion: an empty Content in an adapter of type 0 passes as long as the
        // click throws nothing.
        videos.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication())).findViewById(R.id.content).performClick();
    }

    private MediaPlayer play() throws Exception {
        // Every source reports a 1000 ms duration and no preparation delay, so playback starts at
        // once and ends after one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A file opened whole starts at offset 0; a bundled asset lies inside the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> offset == 0 ? "downloaded" : "bundled");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioActivity.class)
                .putExtra("audioFileName", "breathing.mp3").putExtra("audioFileTitle", "Calm breathing");
        AudioActivity audio = Robolectric.buildActivity(AudioActivity.class, intent).setup().get();
        assertEquals("Calm breathing", ((TextView) audio.findViewById(R.id.audio_title)).getText().toString());
        // The player is private to AudioActivity, so it is read by reflection from mPlayer.
        Field player = AudioActivity.class.getDeclaredField("mPlayer");
        player.setAccessible(true);
        MediaPlayer playing = (MediaPlayer) player.get(audio);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(playing).getState());
        assertFalse(audio.isFinishing());
        // Running the main looper for 1100 ms, past the 1000 ms length, completes playback, and
        // the activity then finishes.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertTrue(audio.isFinishing());
        return playing;
    }

    @Test
    public void audioPlaysTheBundledFileWithItsTitleAndClosesWhenItEnds() throws Exception {
        // With no copy in the files directory, the bundled asset is played, which shows up as the
        // "bundled" source.
        assertEquals(DataSource.toDataSource("bundled"), shadowOf(play()).getDataSource());
    }

    @Test
    public void audioPlaysTheDownloadedCopyFirst() throws Exception {
        File copy = new File(ResourcesUtil.getFilesDir(RuntimeEnvironment.getApplication()), "breathing.mp3");
        // Any bytes will do, because the media info provider ignores the content; only the file's
        // presence matters.
        try (FileOutputStream out = new FileOutputStream(copy)) {
            out.write(new byte[] {1, 2, 3});
        }
        assertEquals(DataSource.toDataSource("downloaded"), shadowOf(play()).getDataSource());
    }
}
