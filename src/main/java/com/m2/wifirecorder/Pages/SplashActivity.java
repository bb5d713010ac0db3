/*
 * Shows the splash layout for three seconds, then replaces itself with SignInActivity.
 */
package com.m2.wifirecorder.Pages;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.m2.wifirecorder.R;
import com.m2.wifirecorder.RecApplication;

public class SplashActivity extends AppCompatActivity {
    RecApplication recApplication;
    SharedPreferences sharedpreferences;
    /**
     * A Handler created with no arguments binds to the looper of the creating thread, so the
     * delayed runnable runs on the UI thread.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // The cast throws ClassCastException unless the application object is a RecApplication.
        recApplication = (RecApplication) getApplicationContext();

        // The 3000 ms delay sets how long the splash stays before sign-in opens.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showScreen();
            }
        }, 3000);
    }

    /**
     * Leaving the splash screen before the delay cancels the sign-in screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending runnable and message on this handler, so showScreen
        // cannot run after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    private void showScreen() {
        Intent intent = new Intent(this, SignInActivity.class);
        startActivity(intent);
        // finish() keeps Back on the sign-in screen from returning to the splash.
        finish();
    }
}
