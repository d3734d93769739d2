package app.license;

import com.pelvera.android.framework.R;

/**
 * Static, non-final copy of the replicator widget's layout resource id, reassignable at runtime.
 */
public abstract class ColorResourceIds {
    public static int colorId = R.layout.replicator_widget;
}
