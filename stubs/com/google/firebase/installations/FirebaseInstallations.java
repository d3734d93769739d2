// Stand-in for com.google.firebase.installations.FirebaseInstallations: the id of this app installation, made once and kept in the app's preferences.
package com.google.firebase.installations;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstallations {

    private static final String PREFS = "com.google.firebase.installations.stub";

    private final FirebaseApp mApp;

    private FirebaseInstallations(FirebaseApp app) {
        mApp = app;
    }

    public static FirebaseInstallations getInstance() {
        return new FirebaseInstallations(FirebaseApp.getInstance());
    }

    /** The stored value under key, made from a random UUID the first time. */
    public static String storedId(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        synchronized (FirebaseInstallations.class) {
            String id = prefs.getString(key, null);
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(key, id).commit();
            }
            return id;
        }
    }

    public Task<String> getId() {
        return Tasks.forResult(storedId(mApp.getApplicationContext(), "fid"));
    }
}
