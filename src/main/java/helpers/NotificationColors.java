package helpers;

/**
 * Small icons of the app's status-bar notifications (foreground service, GPS service, push and
 * bug reports). They are the platform's sync and alert icons, which every device has.
 */
public final class NotificationColors {
    public static int icon = android.R.drawable.stat_notify_sync;
    public static int notification = android.R.drawable.stat_notify_sync;
    public static int notificationColor = android.R.drawable.stat_notify_sync;
    public static int defaultColor = android.R.drawable.stat_notify_error;

    private NotificationColors() {
    }
}
