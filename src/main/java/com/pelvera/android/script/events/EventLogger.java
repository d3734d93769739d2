package com.pelvera.android.script.events;

import android.util.Log;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import activitysupport.AppContext;

/**
 * Logs that a frame or property of an object has been shown, when the object's app runs in
 * debug mode.
 */
public final class EventLogger {
    private static final String TAG = "XOneViews";

    private EventLogger() {
    }

    public static void logEvent(AppContext app, IXoneObject object, IXoneCollection collection, String elementType, String name) {
        if (object == null || object.getOwnerApp() == null || !object.getOwnerApp().isDebugMode())
            return;
        Log.d(TAG, "Shown " + elementType + " " + name + (collection == null ? "" : " of " + collection.getName()));
    }
}
