/*
 * Handles package installer session results with a static stack of confirmation intents shared by
 * all instances. A result that needs user action is pushed, and it is started only if it is the
 * sole entry. A success or failure result pops the next entry and starts it unless it is the one
 * already shown, and a failure first abandons its session. Any other status is ignored.
 */
package com.pelvera.android.script.receivers;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

import intents.IntentExtras;

import java.util.Stack;

/**
 * Receives package installer session status broadcasts. Confirmation screens that need user
 * action are queued and shown one at a time; failed sessions are abandoned.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class FrameworkAppInstallerReceiver extends BroadcastReceiver {

    public static void logMessage(CharSequence sMsg) {
        Utils.logInfo("XOneAndroidFramework", sMsg);
    }

    /**
     * Looks up the installer through the application context. Only SecurityException is caught and
     * logged, with the package name added when one was supplied, so other exceptions reach the
     * caller.
     */
    public final void abandonSession(
            final Context context,
            final int iSessionId,
            final String sPackageName) {
        PackageManager packageManager;
        final PackageInstaller packageInstaller;

        packageManager = context.getApplicationContext().getPackageManager();
        packageInstaller = packageManager.getPackageInstaller();

        try {
            packageInstaller.abandonSession(iSessionId);
        } catch (SecurityException ignore) {
            StringBuilder sb;

            sb = new StringBuilder();
            sb.append("SecurityException, cannot abandon install session ");
            sb.append(iSessionId);

            if (!TextUtils.isEmpty(sPackageName)) {
                sb.append(", package name ");
                sb.append(sPackageName);
            }

            logMessage(sb);
        }
    }

    /**
     * @return true for any of the installer failure status codes.
     */
    public final boolean isInstallStatus(int iStatusCode) {
        switch (iStatusCode) {
        case PackageInstaller.STATUS_FAILURE:
        case PackageInstaller.STATUS_FAILURE_ABORTED:
        case PackageInstaller.STATUS_FAILURE_BLOCKED:
        case PackageInstaller.STATUS_FAILURE_CONFLICT:
        case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
        case PackageInstaller.STATUS_FAILURE_INVALID:
        case PackageInstaller.STATUS_FAILURE_STORAGE:
            return true;
        }

        return false;
    }

    public final void startNextPendingActivity(final Context context) {
        final Intent nextIntent;

        if (pendingIntents.isEmpty()) {
            pendingIntent = null;
            return;
        }

        // Stack order is last in, first out: after A is shown and B is queued, finishing A pops B
        // and starts it. Finishing B later pops A, which equals pendingIntent, so nothing starts
        // and pendingIntent is cleared.
        nextIntent = (Intent) pendingIntents.pop();

        if (nextIntent != pendingIntent)
            context.startActivity(nextIntent);
        else
            pendingIntent = null;
    }

    /**
     * Confirmation intents waiting to be shown to the user.
     */
    public static final Stack pendingIntents = new Stack();

    public static Intent pendingIntent = null;
    @Override
    public void onReceive(Context context, Intent intent) {
        final int iSessionId = IntentExtras.getInt(intent, PackageInstaller.EXTRA_SESSION_ID, -1);
        final String sPackageName = IntentExtras.getString(intent, PackageInstaller.EXTRA_PACKAGE_NAME, "");
        // Missing extras default to session -1 and STATUS_FAILURE, so a broadcast without a status
        // is handled as a failure and abandons session -1.
        final int iStatusCode = IntentExtras.getInt(intent, PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        final Intent confirmIntent = IntentExtras.getIntent(intent, Intent.EXTRA_INTENT);

        if (iStatusCode == PackageInstaller.STATUS_PENDING_USER_ACTION && confirmIntent != null) {
            // The receiver's context is not an activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pendingIntents.push(confirmIntent);

            // A size of 1 means no other confirmation is waiting, so this one is shown now and
            // remembered as pendingIntent; otherwise it waits for a later result.
            if (pendingIntents.size() == 1) {
                context.startActivity(confirmIntent);
                pendingIntent = confirmIntent;
            }

            return;
        }

        if (iStatusCode != PackageInstaller.STATUS_SUCCESS && !isInstallStatus(iStatusCode))
            return;

        if (iStatusCode != PackageInstaller.STATUS_SUCCESS)
            abandonSession(context, iSessionId, sPackageName);

        startNextPendingActivity(context);
    }
}
