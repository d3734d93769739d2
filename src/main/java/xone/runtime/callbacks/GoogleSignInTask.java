package xone.runtime.callbacks;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.pelvera.annotations.ScriptAllowed;

import activitysupport.ActivityLauncher;

/**
 * The Google sign-in step of appData.login: gives the Google account signed in on this device
 * (whose e-mail becomes the user name), and is handed to the script's onLoginCallResults.
 */
@ScriptAllowed
public final class GoogleSignInTask {
    public final ActivityLauncher activity;
    public GoogleSignInAccount account;

    public GoogleSignInTask(ActivityLauncher activity) {
        this.activity = activity;
    }

    /** The signed-in account, or null when none is. */
    public GoogleSignInAccount get() {
        account = GoogleSignIn.getLastSignedInAccount((Context) activity);
        return account;
    }

    @ScriptAllowed
    public String getEmail() {
        return account == null ? null : account.getEmail();
    }
}
