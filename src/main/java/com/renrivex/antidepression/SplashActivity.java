/*
 * Shows the splash layout, then opens EnterActivity after one second, or sooner if Back is
 * pressed. Meanwhile it touches the Database singleton, and it finishes itself so it drops out of
 * the back stack.
 */
package com.renrivex.antidepression;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.renrivex.antidepression.storage.Database;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends FragmentActivity {
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shplash_screen);
        timer = new Timer();
        // The task runs on the Timer thread after 1000 ms, with no repetition.
        timer.schedule(new TimerTask() {
            
            @Override
            public void run() {
               showApp();
            }
        }, 1000);
        // Called only for its side effect; the returned instance is not kept.
        Database.getInstance(getApplicationContext());
    }
    
    @Override
    protected void onDestroy() {
        // A splash that is gone no longer opens the app.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
          // Back skips the wait and opens the app instead of leaving it.
          showApp();
    }
    
    private void showApp() {
        // Cancelled first so the pending one-second task does not launch EnterActivity a second
        // time after Back.
        timer.cancel();
        Intent i = new Intent(this,EnterActivity.class);
        startActivity(i);
        finish();
    }
}
