/*
 * Blocks a caller until an activity result delivers a Credential. onActivityResult writes
 * credential before the volatile received flag, so waitForCredential, polling once a second, then
 * sees it; calling it on the thread that delivers results never returns.
 */
package app.sms;

import android.content.Intent;

import com.google.android.gms.auth.api.credentials.Credential;

import intents.IntentExtras;

import java.util.concurrent.TimeUnit;

import activitysupport.ActivityResultListener;

public final class CredentialWaiter implements ActivityResultListener {
    public Credential credential;
    public volatile boolean received;

    public Credential waitForCredential() throws InterruptedException {
        while (!received) {
            TimeUnit.SECONDS.sleep(1);
        }

        return credential;
    }

    @Override
    public int getRequestCode() {
        return 46184;
    }

    @Override
    public void onActivityResult(int resultCode, Intent data) {
        credential = (Credential) IntentExtras.getParcelable(data, "com.google.android.gms.credentials.Credential");
        received = true;
    }
}
