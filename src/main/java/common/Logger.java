/*
 * Writes framework debug messages to the Android debug log under one fixed tag.
 */
package common;

import android.util.Log;

/**
 * Debug log of the framework.
 */
public final class Logger {
    private static final String TAG = "XOneAndroidFramework";

    private Logger() {
    }

    public static void debug(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
