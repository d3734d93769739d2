// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount: the account a Google sign-in gave (never produced here: sign-in does not succeed on its own).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String mId;
    private final String mEmail;
    private final String mDisplayName;
    private final String mIdToken;

    public GoogleSignInAccount(String id, String email, String displayName, String idToken) {
        mId = id;
        mEmail = email;
        mDisplayName = displayName;
        mIdToken = idToken;
    }

    public String getId() {
        return mId;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getIdToken() {
        return mIdToken;
    }
}
