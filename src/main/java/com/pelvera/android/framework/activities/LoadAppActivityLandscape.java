/*
 * Locks the loading screen to landscape by requesting the orientation before the base onCreate
 * runs.
 */
package com.pelvera.android.framework.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

/**
 * The loading screen held in landscape orientation.
 */
public class LoadAppActivityLandscape extends LoadAppActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        super.onCreate(savedInstanceState);
    }
}
