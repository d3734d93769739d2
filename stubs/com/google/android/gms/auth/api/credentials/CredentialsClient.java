// Stand-in for com.google.android.gms.auth.api.credentials.CredentialsClient: with no Play services on
// the host, the hint picker is an empty activity intent that comes back with no credential.
package com.google.android.gms.auth.api.credentials;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class CredentialsClient {

    private final Context mContext;

    CredentialsClient(Context context) {
        mContext = context;
    }

    public PendingIntent getHintPickerIntent(HintRequest request) {
        Intent intent = new Intent("com.google.android.gms.auth.api.credentials.PICKER");
        intent.setPackage(mContext.getPackageName());
        return PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }
}
