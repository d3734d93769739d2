package com.pelvera.android.runtime.activities;

import android.content.Context;
import android.content.Intent;

/**
 * Relaunches the app after appData.restart has exited it: the launcher activity of this package
 * starts again in a fresh task.
 */
public final class RestartActivity {
    private RestartActivity() {
    }

    public static void restartApp(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
