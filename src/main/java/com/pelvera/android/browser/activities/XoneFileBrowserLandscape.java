package com.pelvera.android.browser.activities;

/**
 * The file browser held in landscape orientation (declared in the manifest with
 * android:screenOrientation="landscape"), opened from a frame whose own orientation is landscape.
 */
public class XoneFileBrowserLandscape extends XoneFileBrowser {
}
