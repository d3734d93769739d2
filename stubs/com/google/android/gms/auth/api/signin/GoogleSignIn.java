// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn: no Google account is signed in on this host, so the last signed-in account is always null.
package com.google.android.gms.auth.api.signin;

import android.content.Context;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return null;
    }
}
