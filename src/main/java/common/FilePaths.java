package common;

import java.io.File;

/**
 * Paths of an app's files.
 */
public final class FilePaths {

    /**
     * The path of an app file as it stands on disk: the given path when that file exists, else a
     * file of the same folder whose name differs only in case (app definitions are often written
     * on systems that ignore case), else the given path. The context and flag are those of the
     * caller's app; the file name is taken as given.
     */
    public static String resolvePath(Object context, String path, boolean flag) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (file.exists()) {
            return path;
        }
        File dir = file.getParentFile();
        String[] names = dir == null ? null : dir.list();
        if (names != null) {
            for (String name : names) {
                if (name.equalsIgnoreCase(file.getName())) {
                    return new File(dir, name).getPath();
                }
            }
        }
        return path;
    }

    public static String resolve(String path, boolean flag) {
        return resolvePath(null, path, flag);
    }

    public static String getFilePath(Object context, String path, boolean flag) {
        return resolvePath(context, path, flag);
    }

    public static String getFullPath(Object context, String path, boolean flag) {
        return resolvePath(context, path, flag);
    }

    public static String resolve(Object context, String path, boolean flag) {
        return resolvePath(context, path, flag);
    }

    /** The app file as it stands on disk; the app name is that of the caller's app. */
    public static String resolve(Object context, String path, String appName) {
        return resolvePath(context, path, false);
    }

    /**
     * The two-letter language of the configuration the context shows, "es" for instance.
     */
    /** The name an app file has on disk: with ".sec" added when the app's files are encrypted. */
    public static String getFileName(String name, boolean encrypted) {
        return encrypted ? name + ".sec" : name;
    }

    public static String getCurrentLanguage(android.content.Context context) {
        return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    public static String getLanguage(android.content.Context context) {
        return getCurrentLanguage(context);
    }
}
