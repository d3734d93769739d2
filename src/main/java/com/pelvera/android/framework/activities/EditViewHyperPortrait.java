/*
 * Locks the edit form to portrait by requesting the orientation before the base onCreate builds
 * the form.
 */
package com.pelvera.android.framework.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

/**
 * The edit form held in portrait orientation.
 */
public class EditViewHyperPortrait extends EditViewHyper {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
    }
}
