// Stand-in for com.google.firebase.analytics.FirebaseAnalytics: logs each event (no analytics server here) and the collection switch.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics sInstance;

    private boolean mCollectionEnabled = true;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    /**
     * This stub only writes the event to the debug log, while Firebase Analytics queues it for
     * upload.
     */
    public void logEvent(String name, Bundle params) {
        if (mCollectionEnabled) {
            Log.d("FirebaseAnalytics", "event " + name + " " + params);
        }
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
    }
}
