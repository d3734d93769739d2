/*
 * Gives the framework's R.id view ids fixed names in this package, so file-browser and viewer code
 * can look up views through these fields; each field copies its R.id value once, when the class is
 * first initialized.
 */
package resources;

import com.pelvera.android.framework.R;

/**
 * View ids of the file browser and the file viewers.
 */
public final class IdResources {
    /**
     * These fields are static but not final, so they are not compile-time constants: callers read
     * them through this class at run time, and a write to one changes what every later lookup
     * finds.
     */
    public static int backButton = R.id.backButton;
    public static int checkbox_executable = R.id.checkbox_executable;
    public static int checkbox_readable = R.id.checkbox_readable;
    public static int checkbox_writable = R.id.checkbox_writable;
    public static int closeButton = R.id.closeButton;
    public static int confirmBar = R.id.confirmBar;
    public static int confirmButton = R.id.confirmButton;
    public static int database_viewer_back = R.id.database_viewer_back;
    public static int database_viewer_list = R.id.database_viewer_list;
    public static int database_viewer_menu = R.id.database_viewer_menu;
    public static int database_viewer_title = R.id.database_viewer_title;
    public static int fileList = R.id.fileList;
    public static int file_icon = R.id.file_icon;
    public static int file_name = R.id.file_name;
    public static int largeGridButton = R.id.largeGridButton;
    public static int listModeButton = R.id.listModeButton;
    public static int mediumGridButton = R.id.mediumGridButton;
    public static int parentButton = R.id.parentButton;
    public static int pathSpinner = R.id.pathSpinner;
    public static int searchInput = R.id.searchInput;
    public static int smallGridButton = R.id.smallGridButton;
    public static int text_viewer_back = R.id.text_viewer_back;
    public static int text_viewer_editor = R.id.text_viewer_editor;
    public static int text_viewer_save = R.id.text_viewer_save;
    public static int text_viewer_title = R.id.text_viewer_title;

    /**
     * Private, so the class only holds ids and is never instantiated.
     */
    private IdResources() {
    }
}
