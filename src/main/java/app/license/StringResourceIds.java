/*
 * Holds the replicator's string resource ids, each initialized from the framework's R.string
 * constants.
 */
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
    /**
     * The ordinal names do not follow the resources: secondStringId starts as
     * replicator_no_servers and seventhStringId as replicator_sent, and there is no first or sixth
     * field.
     */
    public static int secondStringId = R.string.replicator_no_servers;
    public static int thirdStringId = R.string.replicator_receiving;
    public static int fourthStringId = R.string.replicator_finished_ok;
    public static int fifthStringId = R.string.replicator_finished_error;
    public static int seventhStringId = R.string.replicator_sent;
    public static int eighthStringId = R.string.replicator_connecting;
}
