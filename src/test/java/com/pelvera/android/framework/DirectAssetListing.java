package com.pelvera.android.framework;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Host fix for the tests and the start: Robolectric's AssetManager.list() gives every file below
 * the folder, with its relative path, where Android gives only the folder's direct entries (files
 * and folders). This shadow answers as Android does, which the program's asset copying relies on.
 */
@Implements(value = AssetManager.class, minSdk = 34, isInAndroidSdk = false)
public class DirectAssetListing extends ShadowArscAssetManager14 {
    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        final String[] below = ShadowArscAssetManager10.nativeList(ptr, path);
        if (below == null) {
            return null;
        }
        final Set<String> direct = new LinkedHashSet<>();
        for (String entry : below) {
            final int slash = entry.indexOf('/');
            direct.add(slash < 0 ? entry : entry.substring(0, slash));
        }
        return direct.toArray(new String[0]);
    }
}
