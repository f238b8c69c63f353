package com.pm.pixelart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.pm.pixelart.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherReachesMainThroughTheAppOpenAd() {
        Intent next = AppHost.startSplash();
        assertNotNull("the splash moved on", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

}
