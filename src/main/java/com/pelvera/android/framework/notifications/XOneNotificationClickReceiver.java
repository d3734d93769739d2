/*
 * Handles the broadcast fired when a notification or one of its buttons is tapped. onReceive reads
 * the notification id, button id and optional serializable parameters from the intent, then looks
 * the id up in the CacheRegistry notification map. On a hit it starts a new thread for either the
 * button's task, with any inline reply text and the parameters attached, or the notification's own
 * task. On a miss it packs the same values into a bundle, and startAppIfReady relaunches the app's
 * launch activity with that bundle. getButtonReplyText is shared by both paths.
 */
package com.pelvera.android.framework.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import notifications.CacheRegistry;
import notifications.NotificationButton;
import notifications.NotificationData;

import app.executor.NotificationExecuteTask;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IXoneApp;

import util.BundleUtils;
import intents.IntentExtras;

import java.io.Serializable;
import java.util.Map;

import activitysupport.XoneActivityHost;

import android.app.RemoteInput;

public final class XOneNotificationClickReceiver extends BroadcastReceiver {
    /**
     * Counts the app as available when there is no app data or no activity host, so a cold process
     * still gets relaunched; otherwise it is available only while the host reports that it is
     * running.
     */
    public static boolean isAppAvailable() {
        IXoneApp appData = xoneApp.getAppData();

        if (appData == null) {
            return true;
        }

        XoneActivityHost activityHost = xoneApp.getInstance().getActivityHost();

        if (activityHost == null) {
            return true;
        }

        return activityHost.isRunning();
    }

    public static void startAppWithBundle(Bundle bundle) {
        // getLaunchIntentForPackage returns null when the package has no launchable activity, and
        // that case is turned into an explicit exception.
        Intent launchIntentForPackage = xoneApp.getContext().getPackageManager().getLaunchIntentForPackage(xoneApp.getContext().getPackageName());

        if (launchIntentForPackage == null) {
            throw new NullPointerException("Cannot obtain launch intent");
        }

        // NEW_TASK is required to start an activity from a non-activity context, and CLEAR_TASK
        // makes the launch activity the root of a fresh task.
        launchIntentForPackage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        launchIntentForPackage.putExtra("executeOnRecovery", true);
        launchIntentForPackage.putExtra("executeOnMessage", false);
        launchIntentForPackage.putExtra("intentBundle", bundle);

        xoneApp.getContext().startActivity(launchIntentForPackage);
    }

    public static void startAppIfReady(Bundle bundle) {
        if (isAppAvailable()) {
            startAppWithBundle(bundle);
        }
    }

    /**
     * Remote-input results are keyed by the button id as a string, so button 3 is read under "3".
     * The registry's cancel runs only when results exist. The method returns "" when the intent
     * carries no remote input, and null when it has results but none for this button.
     */
    public final CharSequence getButtonReplyText(Intent intent, int notificationId, int notificationButtonId) {
        Bundle inputBundle = RemoteInput.getResultsFromIntent(intent);

        if (inputBundle != null) {
            CharSequence reply = inputBundle.getCharSequence(String.valueOf(notificationButtonId));
            CacheRegistry.getInstance().cancel(notificationId);

            return reply;
        }

        return "";
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        // -1 is the default that marks a missing id in both extras.
        final int notificationId = IntentExtras.getIntExtra(intent, "notificationId", -1);
        final int notificationButtonId = IntentExtras.getIntExtra(intent, "notificationButtonId", -1);
        final Serializable notificationParameters = IntentExtras.getSerializableExtra(intent, "notificationParameters", null);
        final CacheRegistry cacheRegistry = CacheRegistry.getInstance();

        // Without a notification id nothing can be matched, so the broadcast is ignored.
        if (notificationId == -1) {
            return;
        }

        final Map<Integer, NotificationData> notifications = cacheRegistry.getNotifications();

        // Cached notification actions are dropped when the app is not loaded
        if (xoneApp.getAppData() == null) {
            notifications.clear();
        }

        // After the clear above, this lookup always misses, so an unloaded app always goes down
        // the relaunch path below.
        final NotificationData notificationData = notifications.get(notificationId);

        // Cache miss: the notification and button ids, reply text and parameters are forwarded to
        // the relaunched app under the same key names.
        if (notificationData == null) {
            Bundle notifyBundle = new Bundle();

            BundleUtils.putInt(notifyBundle, "notificationId", notificationId);
            BundleUtils.putInt(notifyBundle, "notificationButtonId", notificationButtonId);
            BundleUtils.putCharSequence(notifyBundle, "notificationButtonReply", getButtonReplyText(intent, notificationId, notificationButtonId));
            BundleUtils.putSerializable(notifyBundle, "notificationParameters", notificationParameters);

            startAppIfReady(notifyBundle);

            return;
        }

        // A button id means a button was tapped; -1 means the notification body was tapped.
        if (notificationButtonId != -1) {
            final NotificationButton notificationButton = notificationData.getButton(notificationButtonId);

            if (notificationButton == null) {
                return;
            }

            final NotificationExecuteTask notificationExecuteTask = notificationButton.getTask();

            if (notificationExecuteTask == null) {
                return;
            }

            // Reply text is attached only for reply-enabled buttons, so getButtonReplyText and its
            // registry cancel are skipped for plain buttons.
            if (notificationButton.isReplyEnabled()) {
                notificationExecuteTask.setMessage(getButtonReplyText(intent, notificationId, notificationButtonId));
            }

            if (notificationParameters != null) {
                notificationExecuteTask.setExtra(notificationParameters);
            }

            // The task runs on its own thread rather than the receiver's thread.
            new Thread(notificationExecuteTask).start();
        } else {
            final NotificationExecuteTask notificationExecuteTask = notificationData.getTask();

            if (notificationExecuteTask == null) {
                return;
            }

            new Thread(notificationExecuteTask).start();

            // Only a body tap removes the cache entry, and only after its task has started. A
            // second tap on the same id then takes the relaunch path, while button entries stay
            // and can fire again.
            notifications.remove(notificationId);
        }
    }
}
