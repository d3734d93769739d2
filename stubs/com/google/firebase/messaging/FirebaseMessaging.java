// Stand-in for com.google.firebase.messaging.FirebaseMessaging: gives this installation's push token (made once and kept); there is no push server behind it, so upstream messages go nowhere.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.FirebaseInstallations;

public class FirebaseMessaging {

    private final FirebaseApp mApp;
    private boolean mAutoInitEnabled = true;

    private FirebaseMessaging(FirebaseApp app) {
        mApp = app;
    }

    public static synchronized FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance());
    }

    public Task<String> getToken() {
        return Tasks.forResult(FirebaseInstallations.storedId(mApp.getApplicationContext(), "token"));
    }

    public Task<Void> deleteToken() {
        mApp.getApplicationContext().getSharedPreferences("com.google.firebase.installations.stub", 0)
                .edit().remove("token").commit();
        return Tasks.forResult(null);
    }

    public void send(RemoteMessage message) {
        // no upstream connection here: the message is dropped
    }

    public boolean isAutoInitEnabled() {
        return mAutoInitEnabled;
    }

    public void setAutoInitEnabled(boolean enable) {
        mAutoInitEnabled = enable;
    }
}
