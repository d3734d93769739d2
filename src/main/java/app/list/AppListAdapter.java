/*
 * Keeps a sorted list of installed application folders and feeds it to a RecyclerView. Folders
 * that pass the isNotAppFolder checks become AppInfo entries, added by addApp or onFileChanged and
 * looked up by folder through findApp, indexOfFolder and indexOfApp. The SortedList is built with
 * a callback wrapping this adapter, so each add, remove or update on apps reaches the view without
 * a separate notify call. deleteApp removes an app's folder, its cache folder, its list entry and
 * then its lastexecuted.ini entries.
 */
package app.list;

import app.download.AppFolderCleanupTask;
import app.model.AppInfo;
import app.settings.DimenIds;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;
import androidx.recyclerview.widget.SortedListAdapterCallback;

import com.pelvera.android.hotswap.activities.SetupActivity;
import com.pelvera.android.hotswap.views.AppListViewItem;
import com.pelvera.android.utils.Utils;

import utils.IniFile;

import java.io.File;
import java.util.Objects;

import xone.hotswap.adapter.AppListViewHolder;

public final class AppListAdapter extends RecyclerView.Adapter {

    public final Context context;

    public final SortedList<AppInfo> apps;

    /**
     * Highest position that has played the loading animation; -1 means none yet, so position 0
     * animates on its first bind.
     */
    public int maxBoundPosition = -1;

    public final File filesDir;

    public final File cacheDir;

    public AppListAdapter(final Context context) {
        this.context = context;
        filesDir = context.getFilesDir();
        cacheDir = context.getCacheDir();
        apps = new SortedList<>(AppInfo.class, new AppListCallback(this));
    }

    /**
     * Returns true when the folder fails any of three checks: being a directory, having a name
     * that starts with app_, and holding an app.ini file. For example app_demo containing app.ini
     * gives false, while app_demo without it gives true.
     */
    public static boolean isNotAppFolder(final File app_folder) {

        if(!app_folder.isDirectory())
            return true;

        if(!app_folder.getName().startsWith("app_"))
            return true;

        return !new File(app_folder, "app.ini").exists();
    }

