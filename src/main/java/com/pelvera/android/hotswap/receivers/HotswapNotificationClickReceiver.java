/*
 * Handles notification-click broadcasts and acts only when the app is debuggable. The id extra
 * selects the action: 1000 and 1001 bring SetupActivity to the front, and 1003 dispatches the
 * app-name extra through the application's request queue when it is not empty. In each of those
 * cases the notification with that id is then cancelled; any other id, including the default -1,
 * does nothing.
 */
package com.pelvera.android.hotswap.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelvera.android.hotswap.activities.SetupActivity;

import com.pelvera.android.utils.Utils;

import activitysupport.AppContext;

import intents.IntentExtras;

/**
 * Receiver for notification clicks
 */
public final class HotswapNotificationClickReceiver extends BroadcastReceiver {

    public final void cancelNotification(Context context, int notificationId) {
        // Throws when the notification service is unavailable; onReceive catches and prints the
        // exception.
        final NotificationManager nm = (NotificationManager) context.getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        if (nm == null) {
            throw new NullPointerException("nm == null");
        }

        nm.cancel(notificationId);
    }

    public final void sendToApp(Context context, String appName) {
        ((AppContext) context.getApplicationContext()).getRequestQueue().getImplementation().dispatch(appName);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception, such as a failed cast to AppContext or a missing notification service, is
        // printed instead of leaving the receiver.
        try {
            context = context.getApplicationContext();

            boolean isAppDebuggable = Utils.isAppDebuggable(context);

            if (!isAppDebuggable) {
                return;
            }

            final int id = IntentExtras.getIntExtra(intent, "id", -1);
            final String appName = IntentExtras.getStringExtra(intent, "app-name", null);

            switch (id) {
                case 1000:
                case 1001:
                    SetupActivity.bringToFront(context);
                    cancelNotification(context, id);
                    break;

                case 1003:
                    if (!TextUtils.isEmpty(appName)) {
                        sendToApp(context, appName);
                    }

                    cancelNotification(context, id);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
