package com.pm.pixelart;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.android.billingclient.api.BillingClient;
import com.pm.pixelart.activities.MainActivity;
import com.pm.pixelart.activities.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part for tests, as in Launch: the lifecycle provider Robolectric leaves out, starting
 * activities, and running the main looper. Static state that outlives a test is reset here.
 */
public final class AppHost {

    private AppHost() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until condition holds, for work handed over by the app's threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        }
    }

    /** Starts the launcher; returns the activity it asked for next (null when none). */
    public static Intent startSplash() {
        BillingClient.clearOwnedPurchases();
        CustomApp.paintFragment = null;
        CustomApp.shopFragment = null;
        CustomApp.buyDialog = null;
        resetProcessLifecycle();
        resetFileProvider();
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        idle();
        return shadowOf(splash.get()).getNextStartedActivity();
    }

    /**
     * ProcessLifecycleOwner is a process-wide singleton that outlives each test's application. The
     * activities of earlier tests are never stopped, so its start count only grows and it never sends
     * ON_START again, the event AppOpenManager waits for to leave the splash. Back to "no activity".
     */
    private static void resetProcessLifecycle() {
        try {
            Object owner = ProcessLifecycleOwner.get();
            for (String name : new String[]{"mStartedCounter", "mResumedCounter", "mPauseSent", "mStopSent"}) {
                Field field = ProcessLifecycleOwner.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(owner, name.endsWith("Sent") ? (Object) true : (Object) 0);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** FileProvider keeps the roots it first read, under an earlier test's data folder, for good. */
    private static void resetFileProvider() {
        try {
            Field field = FileProvider.class.getDeclaredField("sCache");
            field.setAccessible(true);
            ((Map<?, ?>) field.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts MainActivity as the splash hands it on, the terms accepted unless asked otherwise. */
    public static MainActivity startMain(boolean acceptTerms) {
        return mainController(acceptTerms).get();
    }

    /** As startMain, for a test that re-creates the activity. */
    public static ActivityController<MainActivity> mainController(boolean acceptTerms) {
        Intent intent = startSplash();
        if (acceptTerms) {
            // MainActivity keeps it in its getPreferences() file, named after its local class name.
            context().getSharedPreferences("activities.MainActivity", Context.MODE_PRIVATE)
                    .edit().putBoolean("accepted", true).commit();
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }
}