    /**
     * Failures while building the AppInfo are printed and swallowed, so a bad folder is simply
     * left out; an entry equal to one already listed is skipped.
     */
    public void addApp(final File app_folder) {
        try {
            final AppInfo app = new AppInfo(cacheDir, app_folder);

            if(containsApp(app))
                return;

            apps.add(app);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void clearApps() {
        apps.clear();
    }

    /**
     * Clears the name##user key and, when the stored appname matches, the appname key too, then
     * saves; if nothing remains the file is deleted, and a failed delete is only logged. Nothing
     * happens when the file does not exist.
     */
    public final void removeFromLastExecuted(final String name) {
        try {
            final File f = new File(filesDir, "lastexecuted.ini");

            if(!f.exists())
                return;

            final IniFile lastExecuted = new IniFile(f);
            lastExecuted.setValue(name + "##user", "");

            if (TextUtils.equals(lastExecuted.getValue("appname"), name))
                lastExecuted.setValue("appname", "");

            lastExecuted.save();

            if (lastExecuted.isEmpty() && !f.delete())
                Utils.logMessage("XOneHotswap", "Cannot delete file " + f.getAbsolutePath());

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Every check runs before anything is deleted: an empty list, a missing folder or a folder
     * that fails isNotAppFolder throws a RuntimeException and leaves files and list untouched. On
     * a non-empty list an out-of-range position throws from SortedList.get instead.
     */
    public void deleteApp(final int position) {
        final AppInfo app = getAppAt(position);

        if (app == null)
            throw new RuntimeException("Error, cannot delete application, list item for position " + position + " does not exist");

        final File app_folder = app.getAppDir();

        if(!app_folder.exists())
            throw new RuntimeException("Error, cannot delete application " + app.getDisplayTitle() + ", folder does not exist");

        if(isNotAppFolder(app_folder))
            throw new RuntimeException("Error, cannot delete application " + app.getDisplayTitle() + ", it is not an XOne application");

        Utils.deleteRecursively(app_folder);
        Utils.deleteRecursively(app.getCacheDir());

        apps.remove(app);

        final String app_name = app.getName();

        // The last-executed entry is looked up by the lowercased name; an app with an empty name
        // gets no such cleanup.
        if (!TextUtils.isEmpty(app_name))
            removeFromLastExecuted(app_name.toLowerCase());
    }

    /**
     * Animates a position only the first time binding reaches past the highest one so far: binding
     * 0 to 5 and then 3 again animates 0 to 5 once and leaves 3 still.
     */
    public final void animateNewItem(AppListViewItem v, int position) {
        if(position > maxBoundPosition) {
            v.playLoadingAnimation();
            maxBoundPosition = position;
        }
    }

    /**
     * Only old_file is inspected as the folder; new_file matters only for deletions. Returns -1
     * for a deletion, a non-app folder or a duplicate, the current index when an existing entry is
     * rebuilt, and otherwise the index SortedList.add gives the new entry.
     */
    public int onFileChanged(final File old_file, final File new_file, final boolean isDelete) {
        final File folder = old_file;
        final AppInfo foundApp = findApp(folder);

        if (foundApp != null && isDelete) {

            // A deleted app.ini inside a listed folder rebuilds that folder's entry by remove and
            // add rather than dropping it.
            if (new_file != null && new_file.getName().equals("app.ini")) {
                apps.remove(foundApp);
                final AppInfo tmpApp = new AppInfo(cacheDir, folder);
                apps.add(tmpApp);
            }

            return -1;
        }

        // Also reached with foundApp null for folders that no longer exist, because findApp only
        // matches existing directories; isNotAppFolder then rejects them.
        if (isNotAppFolder(folder))
            return -1;

        if(foundApp != null) { //app already exists, replace its entry
            final int position = indexOfFolder(folder);
            final AppInfo replaced_tmp_app = new AppInfo(cacheDir, folder);
            // updateItemAt lets the callback decide between a change and a move; the returned
            // position is the one held before the update.
            apps.updateItemAt(position, replaced_tmp_app);
            return position;
        }
        else {
            final AppInfo tmpApp = new AppInfo(cacheDir, folder);

            if (containsApp(tmpApp))
                return -1;

            return apps.add(tmpApp);
        }
    }

    public File getAppPath(final int position) {
        final AppInfo app = getAppAt(position);

        if (app == null)
            throw new RuntimeException("Error, cannot get app path, list item for position " + position + " does not exist");

        return app.getAppDir();
    }

    public File getDataDir() {
        return new File(context.getApplicationInfo().dataDir);
    }

    /**
     * Returns null for null, missing or non-directory input, otherwise the first entry whose app
     * folder equals it by File.equals.
     */
    public final AppInfo findApp(File inputDir) {
        if(inputDir == null)
            return null;

        if(!inputDir.exists())
            return null;

        if(!inputDir.isDirectory())
            return null;

        final int apps_len = apps.size();

        for (int i = 0; i < apps_len; i++) {
            final AppInfo nextApp = apps.get(i);

            if (nextApp.getAppDir().equals(inputDir))
                return nextApp;
        }

        return null;
    }

    /**
     * Returns null only for an empty list; any other out-of-range position throws from
     * SortedList.get.
     */
    public final AppInfo getAppAt(int position) {
        return apps.size() == 0? null : apps.get(position);
    }

    public final int indexOfFolder(final File input_dir) {
        if(input_dir == null)
            return -1;

        if(!input_dir.exists())
            return -1;

        if(!input_dir.isDirectory())
            return -1;

        final int apps_len = apps.size();

        for (int i = 0; i < apps_len; i++) {
            final AppInfo nextApp = apps.get(i);

            if (nextApp.getAppDir().equals(input_dir))
                return i;
        }

        return -1;
    }

    /**
     * Resolves the folder to an entry with findApp, then scans again for that entry's folder, so
     * the result agrees with indexOfFolder.
     */
    public int indexOfApp(final File inputDir) {

        if(inputDir == null)
            return -1;

        final AppInfo idxApp = findApp(inputDir);

        if(idxApp == null)
            return -1;

        final int apps_len = apps.size();

        for (int i = 0; i < apps_len; i++) {
            final AppInfo nextApp = apps.get(i);

            if (nextApp.getAppDir().equals(idxApp.getAppDir()))
                return i;
        }

        return -1;
    }

    public final boolean containsApp(final AppInfo input_app) {
        final int apps_len = apps.size();

        for (int i = 0; i < apps_len; i++) {
            final AppInfo nextApp = apps.get(i);
            if (Objects.equals(nextApp, input_app))
                return true;
        }

        return false;
    }

    /**
     * When the item view reports matchesFilter for the app, neither binding nor the loading
     * animation happens for this position.
     */
    public void bindItem(final AppListViewHolder viewHolder, int position) {
        final AppInfo app = getAppAt(position);

        if (app == null)
            throw new RuntimeException("Cannot bind view holder, app info does not exist for position " + position);

        final AppListViewItem v = viewHolder.getItem();

        if(v.matchesFilter(app))
            return;

        v.bind(app, position);
        animateNewItem(v, position);
    }

    /**
     * SortedListAdapterCallback forwards inserts, removals, moves and changes to the wrapped
     * adapter's notify methods. Items count as the same only when they are the same object, and
     * contents as the same when AppInfo.equals holds.
     */
    public static class AppListCallback extends SortedListAdapterCallback<AppInfo> {
        public AppListCallback(AppListAdapter adapter) {
            super(adapter);
        }

        @Override
        public int compare(final AppInfo o1, final AppInfo o2) {
            return compareApps(o1, o2);
        }

        @Override
        public boolean areContentsTheSame(final AppInfo oldItem, final AppInfo newItem) {
            return isSameContent(oldItem, newItem);
        }

        @Override
        public boolean areItemsTheSame(final AppInfo item1, final AppInfo item2) {
            return isSameInstance(item1, item2);
        }

        public boolean isSameContent(final AppInfo oldItem, final AppInfo newItem) {
            return Objects.equals(oldItem, newItem);
        }

        public boolean isSameInstance(final AppInfo item1, final AppInfo item2) {
            return item1 == item2;
        }

        public int compareApps(final AppInfo first, final AppInfo second) {
            return 0;
        }
    }

    @Override
    public AppListViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        final int dimension_id = SetupActivity.isWearDevice()? DimenIds.dimenIdB : DimenIds.dimenIdA;
        final AppListViewItem v = (AppListViewItem) View.inflate(context, dimension_id, null);
        v.initViews();
        return new AppListViewHolder(v);
    }

    public void scanApps() {
        new AppFolderCleanupTask(this).runSerially();
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((AppListViewHolder) holder, position);
    }
}
