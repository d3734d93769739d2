/*
 * Locks the loading screen to portrait by requesting the orientation before the base onCreate
 * runs.
 */
package com.pelvera.android.framework.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

/**
 * The loading screen held in portrait orientation.
 */
public class LoadAppActivityPortrait extends LoadAppActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
    }
}
