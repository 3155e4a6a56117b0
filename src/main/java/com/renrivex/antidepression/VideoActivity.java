/*
 * Plays the Video passed in the "video" extra in a fullscreen VideoView, and closes itself when
 * playback completes. A spinner turns until the player is prepared. A local file is used if the
 * video has one; otherwise a high or low quality URL is chosen by Util.getVideoSize. The position
 * is recorded on pause and restored on resume, including across recreation through the "seekTo"
 * state key.
 */
package com.renrivex.antidepression;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.renrivex.antidepression.models.Video;
import com.renrivex.antidepression.util.Util;

public class VideoActivity extends  FragmentActivity implements MediaPlayer.OnCompletionListener  {

    private VideoView view;
    /**
     * Playback position in milliseconds; -1 means no position has been recorded yet. It is set in
     * onPause and carried through saved state.
     */
    private int mSeekTime = -1;
    private Video mVideo;
    private ImageView mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_activity);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (savedInstanceState != null && savedInstanceState.containsKey("seekTo")) {
            mSeekTime = savedInstanceState.getInt("seekTo");
        }
        view = (VideoView) findViewById(R.id.video_view);
        Animation rotate = AnimationUtils.loadAnimation(this,R.anim.spinner);
        // A large repeat count keeps the spinner turning until onPrepared clears it.
        rotate.setRepeatCount(1000);
        mProgress = (ImageView)findViewById(R.id.progress_bar);
        mProgress.startAnimation(rotate);
        // Once the player is ready, it hides and stops the spinner, starts playback and registers
        // onCompletion, which closes the activity.
        view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            
            @Override
            public void onPrepared(MediaPlayer mp) {
                mProgress.setVisibility(View.GONE);
                mProgress.clearAnimation();
                mp.start();
                mp.setOnCompletionListener(VideoActivity.this);
            }
        });
        
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // The source is set again on every resume, because onPause calls stopPlayback.
        setVideoUrl(view);
        view.setMediaController(new MediaController(this));
        view.requestFocus();
        // Only a recorded position is restored; 0 from an earlier pause still seeks, to the start.
        if (mSeekTime >= 0) {
            view.seekTo(mSeekTime);
        }
    }

    private void setVideoUrl(VideoView view) {
        getVideo();
        if (mVideo.hasFile()) {
            view.setVideoPath(mVideo.getVideoUrlLocal());
        } else {
            int size = Util.getVideoSize(this);
            // A size of 1 picks the high-quality URL, and any other value falls back to the low
            // one.
            switch (size) {
                case 1:
                    view.setVideoURI(Uri.parse(mVideo.getVideoUrlHigh()));
                    break;
                default:
                    view.setVideoURI(Uri.parse(mVideo.getVideoUrlLow()));
                    break;
            }
        }
    }
    
    private void getVideo() {
        // Reads the extra only once and caches it for later resumes.
        if (mVideo == null && getIntent().hasExtra("video")) {
            mVideo = (Video) getIntent().getSerializableExtra("video");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the position that onPause last recorded, so onCreate can restore it after
        // recreation.
        outState.putInt("seekTo", mSeekTime);
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onPause() {
        // The position is read before stopPlayback, which releases the player.
        mSeekTime = view.getCurrentPosition();
        view.stopPlayback();
        super.onPause();
    }
    
    @Override
    public void onCompletion(MediaPlayer mp) {
        finish();
    }
}
