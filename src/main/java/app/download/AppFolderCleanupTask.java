/*
 * Rebuilds the owner's app list from its data directory: the list is cleared, then each
 * subdirectory that passes isInvalidAppDir's checks is handed to owner.addApp. Both the clear and
 * every add are posted to the UI thread, in the order the directory listing returns.
 */
package app.download;

import app.list.AppListAdapter;

import async.AsyncTask2;

import java.io.File;

public final class AppFolderCleanupTask implements AsyncTask2 {
    public final AppListAdapter owner;

    public AppFolderCleanupTask(AppListAdapter owner){
        this.owner = owner;
    }

    /**
     * A valid app dir is a directory named with the prefix "app_" that holds an app.ini file;
     * "app_demo/app.ini" passes, while a plain file or "demo/" does not.
     */
    public static boolean isInvalidAppDir(final File dir) {
        if (!dir.isDirectory()) return true;
        final String dirName = dir.getName();
        if (!dirName.startsWith("app_")) return true;
        final File appIniFile = new File(dir, "app.ini");
        return !appIniFile.exists();
    }

    @Override
    public Void call() {
        postToUiThread(owner::clearApps);

        final File dataDir = owner.getDataDir();

        final File[] fileList = dataDir.listFiles();
        // listFiles returns null when the directory is missing or unreadable; the list then stays
        // cleared.
        if (fileList == null) return null;
        for (final File file : fileList) {
            if (isInvalidAppDir(file)) continue;
            postToUiThread(() -> removeFolder(file));
        }
        return null;
    }

    /**
     * Despite its name, this passes the directory to owner.addApp.
     */
    public final void removeFolder(final File file) {
        owner.addApp(file);
    }
}
