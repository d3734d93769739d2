package resources;

import com.pelvera.android.framework.R;

/**
 * Layouts of the file browser and the file viewers.
 */
public final class LayoutResources {
    public static int action_list_item = R.layout.action_list_item;
    public static int activity_database_viewer = R.layout.activity_database_viewer;
    public static int activity_text_viewer = R.layout.activity_text_viewer;
    public static int fileBrowser = R.layout.file_browser;

    private LayoutResources() {
    }
}
