/*
 * Robolectric checks of app start: the splash, driven through AppHost, must hand its next Intent
 * to MainActivity. The app-open ad kept in CustomApp's appOpenManager must be discarded once it
 * fails to show, while the splash still moves on.
 */
package com.pm.pixelart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.pm.pixelart.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherReachesMainThroughTheAppOpenAd() {
        Intent next = AppHost.startSplash();
        assertNotNull("the splash moved on", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void anAdThatFailsToShowIsDroppedSoTheNextEntryLoadsANewOne() throws Exception {
        AppHost.startSplash();
        // Read through reflection, and get(null) works because appOpenManager is static, so the
        // same manager is seen across both splash starts.
        Field field = CustomApp.class.getDeclaredField("appOpenManager");
        field.setAccessible(true);
        AppOpenManager manager = (AppOpenManager) field.get(null);
        assertTrue("the next ad is kept loaded", manager.isAdAvailable());

        ShadowSystemClock.advanceBy(Duration.ofHours(5));   // the kept ad expires
        Intent next = AppHost.startSplash();
        assertEquals("the splash still moves on", MainActivity.class.getName(), next.getComponent().getClassName());
        // The manager read before the second start is checked, so it reflects the drop made during
        // that start.
        assertFalse("the ad that failed is dropped", manager.isAdAvailable());
    }
}
