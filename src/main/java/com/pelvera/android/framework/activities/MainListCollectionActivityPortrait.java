/*
 * Pins the collection list screen to portrait, asking for that orientation before the list's own
 * creation runs.
 */
package com.pelvera.android.framework.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

/**
 * A collection's list held in portrait orientation.
 */
public class MainListCollectionActivityPortrait extends MainListCollectionActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
    }
}
