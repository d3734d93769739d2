/*
 * Shows a persistent notification and keeps the app in the foreground while the service runs.
 * startWithNotification stores the title and text in a private preferences file named after the
 * class, then starts the service. On Android 14 and later, with a matching target SDK, it uses a
 * foreground start only if the data-sync foreground permission is declared. onCreate reads the
 * stored text back, builds a silent low-priority notification on its own channel and calls
 * startForeground with the type the platform requires. stop and onDestroy end the service and
 * remove the notification.
 */
package com.pelvera.android.framework.services;

import app.permissions.PermissionsManager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.pelvera.android.framework.ResStrings;
import com.pelvera.android.framework.receivers.AppForegroundServiceClickReceiver;
import com.pelvera.android.utils.Utils;

import helpers.NotificationColors;

import java.util.Random;



public final class AppForegroundService extends Service {
    /**
     * The text travels through SharedPreferences rather than Intent extras, so onCreate can read
     * it back whenever the system creates the service. apply() updates the in-memory preferences
     * at once, so the later read sees the new values even before the write reaches disk.
     */
    public static void startWithNotification(Context context, String title, String text) {
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences(AppForegroundService.class.getSimpleName(),
                MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("notification_title", title);
        editor.putString("notification_text", text);
        editor.apply();

        Intent intent = new Intent();
        intent.setClass(appContext, AppForegroundService.class);
        // A plain startService is used only on Android 14+ targets that lack the data-sync
        // permission. onCreate's non-compatible branch then skips startForeground, so the two
        // paths stay in step.
        boolean rootUseForegroundService = true;
        int version = Utils.getTargetSdkVersion(appContext);
        if (version >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            rootUseForegroundService = PermissionsManager.isManifestPermission(appContext,
                    "android.permission.FOREGROUND_SERVICE_DATA_SYNC");
        }

        if (rootUseForegroundService) {
            appContext.startForegroundService(intent);
        } else {
            appContext.startService(intent);
        }
    }

    public static void stop(Context context) {
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent();
        intent.setClass(appContext, AppForegroundService.class);
        appContext.stopService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences prefs = getSharedPreferences(AppForegroundService.class.getSimpleName(), MODE_PRIVATE);
        // The single-space defaults apply when startWithNotification never stored values, for
        // example when the system recreates the service.
        String title = prefs.getString("notification_title", " ");
        String text = prefs.getString("notification_text", " ");

        Context context = getApplicationContext();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(),
                Utils.getNotificationFlags(false, 0));

        // The channel is created on every onCreate with the same id, and the builder below must
        // use that id. Its name is the notification text, or the default resource string when the
        // text is empty. IMPORTANCE_NONE and VISIBILITY_SECRET keep it from drawing attention.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = text;
            if (TextUtils.isEmpty(channelName))
                channelName = getString(ResStrings.default_channel_name);
            String channelId = AppForegroundService.class.getSimpleName() + "2";
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);
            chan.setShowBadge(false);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationManager.createNotificationChannel(chan);
        }

        Intent broadcast = new Intent(context, AppForegroundServiceClickReceiver.class);
        // A random request code gives each service creation its own PendingIntent for the click
        // receiver. Because setContentIntent is called twice, the broadcast set last is the one a
        // tap fires.
        PendingIntent broadcastIntent = PendingIntent.getBroadcast(context, new Random().nextInt(), broadcast,
                Utils.getNotificationFlags(true, PendingIntent.FLAG_UPDATE_CURRENT));

        Notification notification = new Notification.Builder(context, AppForegroundService.class.getSimpleName() + "2")
                .setSmallIcon(NotificationColors.icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setSound(null)
                .setVibrate(null)
                .setPriority(Notification.PRIORITY_MIN)
                .setContentIntent(broadcastIntent)
                .build();

        // Compatibility mode means the platform does not require a foreground service type. This
        // holds on any device below Android 14, or when the app targets an older SDK.
        boolean compatibleMode = true;
        int version = Utils.getTargetSdkVersion(context);
        if (version >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) compatibleMode = false;

        if (compatibleMode) {
            // Both branches post under the same notification id, so a repeated start replaces the
            // notification instead of adding a second one.
            startForeground(19149, notification);
        } else {
            if (PermissionsManager.isManifestPermission(context,"android.permission.FOREGROUND_SERVICE_DATA_SYNC")) {
                startForeground(19149, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                Utils.showToastSimple(context, "FOREGROUND_SERVICE_DATA_SYNC is not declared. Foreground service cannot be launched");
            }
        }
    }

    @Override
    public void onDestroy() {
        // Passing true removes the notification along with the foreground state.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
