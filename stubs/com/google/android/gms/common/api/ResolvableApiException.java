// Stand-in for com.google.android.gms.common.api.ResolvableApiException: a failed call that the user can put right through the Status's resolution.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public class ResolvableApiException extends ApiException {

    public ResolvableApiException(Status status) {
        super(status);
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        getStatus().startResolutionForResult(activity, requestCode);
    }

    public PendingIntent getResolution() {
        return getStatus().getResolution();
    }
}
