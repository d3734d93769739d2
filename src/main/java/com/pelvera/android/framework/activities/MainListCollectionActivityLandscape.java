/*
 * Locks a collection's list screen to landscape by requesting the orientation before the base
 * onCreate runs.
 */
package com.pelvera.android.framework.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

/**
 * A collection's list held in landscape orientation.
 */
public class MainListCollectionActivityLandscape extends MainListCollectionActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        super.onCreate(savedInstanceState);
    }
}
