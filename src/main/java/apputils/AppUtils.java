package apputils;

import android.text.TextUtils;

import java.io.File;

/**
 * Paths of files that belong to an app.
 */
public final class AppUtils {
    private AppUtils() {
    }

    /**
     * An absolute path stays as it is; a relative one is taken inside the app's folder. Empty
     * gives null.
     */
    public static String getFullPath(String appName, String appPath, String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        final File file = new File(path);
        if (file.isAbsolute() || TextUtils.isEmpty(appPath)) {
            return file.getAbsolutePath();
        }
        return new File(appPath, path).getAbsolutePath();
    }
}
