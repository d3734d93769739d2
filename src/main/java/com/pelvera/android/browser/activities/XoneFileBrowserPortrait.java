package com.pelvera.android.browser.activities;

/**
 * The file browser held in portrait orientation (declared in the manifest with
 * android:screenOrientation="portrait"), opened from a frame whose own orientation is portrait.
 */
public class XoneFileBrowserPortrait extends XoneFileBrowser {
}
