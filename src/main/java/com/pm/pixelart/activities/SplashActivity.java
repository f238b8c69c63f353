package com.pm.pixelart.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pm.pixelart.R;

/**
 * Launcher screen. It only shows the logo and waits: AppOpenManager moves on to MainActivity once
 * the app-open ad is dismissed, or fails to show or load.
 */
public class SplashActivity extends AppCompatActivity {

    private boolean mainCalled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }

    /**
     * Starts MainActivity and closes the splash. Later calls do nothing.
     */
    public void callMainActivity() {
        if (mainCalled) return;
        mainCalled = true;
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
