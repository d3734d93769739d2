package app.license;

import com.pelvera.android.framework.R;

/**
 * Static, non-final copies of the replicator's string resource ids. Each field can be
 * reassigned at runtime.
 */
public abstract class StringResourceIds {
    public static int replicatorTitle = R.string.replicator_title;
    public static int notificationText = R.string.replicator_notification_text;
    public static int widgetDefaultData = R.string.replicator_widget_default_data;
    public static int replicatorStartedToast = R.string.replicator_started_toast;
}
