// Stand-in for com.google.firebase.FirebaseApp: the app-wide Firebase set-up, made once by initializeApp.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Only the default app exists in this stub, so getName always gives "[DEFAULT]", unlike Firebase,
 * which also keeps named apps.
 */
public class FirebaseApp {

    public static final String DEFAULT_APP_NAME = "[DEFAULT]";

    private static final Object LOCK = new Object();
    private static FirebaseApp sDefault;

    private final Context mApplicationContext;
    private final FirebaseOptions mOptions;

    private FirebaseApp(Context context, FirebaseOptions options) {
        mApplicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mOptions = options;
    }

    public static FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        synchronized (LOCK) {
            if (sDefault != null) {
                throw new IllegalStateException("FirebaseApp name " + DEFAULT_APP_NAME + " already exists!");
            }
            sDefault = new FirebaseApp(context, options);
            return sDefault;
        }
    }

    /**
     * Unlike Firebase, which builds the default app from options in the app's resources, this stub
     * never creates one: it returns the existing default app or null.
     */
    public static FirebaseApp initializeApp(Context context) {
        synchronized (LOCK) {
            if (sDefault != null) {
                return sDefault;
            }
            return null;
        }
    }

    public static FirebaseApp getInstance() {
        synchronized (LOCK) {
            if (sDefault == null) {
                throw new IllegalStateException("Default FirebaseApp is not initialized in this process. "
                        + "Make sure to call FirebaseApp.initializeApp(Context) first.");
            }
            return sDefault;
        }
    }

    public static List<FirebaseApp> getApps(Context context) {
        synchronized (LOCK) {
            List<FirebaseApp> apps = new ArrayList<>();
            if (sDefault != null) {
                apps.add(sDefault);
            }
            return apps;
        }
    }

    public Context getApplicationContext() {
        return mApplicationContext;
    }

    public FirebaseOptions getOptions() {
        return mOptions;
    }

    public String getName() {
        return DEFAULT_APP_NAME;
    }
}
