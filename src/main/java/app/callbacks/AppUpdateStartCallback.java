/*
 * Handles the activity result for request code 8009 by logging the result code and passing the
 * returned intent to IntentExtras.logExtras under the same tag; nothing else is done with the
 * result.
 */
package app.callbacks;

import android.content.Intent;

import activitysupport.ActivityResultListener;

import com.pelvera.android.utils.Utils;

import intents.IntentExtras;

public final class AppUpdateStartCallback implements ActivityResultListener {
    @Override
    public int getRequestCode() {
        return 8009;
    }

    @Override
    public void onActivityResult(int resultCode, final Intent data) {
        final String tag = "XOneAndroidFramework";
        Utils.logMessage(tag, "AppUpdateStartActivityCallback.onActivityResult(). Result code: " + resultCode);

        IntentExtras.logExtras(tag, data);
    }
}
