/*
 * Loads a full-screen app-open ad and shows it when the process comes to the foreground, but only
 * while the splash activity is current. The constructor registers for activity callbacks, which
 * track the current activity, and for process lifecycle events, whose ON_START calls
 * showAdIfAvailable. When no ad is held, showAdIfAvailable requests one with shouldShow true, so
 * the load callback tries the show again. Closing the ad, failing to show it or failing to load it
 * tells the splash to go on to the main screen. The held ad persists between calls, and
 * isShowingAd is a static flag.
 */
package com.pm.pixelart;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.pm.pixelart.activities.SplashActivity;

public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {
    /**
     * Static, so it is shared by every instance. It becomes true only in
     * onAdShowedFullScreenContent and false again only on dismissal.
     */
    private static boolean isShowingAd = false;

    /**
     * A non-null value is what makes isAdAvailable true. It is cleared after dismissal or a failed
     * show, so the next request loads a fresh ad.
     */
    private AppOpenAd appOpenAd = null;
    /**
     * Holds the last activity that was started or resumed. It is set to null whenever any activity
     * is destroyed.
     */
    private Activity currentActivity;

    private final CustomApp myApplication;
    /**
     * Static and written by each constructor call from a string resource. fetchAd reads it for
     * every load.
     */
    private static String AD_UNIT_ID;

    private static final String LOG_TAG = "AppOpenManager";

    /**
     * Constructor.
     */
    public AppOpenManager(CustomApp myApplication) {
        // Set before the observer is added, because adding it can deliver ON_START straight away
        // if the process is already started, and that path reaches fetchAd.
        AD_UNIT_ID = myApplication.getString(R.string.appopen_adunit);
        this.myApplication = myApplication;
        this.myApplication.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    /**
     * Fires once each time the whole process enters the foreground, not on every activity start.
     * The generated adapter calls it.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        Log.e(LOG_TAG, currentActivity == null ? "onStart" : "onStart " + currentActivity.getClass().getSimpleName());
        showAdIfAvailable();
    }

    /**
     * Shows the ad if one isn't already showing.
     */
    public void showAdIfAvailable() {
        if (!isShowingAd && isAdAvailable()) {
            Log.e(LOG_TAG, "Will show ad.");
            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Set the reference to null so isAdAvailable() returns false.
                            AppOpenManager.this.appOpenAd = null;
                            isShowingAd = false;
                            dismissSplash();
                            // Preloads the next ad without showing it, so a later foreground entry
                            // finds one ready.
                            fetchAd(false);
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // Drops the ad that failed (an expired one, say), so the next
                            // foreground entry loads a new one. Leaves the splash even when the
                            // ad could not be shown, so the user is not held there.
                            AppOpenManager.this.appOpenAd = null;
                            dismissSplash();
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            isShowingAd = true;
                        }
                    };
            // A held ad is shown only over SplashActivity. Otherwise it is kept for a later call,
            // and no callback fires.
            if (currentActivity != null) {
                if (currentActivity instanceof SplashActivity) {
                    appOpenAd.show(currentActivity, fullScreenContentCallback);
                } else {
                    Log.e(LOG_TAG, "Activity not splash or null.");
                }
            }
        } else {
            Log.e(LOG_TAG, "Can not show ad.");
            // With shouldShow true, a successful load calls showAdIfAvailable again. If an ad is
            // already held, for example while one is on screen, fetchAd returns at once.
            fetchAd(true);
        }
    }

    /**
     * Hands control from the splash screen to the main activity. It does nothing if the current
     * activity is not the splash.
     */
    private void dismissSplash() {
        if (currentActivity != null) {
            if (currentActivity instanceof SplashActivity) {
                ((SplashActivity)currentActivity).callMainActivity();
            }
        }
    }
    /**
     * Request an ad.
     */
    public void fetchAd(final boolean shouldShow) {
        // A held ad is never replaced by a new request.
        if (isAdAvailable()) {
            return;
        }

        AppOpenAd.AppOpenAdLoadCallback loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAppOpenAdLoaded(AppOpenAd ad) {
                        AppOpenManager.this.appOpenAd = ad;
                        Log.e(LOG_TAG, "Ad loaded.");
                        if (shouldShow) {
                            showAdIfAvailable();
                        }
                    }

                    @Override
                    public void onAppOpenAdFailedToLoad(LoadAdError loadAdError) {
                        // Runs whatever shouldShow was, so a failed load never leaves the user
                        // waiting on the splash.
                        dismissSplash();
                        Log.e(LOG_TAG, "Load ad error " + loadAdError.getCode());
                    }
                };
        AdRequest request = getAdRequest();
        // Loads with the application context and a portrait orientation. The result arrives later
        // through loadCallback.
        AppOpenAd.load(myApplication, AD_UNIT_ID, request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
    }

    /** Creates and returns ad request. */
    private AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    /** Check if ad exists and can be shown. */
    public boolean isAdAvailable() {
        // Availability depends only on whether a reference is held.
        return appOpenAd != null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Clears the reference for any destroyed activity, so a later dismissSplash or show finds
        // null until another activity starts or resumes.
        currentActivity = null;
    }
}
