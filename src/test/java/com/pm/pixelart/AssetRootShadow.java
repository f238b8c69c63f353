package com.pm.pixelart;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Host fix, not app code: Robolectric's AssetManager lists every file below the assets root for
 * list(""), with its folder in the name ("x_food/apple.png"), where Android lists the root's own
 * entries ("x_food"). The app finds its categories that way, so the start and the tests list the
 * root as Android does. Registered in robolectric.properties.
 */
@Implements(value = AssetManager.class, minSdk = 34)
public class AssetRootShadow extends ShadowArscAssetManager14 {

    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] names = ShadowArscAssetManager14.nativeList(ptr, path);
        if (names == null || !path.isEmpty()) return names;
        Set<String> top = new LinkedHashSet<>();
        for (String name : names) {
            int slash = name.indexOf('/');
            top.add(slash < 0 ? name : name.substring(0, slash));
        }
        return top.toArray(new String[0]);
    }
}
