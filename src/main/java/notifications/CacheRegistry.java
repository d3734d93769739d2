/*
 * A lazily created, process-wide instance keeps a concurrent map from notification id to the
 * stored click data, plus the LED settings used for later notifications. showNotification builds a
 * notification, records its data under the id and then posts it; cancel drops the record and
 * removes the notification. Each click intent carries the notification id, a button id (-1 for the
 * body) and the parameters.
 */
package notifications;

import android.app.Notification;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.framework.activities.NotificationClickActivity;
import com.pelvera.android.framework.notifications.XOneNotificationClickReceiver;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the notifications that scripts show, by id, with what a click on each runs, and the LED
 * settings for the next ones. A click reaches NotificationClickActivity (body and plain buttons)
 * or XOneNotificationClickReceiver (buttons that take a typed reply).
 */
public final class CacheRegistry {
    /**
     * The channel that Utils.createNotificationChannel is asked for on every showNotification.
     */
    private static final String CHANNEL_ID = "XOneAndroidFrameworkHighPriority";
    private static CacheRegistry instance;

    /**
     * Concurrent so that entries can be added, read and removed from different threads without
     * extra locking.
     */
    private final Map<Integer, NotificationData> notifications = new ConcurrentHashMap<>();
    /**
     * Used by each later showNotification that gets no ledColor of its own; changing these does
     * not alter notifications already shown.
     */
    private int ledColor = Color.WHITE;
    private int ledOnMilliseconds = 1000;
    private int ledOffMilliseconds = 1000;

    private CacheRegistry() {
    }

    /**
     * Synchronized so that two threads cannot each create an instance.
     */
    public static synchronized CacheRegistry getInstance() {
        if (instance == null) {
            instance = new CacheRegistry();
        }
        return instance;
    }

    public static synchronized boolean hasInstance() {
        return instance != null;
    }

    /**
     * The channel group of that id, or null for an empty id, an unknown one, or below API 28.
     */
    public static NotificationChannelGroup getNotificationChannelGroup(final NotificationManager manager, final String groupId) {
        // NotificationManager.getNotificationChannelGroup exists only from API 28, hence the
        // version check.
        if (manager == null || TextUtils.isEmpty(groupId) || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return null;
        }
        return manager.getNotificationChannelGroup(groupId);
    }

    public Map<Integer, NotificationData> getNotifications() {
        return notifications;
    }

    /**
     * Returns the same live map as getNotifications, not a copy, so changes made through either
     * reach the registry.
     */
    public Map<Integer, NotificationData> getEntries() {
        return notifications;
    }

    public void setLedColor(final int ledColor) {
        this.ledColor = ledColor;
    }

    public void setLedOnMilliseconds(final int ledOnMilliseconds) {
        this.ledOnMilliseconds = ledOnMilliseconds;
    }

    public void setLedOffMilliseconds(final int ledOffMilliseconds) {
        this.ledOffMilliseconds = ledOffMilliseconds;
    }

    /**
     * Removes the notification from the status bar and forgets what it runs.
     */
    public void cancel(final int notificationId) {
        notifications.remove(notificationId);
        // No context is passed in, so the application context held by xoneApp is used; the record
        // is removed even when no manager is found.
        final NotificationManager manager = getManager(com.pelvera.android.framework.xoneApp.getContext());
        if (manager != null) {
            manager.cancel(notificationId);
        }
    }

