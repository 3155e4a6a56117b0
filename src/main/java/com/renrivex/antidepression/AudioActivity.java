/*
 * Plays one audio file for as long as the activity is in the foreground. onResume builds and
 * starts a new MediaPlayer, onPause records its position in mSeekTime and releases it, and the
 * next onResume seeks back there. mSeekTime also survives recreation through the "seekTo" key of
 * the saved state. setSource picks the source, and the end of playback reaches onCompletion, which
 * closes the screen.
 */
package com.renrivex.antidepression;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.renrivex.antidepression.util.ResourcesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Plays the audio file named by the "audioFileName" extra and shows the "audioFileTitle" extra. A
 * copy in the resources folder, where updates unpack, wins over the bundled asset. The screen
 * closes when playback ends or the file cannot be opened.
 */
public class AudioActivity extends FragmentActivity implements MediaPlayer.OnCompletionListener {

    /**
     * Exists only between onResume and onPause and is null otherwise, which onPause checks.
     */
    private MediaPlayer mPlayer;
    /**
     * -1 means there is no position to restore.
     */
    private int mSeekTime = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_activity);
        // Restores the position that onSaveInstanceState wrote, for example 12000 ms after a
        // rotation during playback.
        if (savedInstanceState != null && savedInstanceState.containsKey("seekTo")) {
            mSeekTime = savedInstanceState.getInt("seekTo");
        }
        ((TextView) findViewById(R.id.audio_title)).setText(getIntent().getStringExtra("audioFileTitle"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPlayer = new MediaPlayer();
        try {
            setSource(getIntent().getStringExtra("audioFileName"));
            // Any IOException here closes the screen without playing, including a name found
            // neither in the files folder nor in assets.
            mPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            finish();
            return;
        }
        // Skipped on a first start, while mSeekTime is still -1.
        if (mSeekTime >= 0) {
            mPlayer.seekTo(mSeekTime);
        }
        mPlayer.setOnCompletionListener(this);
        mPlayer.start();
    }

    private void setSource(String name) throws IOException {
        File file = new File(ResourcesUtil.getFilesDir(this), name);
        if (file.isFile()) {
            FileInputStream in = new FileInputStream(file);
            // The player takes the descriptor itself, so the stream is closed once setDataSource
            // returns.
            mPlayer.setDataSource(in.getFD());
            in.close();
        } else {
            // openFd works only for assets stored uncompressed; otherwise it throws, and onResume
            // then finishes the activity.
            AssetFileDescriptor afd = getAssets().openFd(name);
            // An asset descriptor covers the whole packaged file, so the offset and length select
            // just this entry.
            mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("seekTo", mSeekTime);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        if (mPlayer != null) {
            // Read before release, because a released player can no longer report its position.
            mSeekTime = mPlayer.getCurrentPosition();
            mPlayer.release();
            mPlayer = null;
        }
        super.onPause();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        finish();
    }
}
