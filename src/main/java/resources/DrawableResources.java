package resources;

import com.pelvera.android.framework.R;

/**
 * Drawables of the file browser.
 */
public final class DrawableResources {
    public static int default_file_icon = R.drawable.default_file_icon;

    private DrawableResources() {
    }
}
