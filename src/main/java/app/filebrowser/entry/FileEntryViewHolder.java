/*
 * Binds one file entry to a list or grid row and carries out the actions a user can take on it
 * from that row. bind sizes and orients the row from the hosting browser activity, picks its icon,
 * and stores the entry that the later handlers read. A tap enters a directory, opens a readable
 * openable file, or returns the file as the activity's result. A long press shows an action list
 * whose positions runAction maps to methods. Sharing zips directories and database files into a
 * cache folder first, and the permissions dialog writes checkbox changes straight to the file.
 */
package app.filebrowser.entry;

import ui.BaseActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import app.dbcipher.SqlCipherHelper;
import dialogs.DialogFactory;
import exceptions.ActionLaunchException;
import resources.DrawableResources;
import resources.IdResources;
import resources.LayoutResources;
import resources.StringResources;

import com.pelvera.android.browser.activities.DatabaseFileViewerActivity;
import com.pelvera.android.browser.activities.TextFileViewerActivity;
import com.pelvera.android.browser.activities.XoneFileBrowser;
import com.pelvera.android.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FileEntryViewHolder extends RecyclerView.ViewHolder {
    
    public final LinearLayout container;
    public final ImageView icon;
    public final TextView title;
    
    /**
     * Replaced on each bind because RecyclerView reuses holders; it is null until the first bind,
     * and each action handler returns early in that case.
     */
    public FileEntry entry;
    
    public FileEntryViewHolder(LinearLayout root) {
        super(root);
        
        if (root == null) {
            throw new NullPointerException("Container cannot be null");
        }
        
        container = root;
        icon = (ImageView) root.findViewById(IdResources.file_icon);
        title = (TextView) root.findViewById(IdResources.file_name);
        
        if (icon == null) {
            throw new NullPointerException("Cannot find image view in list item");
        }
        if (title == null) {
            throw new NullPointerException("Cannot find text view in list item");
        }
        
        // Listeners are set once here rather than in bind, so they always act on whatever entry
        // was bound last.
        itemView.setOnClickListener(this::onItemClick);
        itemView.setOnLongClickListener(this::onItemLongClick);
    }
    
    public void bind(FileEntry entry) {
        this.entry = entry;
        
        // The browser supplies the icon size and grid or list mode; without it the title, icon and
        // layout are left as they were from any earlier bind.
        final XoneFileBrowser browser = getBrowser();
        
        if (browser == null) {
            return;
        }
        
        title.setText(this.entry.getName());
        
        LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) icon.getLayoutParams();
        LinearLayout.LayoutParams textLayout = (LinearLayout.LayoutParams) title.getLayoutParams();
        
        // A reused item may already have params, which are edited in place; otherwise new square
        // params of the browser's icon size are made.
        if (layout == null) {
            layout = new LinearLayout.LayoutParams(browser.getIconSize(), browser.getIconSize());
        } else {
            layout.width = browser.getIconSize();
            layout.height = browser.getIconSize();
        }
        
        icon.setLayoutParams(layout);
        
        // In grid mode the title sits under the icon with no weight; in list mode it sits beside
        // the icon and weight 1 lets it take the remaining width.
        if (browser.isGridLayout()) {
            container.setOrientation(LinearLayout.VERTICAL);
            textLayout.weight = 0;
        } else {
            container.setOrientation(LinearLayout.HORIZONTAL);
            textLayout.weight = 1f;
        }
        
        title.setLayoutParams(textLayout);
        
        // A non-zero icon resource id wins; otherwise the entry's drawable is used, and the
        // default file icon only when both are missing.
        if (this.entry.getIconResource() == 0) {
            Drawable toUse = this.entry.getIconDrawable();
            
            if (toUse != null) {
                icon.setImageDrawable(toUse);
            } else {
                icon.setImageResource(DrawableResources.default_file_icon);
            }
        } else {
            icon.setImageResource(this.entry.getIconResource());
        }
    }
    
    /**
     * Formats total divided by size with two decimals, e.g. total 1500000 and size 1e6 give
     * "1.50".
     */
    public static String formatRatio(double total, double size) {
        DecimalFormat format = new DecimalFormat("#.00");
        
        return format.format(total / size);
    }
    
    /**
     * Sums file lengths recursively; a folder that cannot be listed, or is not a directory, counts
     * as 0 bytes.
     */
    public static long directorySize(final File folder) {
        final File[] files = folder.listFiles();
        
        if (files == null) {
            return 0L;
        }
        
        long total = 0L;
        
        for (final File f: files) {
            total += f.isFile() ? f.length() : directorySize(f);
        }
        
        return total;
    }
    
    public static String formatSize(File file) {
        final long size = file.isDirectory() ? directorySize(file) : file.length();
        
        // Uses decimal units and strict comparisons: 1500000 bytes gives "1.50 MBs", 1500 gives
        // "1.50 KBs", and exactly 1000 stays "1000 bytes".
        if (size > 1000000L) {
            return formatRatio(size, 1e6) + " MBs";
        } else if (size > 1000L) {
            return formatRatio(size, 1e3) + " KBs";
        } else {
            return size + " bytes";
        }
    }
    
    /**
     * The archive is named after the directory, so zipping two directories with the same name
     * reuses one output path and the older zip is deleted first. Checked exceptions from the
     * delete or the zip are rethrown through sneakyThrow without being wrapped or declared.
     */
    public final File zipDirectory(final File directory) {
        try {
            if (!directory.isDirectory()) {
                throw new IllegalArgumentException("Path is not a directory");
            }
            
            final File output = new File(getTempShareDir(), directory.getName() + ".zip");
            
            if (output.exists() && !output.delete()) {
                throw new IOException("Cannot delete previous zip file " + output.getAbsolutePath());
            }
            
            Utils.zipFileToPath(directory, output);
            
            return output;
        } catch (final Throwable ex) {
            throw sneakyThrow(ex);
        }
    }
    
    /**
     * Collects the database file and whichever of its -shm, -wal and -journal siblings exist as
     * regular files, so the archive holds the database together with its side files. If the
     * database file itself is missing, only the siblings that exist are zipped.
     */
    public final File zipDatabaseFiles(final File databaseFile) throws IOException {
        final File output = new File(getTempShareDir(), databaseFile.getName() + ".zip");
        
        if (output.exists() && !output.delete()) {
            throw new IOException("Cannot delete previous zip file " + output.getAbsolutePath());
        }
        
        File folder = databaseFile.getParentFile();
        File shm = new File(folder, databaseFile.getName() + "-shm");
        File wal = new File(folder, databaseFile.getName() + "-wal");
        File journal = new File(folder, databaseFile.getName() + "-journal");
        
        List<File> toZip = new ArrayList<>();
        if (databaseFile.isFile()) {
            toZip.add(databaseFile);
        }
        if (shm.isFile()) {
            toZip.add(shm);
        }
        if (wal.isFile()) {
            toZip.add(wal);
        }
        if (journal.isFile()) {
            toZip.add(journal);
        }
        List<Utils.NamedContent> namedEntries = new ArrayList<>();
        Context appContext = getAppContext();
        String passphrase = SqlCipherHelper.readStoredPassphrase(appContext, databaseFile);
        if (!TextUtils.isEmpty(passphrase)) {
            namedEntries.add(new Utils.NamedContent("db.key", passphrase));
        }

        Utils.zipFiles(output, toZip, namedEntries);
        
        return output;
    }

    public final Context getAppContext() {
        return container.getContext().getApplicationContext();
    }
    
    /**
     * Shared archives go in a tempSharedFiles folder under the app's cache directory, made on
     * first use; if it cannot be created this throws IllegalArgumentException instead of returning
     * a path that does not exist.
     */
    public final File getTempShareDir() {
        final Context context = getAppContext();
        
        final File sharedFolder = new File(context.getCacheDir(), "tempSharedFiles");
        
        if (!sharedFolder.exists()) {
            if (!sharedFolder.mkdirs()) {
                throw new IllegalArgumentException("Cannot create temp shared files directory");
            }
        }
        
        return sharedFolder;
    }
    
    /**
     * Action numbers are the positions in buildActionList, 0 being open and 9 permissions, so the
     * two must be changed together. Any other number throws UnsupportedOperationException, but
     * only once both the browser and the entry are present.
     */
    public void runAction(final int action) throws IOException {
        final BaseActivity activity = getBrowser();
        
        if (activity == null) {
            return;
        }
        
        final FileEntry entry = this.entry;
        
        if (entry == null) {
            return;
        }
        
        switch (action) {
            case 0:
                openFile();
                break;
                
            case 1:
                openInTextViewer();
                break;

            case 2:
                openInDatabaseViewer();
                break;
                
            case 3:
                selectEntry();
                break;
                
            case 4:
                markForSelection();
                break;
                
            case 5:
                markForCopy();
                break;
                
            case 6:
                showFileDetails();
                break;
                
            case 7:
                shareFile();
                break;
                
            case 8:
                showInfoDialog();
                break;
                
            case 9:
                showPermissionsDialog();
                break;
                
            default:
                UnsupportedOperationException ex = new UnsupportedOperationException("Not implemented");
                
                throw ex;
        }
    }
    
    /**
     * Errors go to the activity's error display when there is one; otherwise only the stack trace
     * is printed.
     */
    public void reportError(final Throwable er) {
        final BaseActivity activity = getBrowser();
        
        if (activity == null) {
            er.printStackTrace();
            
            return;
        }
        
        activity.showError(er);
    }
    
    /**
     * Casts the item's context straight to the browser activity, so a row inflated with any other
     * context fails here with ClassCastException.
     */
    public final XoneFileBrowser getBrowser() {
        if (itemView == null) {
            return null;
        }
        
        return (XoneFileBrowser) itemView.getContext();
    }
    
    /**
     * Only readable entries open. Directories are entered through navigateTo. A valid database
     * goes straight to the database viewer before any external app is tried.
     */
    public final void openFile() {
        XoneFileBrowser browser = getBrowser();
        
        if ((browser == null) || (this.entry == null)) {
            return;
        }
        
        if (!entry.canRead()) {
            return;
        }
        
        File file = this.entry.getFile();
        
        if (file.isDirectory()) {
            navigateTo(file);
            
            return;
        }
        
        Intent intent = new Intent(Intent.ACTION_VIEW);
        
        Uri uri = Utils.getFileUri(browser, file);
        
        intent.setData(uri);

        if (this.entry.canRead()) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        
        if (this.entry.canWrite()) {
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        if (this.entry.isDatabase() && this.entry.isValidDatabase()) {
            DatabaseFileViewerActivity.start(browser, this.entry);
            return;
        }

        // When no app handles ACTION_VIEW, a text file falls back to the text viewer and a
        // database file, even one that failed the validity check, to the database viewer. Anything
        // else raises ActionLaunchException with the entry attached.
        try {
            browser.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            if (this.entry.isTextFile()) {
                TextFileViewerActivity.start(browser, this.entry);
                return;
            }
            final String message;

            if (this.entry.isDatabase()) {
                DatabaseFileViewerActivity.start(browser, this.entry);
                return;
            }

            message = browser.getString(StringResources.error_cannot_open_file);

            ActionLaunchException toThrow = new ActionLaunchException(ex, message, this.entry);

            throw toThrow;
        }
    }

    /**
     * Opens the entry in the database viewer whatever its type, except that a directory is entered
     * instead; an unreadable entry is ignored.
     */
    public final void openInDatabaseViewer() {
        XoneFileBrowser browser = getBrowser();

        if ((browser == null) || (this.entry == null)) {
            return;
        }

        if (!entry.canRead()) {
            return;
        }

        File file = this.entry.getFile();

        if (file.isDirectory()) {
            navigateTo(file);

            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);

        Uri uri = Utils.getFileUri(browser, file);

        intent.setData(uri);

        if (this.entry.canRead()) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        if (this.entry.canWrite()) {
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        DatabaseFileViewerActivity.start(browser, this.entry);
    }

    /**
     * Opens the entry in the text viewer whatever its type, except that a directory is entered
     * instead; an unreadable entry is ignored.
     */
    public final void openInTextViewer() {
        XoneFileBrowser browser = getBrowser();

        if ((browser == null) || (this.entry == null)) {
            return;
        }

        if (!entry.canRead()) {
            return;
        }

        File file = this.entry.getFile();

        if (file.isDirectory()) {
            navigateTo(file);

            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);

        Uri uri = Utils.getFileUri(browser, file);

        intent.setData(uri);

        if (this.entry.canRead()) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        if (this.entry.canWrite()) {
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        TextFileViewerActivity.start(browser, this.entry);
    }
    
    /**
     * Shares through ACTION_SEND with the file's Uri in EXTRA_STREAM. A zip is made first when the
     * entry is a directory or its path ends in ".db". A path that is neither a file nor a
     * directory throws IllegalArgumentException, and when no app can receive the share the error
     * comes back as ActionLaunchException.
     */
    public final void shareFile() throws IOException {
        Context context = getBrowser();
        
        if ((context == null) || (this.entry == null)) {
            return;
        }
        
        if (!entry.canRead()) {
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            
            if (this.entry.canRead()) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            
            if (this.entry.canWrite()) {
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            
            File file = this.entry.getFile();

            // Directories and databases are shared as zip archives
            if (file.isDirectory()) {
                file = zipDirectory(file);
            } else if (file.getAbsolutePath().endsWith(".db")) {
                file = zipDatabaseFiles(file);
            } else if (!file.isFile()) {
                throw new IllegalArgumentException("Path " + file.getAbsolutePath() + " is not a file "
                        + "or a directory");
            }
            
            Uri uri = Utils.getFileUri(context, file);

            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("text/plain");
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            final String message = context.getString(StringResources.error_cannot_open_file);
            
            throw new ActionLaunchException(ex, message, this.entry);
        }
    }
    
    /**
     * Always returns true, so the long press is consumed even when nothing happens. Entries with
     * actions get the chooser; otherwise the long press opens the entry like openFile. Failures
     * are shown by the activity, not thrown.
     */
    public final boolean onItemLongClick(View view) {
        BaseActivity activity = getBrowser();
        
        if ((activity == null) || (this.entry == null)) {
            return true;
        }
        
        if (!this.entry.canRead()) {
            return true;
        }
        
        try {
            if (this.entry.hasActions()) {
                showActionsDialog();
            } else {
                openFile();
            }
        } catch (Exception ex) {
            activity.showError(ex);
        }
        
        return true;
    }

    /**
     * Each row of the list comes from the "title" value of one map, and its position is passed to
     * onActionChosen. The starting checked item of -1 leaves no row preselected.
     */
    public final void showActionsDialog() {
        XoneFileBrowser browser = getBrowser();
        
        if (browser == null) {
            return;
        }
        
        List<Map<String, String>> items = buildActionList(browser);
        
        AlertDialog.Builder builder = DialogFactory.createBuilder(browser);
        
        builder.setTitle(StringResources.file_actions_title);
        builder.setSingleChoiceItems(new SimpleAdapter(browser, items, LayoutResources.action_list_item,
                new String[] { "title" }, new int[] { android.R.id.text1 }), -1, this::onActionChosen);
        builder.setOnCancelListener(DialogInterface::dismiss);
        
        Dialog dialog = builder.create();
        
        dialog.setOwnerActivity(browser);
        dialog.show();
        
        // Looked up only after show(), when the dialog's views exist.
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        
        if (message != null) {
            message.setTypeface(browser.getTypeface());
        }
    }
    
    /**
     * The dialog closes only when the action succeeds; on failure it stays open and the error is
     * reported.
     */
    public final void onActionChosen(DialogInterface dialog, int index) {
        try {
            runAction(index);
            dialog.dismiss();
        } catch (Exception ex) {
            reportError(ex);
        }
    }
    
    // Item order matches the action indexes handled by runAction
    public final List<Map<String, String>> buildActionList(Context context) {
        List<Map<String, String>> actions = new ArrayList<>();
        Map<String, String> item;
        
        item = new HashMap<>();
        item.put("title", context.getString(StringResources.action_open));
        actions.add(item);
        
        item = new HashMap<>();
        item.put("title", context.getString(StringResources.action_open_as_text));
        actions.add(item);

        item = new HashMap<>();
        item.put("title", context.getString(StringResources.action_open_as_database));
        actions.add(item);

        item = new HashMap<>();
        item.put("title", context.getString(StringResources.action_select));
        actions.add(item);
        
        item = new HashMap<>();
        item.put("title", context.getString(StringResources.action_mark_selection));
        actions.add(item);
        
        item = new HashMap<>();
        item.put("title", context.getString(StringResources.action_mark_copy));
        actions.add(item);
        
        item = new HashMap<>();
        item.put("title", context.getString(StringResources.action_file_details));
        actions.add(item);
        
        item = new HashMap<>();
        item.put("title", context.getString(StringResources.action_share));
        actions.add(item);
        
        item = new HashMap<>();
        item.put("title", context.getString(StringResources.action_info));
        actions.add(item);
        
        item = new HashMap<>();
        item.put("title", context.getString(StringResources.action_permissions));
        actions.add(item);
        
        return actions;
    }
    
    /**
     * Selection needs the entry to be both readable and writable; otherwise the call does nothing.
     */
    public final void selectEntry() {
        XoneFileBrowser browser = getBrowser();
        
        if ((browser == null) || (this.entry == null)) {
            return;
        }
        
        if (!this.entry.canRead()) {
            return;
        }
        
        if (!this.entry.canWrite()) {
            return;
        }
        
        browser.selectEntry(this.entry);
    }
    
    /**
     * Unlike selectEntry, this checks no permissions; it only needs the entry to have a file.
     */
    public final void markForCopy() {
        XoneFileBrowser browser = getBrowser();
        
        if ((browser == null) || (this.entry == null)) {
            return;
        }
        
        if (this.entry.getFile() == null) {
            return;
        }
        
        browser.markForCopy(this.entry);
    }
    
    public final void markForSelection() {
        XoneFileBrowser browser = getBrowser();
        
        if ((browser == null) || (this.entry == null)) {
            return;
        }
        
        if (this.entry.getFile() == null) {
            return;
        }
        
        browser.markForSelection(this.entry);
    }
    
    /**
     * The entry is passed on even when null; only a missing browser stops the call.
     */
    public final void showFileDetails() throws IOException {
        XoneFileBrowser browser = getBrowser();
        
        if (browser == null) {
            return;
        }
        
        browser.showFileDetails(this.entry);
    }
    
    /**
     * Moves only when browser-mode bit 1 is clear or bit 2 is set: mode 0 or 3 moves, mode 1 does
     * not. The current folder is pushed to history before the target is set, and the target is
     * pushed too, then the list reloads.
     */
    public final void navigateTo(File file) {
        XoneFileBrowser browser = getBrowser();
        
        if (browser == null) {
            return;
        }
        
        int browserMode = browser.getBrowserMode();
        
        if (((browserMode & 1) == 0x0) || (browserMode & 2) > 0) {
            if (browser.hasCurrentFolder()) {
                browser.addToHistory(browser.getCurrentFolder());
            }
            
            browser.setCurrentFolder(file);
            browser.addToHistory(file);
            browser.refreshList();
        }
    }
    
    public final void showInfoDialog() {
        XoneFileBrowser browser = getBrowser();
        
        if ((browser == null) || (this.entry == null)) {
            return;
        }
        
        if (!this.entry.canRead()) {
            return;
        }
        
        final File file = this.entry.getFile();
        
        if (file == null) {
            return;
        }
        
        // Image dimensions are read only to choose the message: a decodable image gets the format
        // with width and height, anything else the plain one. Both are given the absolute path,
        // the formatted size and the read, write and execute flags.
        ImageBounds bounds = new ImageBounds(file);
        String size = formatSize(file);
        
        final boolean canRead = file.canRead();
        final boolean canWrite = file.canWrite();
        final boolean canExecute = file.canExecute();
        
        final String message;
        
        if (bounds.isValid()) {
            message = browser.getString(StringResources.file_info_image_format, file.getAbsolutePath(), size,
                canRead, canWrite, canExecute, bounds.getWidth(), bounds.getHeight());
        } else {
            message = browser.getString(StringResources.file_info_format, file.getAbsolutePath(), size,
                canRead, canWrite, canExecute);
        }
        
        final AlertDialog.Builder builder = DialogFactory.createBuilder(browser);
        
        builder.setTitle(StringResources.action_info);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, Utils::dismissDialog);
        builder.setOnCancelListener(DialogInterface::dismiss);
        
        final Dialog dialog = builder.create();
        
        dialog.setOwnerActivity(browser);
        dialog.show();
        
        final TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
        
        if (messageView != null) {
            messageView.setTypeface(browser.getTypeface());
        }
    }
    
    public final void showPermissionsDialog() {
        final BaseActivity activity = getBrowser();
        
        if ((activity == null) || (this.entry == null)) {
            return;
        }
        
        File file = this.entry.getFile();
        
        if (file == null) {
            return;
        }
        
        ViewGroup layout = buildPermissionsView(file);
        AlertDialog.Builder builder = DialogFactory.createBuilder(activity);
        
        builder.setTitle(StringResources.action_permissions);
        builder.setView(layout);
        builder.setPositiveButton(android.R.string.ok, Utils::dismissDialog);
        
        Dialog dialog = builder.create();
        
        dialog.setOwnerActivity(activity);
        dialog.show();
        
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        
        if (message != null) {
            message.setTypeface(activity.getTypeface());
        }
    }
    
    /**
     * Builds three checkboxes, each checked from the file's current permission and tagged with the
     * file. The checkbox id tells onPermissionToggled which permission to change. Throws
     * IllegalArgumentException for a null file and NullPointerException when there is no activity.
     */
    public final ViewGroup buildPermissionsView(File file) {
        if (file == null) {
            throw new IllegalArgumentException("File argument cannot be null");
        }
        
        BaseActivity context = getBrowser();
        
        if (context == null) {
            throw new NullPointerException("No activity found");
        }
        
        final boolean canRead = file.canRead();
        final boolean canWrite = file.canWrite();
        final boolean canExecute = file.canExecute();
        
        Typeface typeface = context.getTypeface();
        AppCompatCheckBox readable = new AppCompatCheckBox(context);
        AppCompatCheckBox writable = new AppCompatCheckBox(context);
        AppCompatCheckBox executable = new AppCompatCheckBox(context);
        
        readable.setId(IdResources.checkbox_readable);
        writable.setId(IdResources.checkbox_writable);
        executable.setId(IdResources.checkbox_executable);
        
        readable.setText(StringResources.permission_read);
        writable.setText(StringResources.permission_write);
        executable.setText(StringResources.permission_execute);
        
        readable.setTypeface(typeface);
        writable.setTypeface(typeface);
        executable.setTypeface(typeface);
        
        readable.setChecked(canRead);
        writable.setChecked(canWrite);
        executable.setChecked(canExecute);
        
        readable.setTag(file);
        writable.setTag(file);
        executable.setTag(file);
        
        readable.setOnCheckedChangeListener(this::onPermissionToggled);
        writable.setOnCheckedChangeListener(this::onPermissionToggled);
        executable.setOnCheckedChangeListener(this::onPermissionToggled);
        
        LinearLayout layout = new LinearLayout(getBrowser());
        
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(readable);
        layout.addView(writable);
        layout.addView(executable);
        
        return layout;
    }
    
    /**
     * Applies the toggled permission with File.setReadable, setWritable or setExecutable; the
     * one-argument forms change the owner's permission only. When the call reports failure the box
     * is flipped back, so it keeps showing the real state. Buttons without a File tag, or with
     * another id, are ignored.
     */
    public final void onPermissionToggled(CompoundButton button, boolean checked) {
        Object tag = button.getTag();
        
        if (!(tag instanceof File)) {
            return;
        }
        
        File file = (File) tag;
        int id = button.getId();
        
        if (id == IdResources.checkbox_readable) {
            if (!file.setReadable(checked)) {
                revertCheckedState(button);
            }
        } else if (id == IdResources.checkbox_writable) {
            if (!file.setWritable(checked)) {
                revertCheckedState(button);
            }
        } else if (id == IdResources.checkbox_executable) {
            if (!file.setExecutable(checked)) {
                revertCheckedState(button);
            }
        }
    }
    
    // Restores the previous state without triggering the listener again
    public final void revertCheckedState(CompoundButton button) {
        // When this runs the button already shows the new value, so flipping it restores the old
        // one. The listener is reattached as onPermissionToggled whatever was set before.
        boolean currentState = button.isChecked();
        
        button.setOnCheckedChangeListener(null);
        button.setChecked(!currentState);
        button.setOnCheckedChangeListener(this::onPermissionToggled);
    }
    
    /**
     * The browser is told about the click before anything else. A directory is entered under the
     * same mode-bit rule as navigateTo. A readable, openable file is opened. Any other file is
     * sent back to the caller as a file Uri with RESULT_OK, and the activity finishes.
     */
    public final void onItemClick(View view) {
        XoneFileBrowser activity = getBrowser();
        
        if ((activity == null) || (this.entry == null)) {
            return;
        }
        
        try {
            activity.onEntryClicked();
            
            if (this.entry.isDirectory()) {
                int browserMode = activity.getBrowserMode();
                
                if ((browserMode & 1) == 0x0
                        || (browserMode & 2) > 0) {
                    if (activity.hasCurrentFolder()) {
                        activity.addToHistory(activity.getCurrentFolder());
                    }
                    
                    activity.setCurrentFolder(this.entry.getFile());
                    activity.addToHistory(this.entry.getFile());
                    activity.refreshList();
                }
                
                return;
            }
            
            if (this.entry.canRead()) {
                if (this.entry.isOpenable()) {
                    this.openFile();
                    return;
                }
            }
            
            Intent data = new Intent();
            
            data.setData(Uri.fromFile(this.entry.getFile()));
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        } catch (Exception ex) {
            activity.showError(ex);
        }
    }

    /**
     * Rethrows any Throwable without declaring it, since the unchecked cast to T is erased at
     * runtime. The RuntimeException return type only lets callers write throw sneakyThrow(ex) so
     * the compiler sees the method end; the method never actually returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