    /**
     * Shows or replaces notification notificationId. A click on its body runs nodeName on
     * dataObject; each button runs its own node. ledColor and backgroundColor are color strings
     * (#RRGGBB); an empty one keeps the default.
     */
    public void showNotification(final Context context, final String icon, final String largeIcon, final String title,
                                 final CharSequence text, final CharSequence tickerText, final boolean cancelable,
                                 final IXoneObject dataObject, final String nodeName, final int notificationId,
                                 final File sound, final String ledColor, final String backgroundColor,
                                 final String parameters, final List<NotificationButton> buttons) {
        final Context appContext = context.getApplicationContext();
        final String channel = Utils.createNotificationChannel(appContext, CHANNEL_ID);
        // When no channel id comes back, the builder without a channel is used.
        final Notification.Builder builder = TextUtils.isEmpty(channel)
                ? new Notification.Builder(appContext)
                : new Notification.Builder(appContext, channel);
        // The small icon is the drawable named by icon when one exists (getIdentifier gives 0 when
        // it does not), else the app's icon, else the system info icon.
        int smallIcon = appContext.getApplicationInfo().icon;
        if (!TextUtils.isEmpty(icon)) {
            final int namedIcon = appContext.getResources().getIdentifier(icon, "drawable", appContext.getPackageName());
            if (namedIcon != 0) {
                smallIcon = namedIcon;
            }
        }
        builder.setSmallIcon(smallIcon != 0 ? smallIcon : android.R.drawable.ic_dialog_info);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setStyle(new Notification.BigTextStyle().bigText(text));
        if (tickerText != null) {
            builder.setTicker(tickerText);
        }
        // A cancelable notification closes when clicked; otherwise it is marked ongoing.
        builder.setAutoCancel(cancelable);
        builder.setOngoing(!cancelable);
        int color = this.ledColor;
        // A ledColor given here overrides the registry default for this notification only;
        // Color.parseColor throws on a string it cannot parse.
        if (!TextUtils.isEmpty(ledColor)) {
            color = Color.parseColor(ledColor);
        }
        builder.setLights(color, ledOnMilliseconds, ledOffMilliseconds);
        if (!TextUtils.isEmpty(backgroundColor)) {
            builder.setColor(Color.parseColor(backgroundColor));
        }
        if (sound != null) {
            builder.setSound(Uri.fromFile(sound));
        }
        // A click on the body carries button id -1 and always opens the activity, never the reply
        // receiver.
        builder.setContentIntent(createClickIntent(appContext, notificationId, -1, parameters, false));
        if (buttons != null) {
            for (final NotificationButton button : buttons) {
                final boolean reply = button.hasReply();
                final Notification.Action.Builder action = new Notification.Action.Builder(null, button.getTitle(),
                        createClickIntent(appContext, notificationId, button.getId(), button.getParameters(), reply));
                if (reply) {
                    // The typed reply is keyed by the button id as text; for example, button 3
                    // gives key "3".
                    action.addRemoteInput(new RemoteInput.Builder(String.valueOf(button.getId()))
                            .setLabel(button.getDirectReplyLabel()).build());
                }
                builder.addAction(action.build());
            }
        }
        // Stored before notify, so the data is in place by the time the notification can be
        // clicked; a repeated id replaces the older entry.
        notifications.put(notificationId, new NotificationData(notificationId, dataObject, nodeName, parameters, buttons));
        final NotificationManager manager = getManager(appContext);
        if (manager != null) {
            manager.notify(notificationId, builder.build());
        }
    }

    private static PendingIntent createClickIntent(final Context context, final int notificationId, final int buttonId,
                                                   final String parameters, final boolean reply) {
        // Reply clicks go to the broadcast receiver; all other clicks open
        // NotificationClickActivity.
        final Intent intent = new Intent(context, reply ? XOneNotificationClickReceiver.class : NotificationClickActivity.class);
        intent.putExtra("notificationId", notificationId);
        intent.putExtra("notificationButtonId", buttonId);
        if (parameters != null) {
            intent.putExtra("notificationParameters", parameters);
        }
        // One request code per notification and button, so that each keeps its own extras.
        final int requestCode = notificationId * 31 + buttonId;
        // For notification 2, the body gets request code 2*31-1 = 61 and button 0 gets 62.
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier intent with the same code.
        if (reply) {
            // A reply is written into the intent, so it must stay mutable.
            return PendingIntent.getBroadcast(context, requestCode, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }
        // An activity launched from a pending intent, outside any activity, needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static NotificationManager getManager(final Context context) {
        // A null context yields no manager, and callers then skip the post or the cancel.
        if (context == null) {
            return null;
        }
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
