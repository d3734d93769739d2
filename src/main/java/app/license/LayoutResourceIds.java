package app.license;

import com.pelvera.android.framework.R;

/**
 * Static, non-final copies of the replicator widget's view ids, reassignable at runtime.
 */
public abstract class LayoutResourceIds {
    public static int titleText = R.id.replicator_widget_title;
    public static int dataText = R.id.replicator_widget_data;
    public static int statusImage = R.id.replicator_widget_status;
}
