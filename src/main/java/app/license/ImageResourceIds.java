package app.license;

import com.pelvera.android.framework.R;

/**
 * Static, non-final copies of the replicator's drawable resource ids, reassignable at runtime.
 */
public abstract class ImageResourceIds {
    public static int notificationIcon = R.drawable.replicator_notification_icon;
    public static int statusDefaultImage = R.drawable.replicator_status_default;
    public static int statusTwoImage = R.drawable.replicator_status_two;
    public static int statusThreeImage = R.drawable.replicator_status_three;
}
