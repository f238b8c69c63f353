/*
 * Runs at application start. It initializes the Mobile Ads SDK, creates the app-open ad manager,
 * resets the session statics, and keeps launch statistics in the default shared preferences,
 * logging Firebase Analytics events at milestone counts. It maintains three counters: sessions
 * within a rolling 24-hour window (sess_cnt), calendar-day rollovers that refill tools
 * (xcurr_day), and a consecutive-day streak measured from the previous launch (daysinarow).
 */
package com.pm.pixelart;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pm.pixelart.fragments.PaintFragment;
import com.pm.pixelart.fragments.ShopFragment;
import com.pm.pixelart.models.Helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CustomApp extends Application {
    public static final boolean DEBUG_MODE = false;

    public static int currSessionPhotoCount;
    public static int currSessionSelfieCount;

    public static String mReferrer;

    public static FirebaseAnalytics mFirebaseAnalytics;

    public static AlertDialog buyDialog;

    public static ShopFragment shopFragment;
    public static PaintFragment paintFragment;

    /**
     * Static, so the manager and its registered callbacks stay reachable for the life of the
     * process.
     */
    private static AppOpenManager appOpenManager;

    @Override
    public void onCreate() {
        super.onCreate();

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // The initialization listener above is empty, so the manager is created without waiting
        // for the SDK to finish initializing.
        appOpenManager = new AppOpenManager(this);

        mReferrer = "subscribe";

        currSessionPhotoCount = 0;
        currSessionSelfieCount = 0;

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        Date date = new Date();
        long currTimes = date.getTime();
        long elapsed = currTimes - pref.getLong("curr_day", 0);
        // 86400000 ms is 24 hours. The window is measured from the moment of the last reset, not
        // from midnight. On the first launch curr_day defaults to 0, so the reset always happens.
        if (elapsed > 86400000) {
            pref.edit().putLong("curr_day", new Date().getTime()).putInt("sess_cnt", 0).apply();
            Log.e("CustomApp", "Day reset");
        }
        // Read after the possible reset, so the first launch of a new window counts as 1 once
        // incremented.
        int sessCnt = pref.getInt("sess_cnt", 0);
        sessCnt++;
        pref.edit().putInt("sess_cnt", sessCnt).apply();
        Log.e("CustomApp", "Session count " + sessCnt);
        if (mFirebaseAnalytics != null) {
            // Only exact counts fire, so each event is logged at most once per window, on the 2nd,
            // 3rd, 5th and 10th launch in it.
            if (sessCnt == 2) mFirebaseAnalytics.logEvent("session_start_2", null);
            if (sessCnt == 3) mFirebaseAnalytics.logEvent("session_start_3", null);
            if (sessCnt == 5) mFirebaseAnalytics.logEvent("session_start_5", null);
            if (sessCnt == 10) mFirebaseAnalytics.logEvent("session_start_10", null);
        }

        Date now = new Date();
        // Letters are pattern fields and "00:00:00" is copied as literal text, so the format and
        // parse round trip truncates now to local midnight of the current day.
        SimpleDateFormat ft = new SimpleDateFormat("MM/dd/yyyy 00:00:00");
        Date today;
        try {
            today = ft.parse(ft.format(now));
        } catch (ParseException e) {
            e.printStackTrace();
            // Returning here skips the day rollover and the streak bookkeeping, and lastlaunch is
            // not updated.
            return;
        }
        currTimes = today.getTime();
        elapsed = currTimes - pref.getLong("xcurr_day", 0);
        if (elapsed >= 86400000) {
            //new day
            int dayrem = (int)((today.getTime() - pref.getLong("xcurr_day", 0))/(24.0f * 60.0f * 60.0f * 1000.0f));
            // Gaps of 30 days or more grant nothing but still record today. This includes the
            // first launch, where xcurr_day defaults to 0.
            if (dayrem < 30) {
                addAttempts(dayrem);
            }
            pref.edit().putLong("xcurr_day", today.getTime()).apply();
            Log.e("CustomApp", "XDay reset");
        }

        long lastlaunch = pref.getLong("lastlaunch", 0);
        // Counts fractional days since the previous launch. For example, 30 hours gives 1.25,
        // floored to 1, which extends the streak. Under 24 hours gives 0 and leaves the streak
        // unchanged. 48 hours or more resets it to 0, as does the first launch, where lastlaunch
        // is 0.
        float lday_count = (now.getTime() - lastlaunch)/(24.0f * 60.0f * 60.0f * 1000.0f);
        int day_count = (int)Math.floor(lday_count);
        if (day_count > 0) {
            if (day_count > 1) {
                pref.edit().putInt("daysinarow", 0).apply();
            } else {
                int lastcnt = pref.getInt("daysinarow", 0);
                lastcnt++;
                pref.edit().putInt("daysinarow", lastcnt).apply();
                if (mFirebaseAnalytics != null) {
                    if (lastcnt == 3) mFirebaseAnalytics.logEvent("session_start_3day", null);
                    if (lastcnt == 5) mFirebaseAnalytics.logEvent("session_start_5day", null);
                    if (lastcnt == 10) mFirebaseAnalytics.logEvent("session_start_10day", null);
                }
            }
        }
        // Saved on every launch that gets this far, so the next gap is measured from this launch,
        // not from the last streak increment.
        pref.edit().putLong("lastlaunch", now.getTime()).apply();
    }

    /**
     * Adds days' worth of tools (3 hints, 2 fills and 2 bombs per day), but only when at least
     * one tool is at zero. For example, days = 2 adds 6, 4 and 4.
     */
    private void addAttempts(int days) {
        Helper helper = new Helper(getApplicationContext());
        // A single exhausted tool is enough to refill all three.
        if (helper.getToolLeft("hint_tool") < 1 || helper.getToolLeft("fill_tool") < 1 || helper.getToolLeft("bomb_tool") < 1) {
            helper.increaseTool("hint_tool", days * 3);
            helper.increaseTool("fill_tool", days * 2);
            helper.increaseTool("bomb_tool", days * 2);
        }
    }
}
