/*
 * Lets a caller pick a file from device storage, and lets the user copy, move, rename and delete
 * entries while browsing. onCreate reads the intent extras, picks a start directory, wires the
 * views and starts the first listing. Every later listing goes through startSearch, which cancels
 * the previous FileListTask and starts a new one for currentDir and the search text. Navigation
 * keeps a stack of visited directories that Back unwinds before the activity closes. Copy and move
 * take two steps: the user marks an entry, browses to a target folder and taps the confirm button.
 * The work then runs on one background thread behind a progress dialog.
 */
package com.pelvera.android.browser.activities;

import resources.IdResources;
import resources.LayoutResources;
import resources.StringResources;

import ui.BaseActivity;

import filebrowser.BrowserHost;
import filebrowser.PathSpinnerAdapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.filebrowser.entry.FileEntry;

import com.pelvera.android.utils.Utils;

import filebrowser.load.FileListTask;

import threading.NamedThreadFactory;
import threading.UiThreadRunner;

import util.BundleUtils;
import intents.IntentExtras;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import android.transition.TransitionManager;

public class XoneFileBrowser extends BaseActivity implements TextWatcher
{
    /**
     * Raw stack of visited File objects. initStartDirectory and navigateUp push onto it,
     * popDirectory pops from it during Back, and it is also handed to every FileListTask.
     */
    public final Stack dirHistory = new Stack();
    public RecyclerView recyclerView;
    /**
     * Start directory chosen by initStartDirectory. When flag bit 2 is set, onParentClick stops
     * going up once currentDir equals it.
     */
    public File rootDir;
    public File currentDir;
    public BrowserHost adapter;
    public AppCompatSpinner pathSpinner;
    public PathSpinnerAdapter pathAdapter;
    public AppCompatAutoCompleteTextView pathInput;
    public AppCompatImageButton confirmButton;
    public View confirmBar;
    /**
     * Entry marked by selectItem, to be copied on confirm. selectItem and selectFolder each set
     * their own field and clear the other, so tryCopyItem and tryMoveItem never compete.
     */
    public FileEntry pendingItem;
    /**
     * Entry marked by selectFolder, to be moved by tryMoveItem on confirm.
     */
    public FileEntry pendingFolderItem;
    /**
     * Created on first use by getWorkExecutor and shut down in onDestroy.
     */
    public ExecutorService executor;
    public String fileFilter;
    public boolean pictureOnly;
    public String startPath;
    /**
     * Bit flags from the "flags" extra. Bits 1 and 2 decide whether the parent button is bound and
     * whether it goes up; see onParentClick.
     */
    public int flags;
    public boolean readAllowed;
    public boolean writeAllowed;
    public boolean openOnSingleTap;
    public boolean showLongTapMenu;
    public boolean showSearch;
    public boolean gridMode;
    /**
     * Icon size in pixels, converted from dp by dpToPx. List items read it through getIconSize.
     */
    public int iconSize;
    /**
     * Future of the latest FileListTask. It is cancelled before each new task starts and in
     * onDestroy.
     */
    public Future searchFuture;
    public ActivityResultLauncher permissionLauncher;

    /**
     * Plain string prefix test on absolute paths. A null file, or a storage root that is null or
     * missing, gives false. For example, "/storage/emulated/0/DCIM" starts with
     * "/storage/emulated/0", so it counts as inside.
     */
    public static boolean isInExternalStorage(File file)
    {
        if (file == null) {
            return false;
        }
        File externalRoot = Environment.getExternalStorageDirectory();

        if (externalRoot == null || !externalRoot.exists()) {
            return false;
        }
        String fileUrl = file.getAbsolutePath();
        String rootUrl = externalRoot.getAbsolutePath();

        return fileUrl.startsWith(rootUrl);
    }

    /**
     * copyItem passes this to Utils.copyDirectory as a callback. Each call adds one to the bar,
     * whose max copyItem sets from countFiles.
     */
    public static void bumpDialogProgress(ProgressDialog dialog)
    {
        dialog.setProgress(dialog.getProgress() + 1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // A window feature has to be requested before content is set, so this runs before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(LayoutResources.fileBrowser);
        // The order matters. The extras come first because initStartDirectory reads pictureOnly
        // and startPath, and initViews reads flags and showSearch. The views and adapter must
        // exist before refreshFromInput hands the adapter to the listing task.
        readIntentExtras();
        initStartDirectory();
        initViews();
        refreshFromInput();
        // registerForActivityResult has to be called before the activity is started.
        // requestAllFilesAccess launches this later, and the result lands in
        // onManageStorageResult.
        permissionLauncher =
                registerForActivityResult(
                        new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
                        result -> onManageStorageResult(result)
                );
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Cancels any running listing. shutdown stops the executor from taking new work but does
        // not interrupt work already submitted, so a queued copy or move still runs to its end.
        cancelSearch();
        if (executor != null) {
            executor.shutdown();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // Each edit of the search field restarts the listing with the whole current text. A null
        // sequence counts as an empty query.
        String query = s == null ? "" : s.toString();

        startSearch(query);
    }

    @Override
    public void afterTextChanged(Editable s)
    {}

    public boolean isHistoryEmpty()
    {
        return dirHistory.empty();
    }

    public void pushDirectory(File dir)
    {
        dirHistory.push(dir);
    }

    public void setCurrentDirectory(File dir)
    {
        currentDir = dir;
    }

    public File getCurrentDirectory()
    {
        return currentDir;
    }

    public int getFlags()
    {
        return flags;
    }

    public boolean isGridMode()
    {
        return gridMode;
    }

    public int getIconSize()
    {
        return iconSize;
    }

    // The names the list items use for the browser's state and actions.

    public boolean isGridLayout()
    {
        return isGridMode();
    }

    public int getBrowserMode()
    {
        return getFlags();
    }

    public boolean hasCurrentFolder()
    {
        // False only before initStartDirectory has chosen a directory.
        return currentDir != null;
    }

    public File getCurrentFolder()
    {
        return getCurrentDirectory();
    }

    public void setCurrentFolder(File dir)
    {
        setCurrentDirectory(dir);
    }

    public void addToHistory(File dir)
    {
        pushDirectory(dir);
    }

    public void refreshList()
    {
        // Lists the current directory again, keeping whatever search text is typed.
        refreshFromInput();
    }

    /** A tap on a list item closes the keyboard of the search field. */
    public void onEntryClicked()
    {
        hideKeyboard();
    }

    /** Returns the entry's file to the caller of the browser. */
    public void selectEntry(FileEntry entry)
    {
        // The caller receives a file Uri built from the entry's File with RESULT_OK, and finish()
        // closes the browser.
        Intent data = new Intent();
        data.setData(Uri.fromFile(entry.getFile()));
        setResult(RESULT_OK, data);
        finish();
    }

    /** Marks the entry to be copied into the directory confirmed next. */
    public void markForCopy(FileEntry entry)
    {
        // Marking for copy drops any entry marked for moving, because selectItem clears
        // pendingFolderItem. The confirm button then runs tryCopyItem.
        selectItem(entry);
    }

    /** Marks the entry to be moved into the directory confirmed next. */
    public void markForSelection(FileEntry entry)
    {
        // selectFolder clears pendingItem, so on confirm onConfirmClick runs tryMoveItem for this
        // entry.
        selectFolder(entry);
    }

    /** Shows the entry's path, size and last change. */
    public void showFileDetails(FileEntry entry) throws IOException
    {
        File file = entry.getFile();
        if (!file.exists()) {
            throw new FileNotFoundException("File " + file.getAbsolutePath() + " does not exist");
        }
        // For a directory the middle line is the recursive count of non-directory files from
        // countFiles, for a file its length in bytes. The date uses the device's default date-time
        // format.
        String details = file.getAbsolutePath() + "\n"
                + (file.isDirectory() ? countFiles(file) + " files" : file.length() + " bytes") + "\n"
                + java.text.DateFormat.getDateTimeInstance().format(new java.util.Date(file.lastModified()));
        dialogs.DialogFactory.createBuilder(this)
                .setTitle(file.getName())
                .setMessage(details)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Override
    public void onBackPressed()
    {
        // Back unwinds the directory history instead of closing at once. The activity finishes
        // only when popDirectory has nothing left to return.
        navigateBack();
    }

    public void showRenameDialog(FileEntry selectedItem) throws IOException
    {
        // Does nothing for a null entry, or for one that reports itself as not writable or not
        // editable.
        if ((selectedItem == null) || (!selectedItem.isWriteAllowed() || !selectedItem.isEditable())) {
            return;
        }
        File source = selectedItem.getFile();

        if (!source.exists()) {
            throw new FileNotFoundException("File " + source.getAbsolutePath() + " does not exist");
        }
        if (!source.canWrite()) {
            throw new IOException("Cannot delete file " + source.getAbsolutePath() + ", insufficient permissions");
        }
        String originalName = source.getName();
        Typeface typeface = getAppTypeface();
        // A 15dp side margin converted to pixels for the screen density. It is applied to the
        // input after the dialog is shown.
        int padding = (int) android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, 15, getDisplayMetrics());
        AppCompatEditText input = new AppCompatEditText(this);

        // Single-line plain text without suggestions, prefilled with the current name so the user
        // edits rather than retypes it.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setSingleLine(true);
        input.setTypeface(typeface);
        input.setText(originalName);

        AlertDialog.Builder dialogBuilder = dialogs.DialogFactory.createBuilder(this);

        dialogBuilder.setTitle(StringResources.renameTitle);
        dialogBuilder.setView(input);
        // The OK button and the keyboard's editor action both lead to the entry's rename with the
        // adapter and the input.
        dialogBuilder.setPositiveButton(
                android.R.string.ok,
                (dialog, which) -> onRenameConfirmed(selectedItem, input, dialog, which)
        );
        dialogBuilder.setOnCancelListener(DialogInterface::dismiss);

        AlertDialog dialog = dialogBuilder.create();

        Window window = dialog.getWindow();

        if (window != null) {
            // Asks the system to show the keyboard as soon as the dialog window appears.
            window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        input.setOnEditorActionListener((v, actionId, event) ->
                onRenameEditorAction(selectedItem, dialog, v, actionId, event)
        );
        dialog.setOwnerActivity(this);
        dialog.show();

        // The input gets layout params only once show() has installed it in the dialog's layout,
        // so the margins are set here and not before showing.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) input.getLayoutParams();

        params.setMargins(padding, 0, padding, 0);
        input.setLayoutParams(params);

        TextView message = (TextView) dialog.findViewById(android.R.id.message);

        if (message != null) {
            message.setTypeface(typeface);
        }
        // Puts the cursor before the last dot so the base name is edited and the extension kept.
        // For "photo.jpg" lastIndexOf gives 5, so the cursor sits between "photo" and ".jpg". For
        // "README" there is no dot, so it goes to the end, position 6.
        if (input.requestFocus()) {
            int dotIndex = originalName.lastIndexOf(".");
            int selectionEnd = dotIndex < 0 ? originalName.length() : dotIndex;

            input.setSelection(selectionEnd);
        }
    }

    public void confirmDelete(FileEntry selectedItem)
    {
        // One listener only dismisses the dialog; the other runs deleteItem for the entry.
        showConfirmDialog(
                StringResources.deleteTitle,
                StringResources.deleteMessage,
                (dialog, which) -> Utils.dismissDialog(dialog, which),
                (dialog, which) -> onDeleteConfirmed(selectedItem, dialog, which)
        );
    }

    public void requestAllFilesAccess()
    {
        // Opens the settings screen for all-files access, scoped to this package by the "package"
        // Uri. The outcome arrives in onManageStorageResult.
        Intent intent = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");

        intent.setData(Uri.fromParts("package", getPackageName(), null));
        permissionLauncher.launch(intent);
    }

    public void selectItem(FileEntry selectedItem)
    {
        pendingItem = selectedItem;
        pendingFolderItem = null;
        // The confirm button and bar stay visible until onConfirmClick or an overwrite
        // confirmation hides them.
        showActionButtons();
    }

    public void selectFolder(FileEntry selectedItem)
    {
        pendingItem = null;
        pendingFolderItem = selectedItem;
        showActionButtons();
    }

    public final void showActionButtons()
    {
        confirmButton.setVisibility(View.VISIBLE);
        confirmBar.setVisibility(View.VISIBLE);
    }

    private DisplayMetrics getDisplayMetrics()
    {
        return getResources().getDisplayMetrics();
    }

    public final void cancelSearch()
    {
        // Nothing to cancel before the first listing. cancel(true) may interrupt the task's thread
        // if it is running.
        if (searchFuture == null) {
            return;
        }
        searchFuture.cancel(true);
    }

    public final int countFiles(File dir)
    {
        // listFiles returns null for an unreadable path or a non-directory, and that counts as 0.
        // Only non-directories are counted, recursing into subfolders. A folder holding a.txt and
        // sub/ with b and c gives 3; sub itself is not counted.
        File[] files = dir.listFiles();

        if (files == null || files.length == 0) {
            return 0;
        }
        int count = 0;

        for (File child : files) {
            if (!child.isDirectory()) {
                count++;
                continue;
            }
            count += countFiles(child);
        }
        return count;
    }

    public static void bumpProgress(ProgressDialog dialog)
    {
        dialog.setProgress(dialog.getProgress() + 1);
    }

    private ExecutorService getWorkExecutor()
    {
        // A single thread created on first use, so copies and moves run one after another in
        // submission order, never in parallel.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("FileBrowserExecutor"));
        }
        return executor;
    }

    private static boolean isInsideOrSame(File dir, File ancestor)
    {
        String dirPath = dir.getAbsolutePath();
        String ancestorPath = ancestor.getAbsolutePath();
        // The separator is appended so a sibling sharing a prefix is not taken as inside. With
        // ancestor "/x/a", "/x/ab" is not equal and does not start with "/x/a/", so the result is
        // false; "/x/a/c" gives true.
        return dirPath.equals(ancestorPath) || dirPath.startsWith(ancestorPath + File.separator);
    }

    public boolean isSameFile(File sourceDir, File targetDir)
    {
        // Two nulls count as the same and one null as different. Then the absolute path strings
        // are compared, with the same rule for empty strings. navigateUp uses this to stop at "/".
        if (sourceDir == null && targetDir == null) {
            return true;
        }
        if (sourceDir == null) {
            return false;
        }
        if (targetDir == null) {
            return false;
        }

        String sourcePath = sourceDir.getAbsolutePath();
        String targetPath = targetDir.getAbsolutePath();

        if (TextUtils.isEmpty(sourcePath) && TextUtils.isEmpty(targetPath)) {
            return true;
        }
        if (TextUtils.isEmpty(sourcePath)) {
            return false;
        }
        if (TextUtils.isEmpty(targetPath)) {
            return false;
        }
        return sourcePath.equals(targetPath);
    }

    public final void updatePathDisplay()
    {
        // pathSpinner is null until initViews has run, and startSearch may call this earlier.
        if (pathSpinner == null) {
            return;
        }
        if (currentDir == null) {
            return;
        }
        String path  = currentDir.getAbsolutePath();

        if (TextUtils.isEmpty(path)) {
            return;
        }
        // Appends a localized note to the shown path: the not-found note for a missing directory,
        // otherwise the not-readable note when it cannot be read.
        if (!currentDir.exists()) {
            path += " " + getString(StringResources.pathNotFound);
        } else if (!currentDir.canRead()) {
            path += " " + getString(StringResources.pathNotReadable);
        }
        pathAdapter.setPath(path);
    }

    public final void initViews()
    {
        recyclerView = (RecyclerView)findViewById(IdResources.fileList);

        adapter = new BrowserHost(this);
        // The starting layout matches the small-grid button: two columns with 144dp icons.
        gridMode = true;
        iconSize = dpToPx(144);

        final GridLayoutManager layoutManager =
                new GridLayoutManager(this, 2);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Depends on flags, which readIntentExtras has already filled.
        bindParentButton();

        ((ImageButton)findViewById(IdResources.listModeButton))
                .setOnClickListener(this::onListModeClick);

        ((ImageButton)findViewById(IdResources.smallGridButton))
                .setOnClickListener(this::onSmallGridClick);

        ((ImageButton)findViewById(IdResources.mediumGridButton))
                .setOnClickListener(this::onMediumGridClick);

        ((ImageButton)findViewById(IdResources.largeGridButton))
                .setOnClickListener(this::onLargeGridClick);

        ((ImageButton)findViewById(IdResources.backButton))
                .setOnClickListener(this::onBackClick);
        ((ImageButton)findViewById(IdResources.closeButton))
                .setOnClickListener(this::onCloseClick);

        pathSpinner =
                (AppCompatSpinner)findViewById(IdResources.pathSpinner);

        pathAdapter = new PathSpinnerAdapter(pathSpinner);

        pathSpinner.setAdapter(pathAdapter);
        pathSpinner.setDropDownWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        // The spinner's background is removed when its adapter holds one item or none.
        if (pathAdapter.getCount() <= 1) {
            pathSpinner.setBackgroundDrawable(null);
        }
        pathInput =
                (AppCompatAutoCompleteTextView)findViewById(IdResources.searchInput);

        pathInput.addTextChangedListener(this);

        // The search field shows only with the "showSearch" extra, which defaults to false.
        pathInput.setVisibility(showSearch ? View.VISIBLE : View.GONE);
        // The search field's action key hides the keyboard.
        pathInput.setOnEditorActionListener(XoneFileBrowser::hideKeyboardOnAction);

        confirmButton =
                (AppCompatImageButton)findViewById(IdResources.confirmButton);
        confirmBar = findViewById(IdResources.confirmBar);

        confirmButton.setOnClickListener(this::onConfirmClick);
    }

    public final int dpToPx(int dp)
    {
        // Scales by screen density and truncates with the int cast. 144dp at density 2.0 gives
        // 288px; 72dp at density 1.5 gives 108px.
        return (int) android.util.TypedValue.applyDimension(
                android.util.TypedValue.COMPLEX_UNIT_DIP,
                (float)dp,
                getResources().getDisplayMetrics()
        );
    }


    public final void onBackClick(View view)
    {
        navigateBack();
    }

    public final void onListModeClick(View view)
    {
        // The four layout buttons differ only in values. List view uses 1 column and 72dp with
        // gridMode off; small grid uses 2 columns and 144dp; medium uses 3 and 96dp; large uses 4
        // and 72dp.
        try {
            gridMode = false;
            iconSize = dpToPx(72);

            GridLayoutManager layoutManager = getGridLayoutManager();

            // The delayed transition has to start before the span count changes, so that
            // RecyclerView animates from the old layout to the new one.
            TransitionManager.beginDelayedTransition(recyclerView);

            layoutManager.setSpanCount(1);
            // Rebinds every item so it picks up the new gridMode and iconSize.
            adapter.notifyDataSetChanged();
        }
        catch(Exception ex) {
            handleError(ex);
        }
    }

    public final void onSmallGridClick(View view)
    {
        try {
            gridMode = true;
            iconSize = dpToPx(144);

            GridLayoutManager layoutManager = getGridLayoutManager();

            TransitionManager.beginDelayedTransition(recyclerView);

            layoutManager.setSpanCount(2);
            // Rebinds items so they use the 144dp size.
            adapter.notifyDataSetChanged();
        }
        catch(Exception ex) {
            handleError(ex);
        }
    }

    public final void onMediumGridClick(View view)
    {
        try {
            gridMode = true;
            iconSize = dpToPx(96);

            GridLayoutManager layoutManager = getGridLayoutManager();

            TransitionManager.beginDelayedTransition(recyclerView);

            layoutManager.setSpanCount(3);
            // Rebinds items so they use the 96dp size.
            adapter.notifyDataSetChanged();
        }
        catch(Exception ex) {
            handleError(ex);
        }
    }

    public final void onLargeGridClick(View view)
    {
        try {
            gridMode = true;
            iconSize = dpToPx(72);

            GridLayoutManager layoutManager = getGridLayoutManager();

            TransitionManager.beginDelayedTransition(recyclerView);
            // Four columns with 72dp icons, the densest grid.
            layoutManager.setSpanCount(4);
            adapter.notifyDataSetChanged();
        }
        catch(Exception ex) {
            handleError(ex);
        }
    }

    public final void onCloseClick(View view)
    {
        try {
            finish();
        }
        catch(Exception ex) {
            handleError(ex);
        }
    }

    public final void onConfirmClick(View view)
    {
        try {
            boolean completed;

            // selectItem and selectFolder keep only one of the two fields set, so at most one
            // branch applies.
            if (pendingItem != null) {
                completed = tryCopyItem(pendingItem);
            } else if (pendingFolderItem != null) {
                completed = tryMoveItem(pendingFolderItem);
            } else {
                completed = false;
            }
            // The marking and the bar are kept when the operation did not start now, after a
            // same-location toast or an overwrite prompt.
            if (!completed) {
                return;
            }
            pendingItem = null;
            pendingFolderItem = null;
            hideActionButtons();
        }
        catch(Exception ex) {
            handleError(ex);
        }
    }

    public final void onParentClick(View view)
    {
        try {
            // && binds tighter than ||. Flags 0 or 2 (bit 1 clear) always go up. Flags 1 never go
            // up. Flags 3 go up unless currentDir equals rootDir.
            if ((flags & 1) == 0 ||
                    (flags & 2) > 0 &&
                            !rootDir.equals(currentDir)) {
                navigateUp();
            }
        }
        catch(Exception ex) {
            handleError(ex);
        }
    }

    public static boolean hideKeyboardOnAction(TextView v, int actionId, KeyEvent event)
    {
        // Returns false so the view still runs its default handling of the action.
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        return false;
    }

    public static void removeFromAdapter(BrowserHost adapter, File targetSubDir) {
        // Drops the adapter's entry for the given file, so a replaced target does not stay listed
        // beside the new one.
        adapter.removeByFile(targetSubDir);
    }

    public final void scrollAdapterToItem(BrowserHost adapter, FileEntry fileEntry) {
        int position = adapter.indexOf(fileEntry);

        recyclerView.smoothScrollToPosition(position);
    }

    public final void copyItem(ProgressDialog progress, FileEntry item, File source, File target)
    {
        try {

            // Runs on the executor thread. Adapter changes are posted to the UI thread through
            // UiThreadRunner.
            BrowserHost adapter = (BrowserHost)recyclerView.getAdapter();

            if (adapter != null) {
                // Any entry already listed for the target is removed before the copy starts.
                UiThreadRunner.post(() -> removeFromAdapter(adapter, target));

                if (source.isFile()) {
                    Utils.copyFile(source, target);
                }
                else if (source.isDirectory()) {
                    progress.setIndeterminate(false);
                    progress.setProgress(0);
                    // The bar's max is the file count from countFiles. bumpDialogProgress is
                    // passed to Utils.copyDirectory as its callback, with true as the last
                    // argument.
                    progress.setMax(countFiles(source));

                    Utils.copyDirectory(() -> bumpDialogProgress(progress), source, target, true);

                    progress.setProgress(100);
                }
                else {
                    throw new IllegalArgumentException("Unknown path type");
                }

                // The marked entry now refers to the copy, and the list scrolls to it.
                item.setFile(target);
                UiThreadRunner.post(() -> scrollAdapterToItem(adapter, item));
            }
        }
        catch(Exception ex) {
            handleError(ex);
        }
        finally {
            // The progress dialog is dismissed on success and on error alike.
            progress.dismiss();
        }
    }

    public final void scrollToItem(FileEntry item)
    {
        int position = adapter.indexOf(item);

        recyclerView.smoothScrollToPosition(position);
    }

    public final void moveItem(ProgressDialog progress, FileEntry item, File source, File target)
    {
        try {
            // A source equal to its target counts as already moved, and only the entry is updated.
            boolean alreadyMoved = source.equals(target);

            if (!alreadyMoved) {
                // Tries a rename first. If it fails, as it can across file systems, the code
                // copies and then deletes the source; directories get a progress max from
                // countFiles.
                alreadyMoved = source.renameTo(target);

                if (!alreadyMoved) {
                    if (source.isDirectory()) {
                        progress.setMax(countFiles(source));

                        Utils.copyDirectory(() -> bumpProgress(progress), source, target, true);
                        Utils.deleteRecursively(source);
                    }
                    else {
                        Utils.copyFile(source, target);
                        Utils.deleteFileIfExists(source);
                    }
                }
            }
            item.setFile(target);
            // The scroll is posted because this runs on the executor thread.
            UiThreadRunner.post(() -> scrollToItem(item));
        }
        catch(Exception ex) {
            handleError(ex);
        }
        finally {
            progress.dismiss();
        }
    }

    public final void deleteItem(FileEntry item)
    {
        try {
            File sourceDir = item.getFile();

            if (!sourceDir.exists()) {
                throw new FileNotFoundException("File " + sourceDir.getAbsolutePath() + " does not exist");
            }
            // A directory is deleted through Utils.deleteRecursivelyOrThrow, and a file through
            // File.delete, where false becomes an IOException.
            if (sourceDir.isDirectory()) {
                // delete dir recursively
                Utils.deleteRecursivelyOrThrow(sourceDir);
            }
            else {
                if (!sourceDir.delete()) {
                    throw new IOException("Cannot delete file " + sourceDir.getAbsolutePath());
                }
            }
            // The entry leaves the list only after deletion succeeded. On error handleError gets
            // the exception and the list is unchanged.
            adapter.removeEntry(item);
        }
        catch(Exception ex)
        {
            handleError(ex);
        }
    }

    public void hideKeyboard()
    {
        try {
            Window window = getWindow();

            if (window == null) {
                return;
            }
            // With no focused view there is no keyboard to close. Errors are printed, not
            // rethrown.
            final View currentFocus = window.getCurrentFocus();

            if (currentFocus == null) {
                return;
            }
            final InputMethodManager inputMethodManager =
                    (InputMethodManager)
                            getSystemService(INPUT_METHOD_SERVICE);

            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
        catch(Exception ignore) {
            ignore.printStackTrace();
        }
    }

    // Skips the current directory and entries that no longer exist
    public final File popDirectory()
    {
        // Example: with history [root, A, B] and current B, this pops B, sees it equals current,
        // pops A and returns A, leaving [root]. The next Back pops root, which differs from A, and
        // returns it. The next finds the stack empty and returns null, so navigateBack finishes.
        if (dirHistory.empty()) {
            return null;
        }
        File parentDir = (File)dirHistory.pop();

        if (parentDir == null) {
            return null;
        }
        if (currentDir.equals(parentDir)) {
            if (dirHistory.empty()) {
                return null;
            }
            parentDir = (File)dirHistory.pop();
        }
        // A popped directory that no longer exists is dropped, and the method recurses on what is
        // left.
        if (parentDir != null && parentDir.exists()) {
            return parentDir;
        }
        return popDirectory();
    }

    public final void initStartDirectory()
    {
        // Start directory order: an existing directory at startPath wins over the Camera folder
        // under DCIM used for pictureOnly, and the external storage root is the fallback.
        if (pictureOnly) {
            File defaultDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");

            if (defaultDirectory.exists()) {
                currentDir = defaultDirectory;
            }
        }
        if (!TextUtils.isEmpty(startPath)) {
            File defaultDirectory = new File(startPath);

            if (defaultDirectory.exists() && defaultDirectory.isDirectory()) {
                currentDir = defaultDirectory;
            }
        }
        if (currentDir == null) {
            currentDir = Environment.getExternalStorageDirectory();
        }
        // The chosen directory becomes rootDir and the bottom entry of the history.
        pushDirectory(rootDir = currentDir);
    }

    public final void navigateBack()
    {
        try {
            File previousDirectory =
                    popDirectory();

            // With nothing to go back to, the activity closes. Otherwise the popped directory is
            // listed with the current search text, and it is not pushed again.
            if (previousDirectory == null) {
                finish();
            }
            else {
                currentDir = previousDirectory;
                refreshFromInput();
            }
        }
        catch(Exception ex) {
            handleError(ex);
        }
    }

    public final void navigateUp()
    {
        // A null currentDir becomes "/".
        if (currentDir == null) {
            currentDir = new File("/");
        }
        else {
            File parentDir = currentDir.getParentFile();

            // getParentFile is null at the file system root. If currentDir is already "/", the
            // method returns without pushing or refreshing.
            if (parentDir == null) {
                parentDir = new File("/");
                if (isSameFile(parentDir, currentDir)) {
                    return;
                }
            }
            currentDir = parentDir;
        }
        // Each step up is pushed, so Back retraces it.
        pushDirectory(currentDir);
        refreshFromInput();
    }

    private void bindParentButton()
    {
        // No listener is bound when bit 1 is set and bit 2 is clear, as with flags 1. This is the
        // same test onParentClick applies.
        if ((flags & 1) != 0 && (flags & 2) <= 0)
            return;

        ((ImageButton)findViewById(IdResources.parentButton)).setOnClickListener(this::onParentClick);
    }

    public final GridLayoutManager getGridLayoutManager()
    {
        return (GridLayoutManager)recyclerView.getLayoutManager();
    }

    public void refreshFromInput()
    {
        // pathInput is null before initViews, and empty text becomes the query "".
        CharSequence visibleText = pathInput != null ? pathInput.getText() : "";

        startSearch(
                !TextUtils.isEmpty(visibleText) ? visibleText : ""
        );
    }

    public final boolean tryCopyItem(FileEntry item)
    {
        File sourceDir = item.getFile();
        File targetDir = new File(getCurrentDirectory(), sourceDir.getName());

        // Refuses a target equal to the source, and a current directory that is the source or lies
        // inside it. For example, with source /d/pics and current /d/pics/old, a toast is shown
        // and false returned.
        if (sourceDir.equals(targetDir) || isInsideOrSame(getCurrentDirectory(), sourceDir)) {
            Utils.showToastOnUiThread(this, StringResources.sameLocationError);
            return false;
        }

        // An existing target brings up an overwrite prompt. Returning false makes onConfirmClick
        // keep the marking; confirming deletes the target and starts the copy.
        if (targetDir.exists()) {
            showConfirmDialog(
                    StringResources.overwriteTitle,
                    StringResources.overwriteMessage,
                    (dialog, which) -> Utils.dismissDialog(dialog, which),
                    (dialog, which) -> onCopyOverwriteConfirmed(targetDir, item, sourceDir, dialog, which)
            );
            return false;
        }
        // The copy runs on the executor. True tells onConfirmClick to clear the marking and hide
        // the bar.
        startCopy(item, sourceDir, targetDir);
        return true;
    }

    public final boolean tryMoveItem(FileEntry item)
    {
        File sourceDir = item.getFile();
        File targetDir = new File(getCurrentDirectory(), sourceDir.getName());

        // Same checks as tryCopyItem, ending in startMove or an overwrite prompt for a move.
        if (sourceDir.equals(targetDir) || isInsideOrSame(getCurrentDirectory(), sourceDir)) {
            Utils.showToastOnUiThread(this, StringResources.sameLocationError);
            return false;
        }

        if (targetDir.exists()) {
            showConfirmDialog(
                    StringResources.overwriteTitle,
                    StringResources.overwriteMessage,
                    (dialog, which) -> Utils.dismissDialog(dialog, which),
                    (dialog, which) -> onMoveOverwriteConfirmed(targetDir, item, sourceDir, dialog, which)
            );
            return false;
        }
        startMove(item, sourceDir, targetDir);
        return true;
    }

    public void hideActionButtons()
    {
        confirmButton.setVisibility(View.GONE);
        confirmBar.setVisibility(View.GONE);
    }

    public final void onManageStorageResult(ActivityResult result)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) { // only Android 11 and up
            return;
        }
        // If access was granted, the current directory is listed again. If it was denied and the
        // current directory lies in external storage, Back is taken through the history, which can
        // finish the activity.
        if (Environment.isExternalStorageManager()) {
            refreshFromInput();
            return;
        }
        if (isInExternalStorage(currentDir)) {
            navigateBack();
        }
    }

    public final boolean renameFromEditor(TextView input, FileEntry selectedItem, AlertDialog dialog)
    {
        // Returns true in every path so the editor action counts as handled. The dialog is
        // dismissed only when rename returns without throwing.
        if (isClosing()) {
            return true;
        }
        try {
            selectedItem.rename(adapter, input);
            dialog.dismiss();
        }
        catch(Exception ex) {
            handleError(ex);
        }
        return true;
    }

    public final void onDeleteConfirmed(FileEntry selectedItem, DialogInterface dialog, int which)
    {
        deleteItem(selectedItem);
    }

    public final void onRenameConfirmed(FileEntry selectedItem, AppCompatEditText input, DialogInterface dialog, int which)
    {
        renameItem(dialog, selectedItem, input);
    }

    public final boolean onRenameEditorAction(FileEntry selectedItem, AlertDialog dialog, TextView v, int actionId, KeyEvent event)
    {
        return renameFromEditor(v, selectedItem, dialog);
    }

    public final void onCopyOverwriteConfirmed(File targetDir, FileEntry item, File sourceDir, DialogInterface dialog, int which)
    {
        try {
            // Dismissed first, so the prompt closes even when the deletion below fails.
            dialog.dismiss();

            // Nothing is done once the adapter or the list view is gone.
            if (adapter == null || recyclerView == null)
                return;

            // A file target is deleted, and a directory target deleted recursively. Anything else,
            // such as a path no longer present, throws before the copy starts.
            if (targetDir.isFile()) {
                if (!targetDir.delete()) {
                    throw new IOException("Cannot overwrite target file");
                }
            }
            else if  (targetDir.isDirectory()) {
                Utils.deleteRecursivelyOrThrow(targetDir);
            }
            else {
                throw new IllegalArgumentException("Unknown path type");
            }
            startCopy(item, sourceDir, targetDir);
            hideActionButtons();
        }
        catch(Exception ex) {
            handleError(ex);
        }
    }

    public final void onMoveOverwriteConfirmed(File targetDir, FileEntry item, File sourceDir, DialogInterface dialog, int which)
    {
        try {
            dialog.dismiss();

            if (adapter == null || recyclerView == null)
                return;

            // Same deletion rules as onCopyOverwriteConfirmed.
            if (targetDir.isFile()) {
                if (!targetDir.delete()) {
                    throw new IOException("Cannot overwrite target file");
                }
            }
            else if  (targetDir.isDirectory()) {
                Utils.deleteRecursivelyOrThrow(targetDir);
            }
            else {
                throw new IllegalArgumentException("Unknown path type");
            }
            // Unlike the copy path, this also drops the old target's entry right away, since this
            // listener runs on the UI thread.
            removeFromAdapter(adapter, targetDir);
            startMove(item, sourceDir, targetDir);
            hideActionButtons();
        }
        catch(Exception ex) {
            handleError(ex);
        }
    }

    public final void runCopy(ProgressDialog progress, FileEntry item, File source, File target)
    {
        // Runs on the executor thread.
        copyItem(progress, item, source, target);
    }

    public final void runMove(ProgressDialog progress, FileEntry item, File source, File target)
    {
        // Runs on the executor thread.
        moveItem(progress, item, source, target);
    }

    public final void startCopy(FileEntry item, File source, File target)
    {
        // The dialog is shown on the UI thread before the work is submitted. The task dismisses it
        // in its finally block.
        ProgressDialog progress =
                showProgressDialog(
                        StringResources.copying,
                        null,
                        null,
                        null
                );
        getWorkExecutor().submit(
                () -> runCopy(progress, item, source, target)
        );
    }

    public final void startMove(FileEntry item, File source, File target)
    {
        // Same pattern as startCopy, with the moving title.
        ProgressDialog progress =
                showProgressDialog(
                        StringResources.moving,
                        null,
                        null,
                        null
                );
        getWorkExecutor().submit(
                () -> runMove(progress, item, source, target)
        );
    }

    public final void renameItem(DialogInterface dialog, FileEntry item, EditText input)
    {
        // Returns early when isClosing() reports true. Otherwise it takes the same rename path as
        // renameFromEditor.
        if (isClosing()) {
            return;
        }
        try {
            item.rename(adapter, input);
            dialog.dismiss();
        }
        catch(Exception ex) {
            handleError(ex);
        }
    }

    public void startSearch(CharSequence query)
    {
        // Only the newest listing is kept: the previous task is cancelled before a new one starts.
        cancelSearch();

        // The task gets the adapter to fill, the history, currentDir, the filter and query, and
        // the switches from the intent extras.
        searchFuture = new FileListTask(
                adapter,
                dirHistory,
                currentDir,
                fileFilter,
                query,
                readAllowed,
                writeAllowed,
                openOnSingleTap,
                showLongTapMenu
        ).execute();
        // The path label updates as soon as the task starts, not when it finishes.
        updatePathDisplay();
    }

    public final void readIntentExtras()
    {
        final Intent intent = getIntent();
        // Defaults when an extra is absent: filter "*.*", no start path, flags 0 and every switch
        // false, so search stays hidden and read and write stay off.
        final Bundle extras = IntentExtras.getExtras(intent);

        fileFilter =
                BundleUtils.getString(extras, "extensions", "*.*");

        pictureOnly =
                BundleUtils.getBoolean(extras, "pictureonly", false);

        startPath =
                BundleUtils.getString(extras, "path", null);

        flags =
                BundleUtils.getInt(extras, "flags", 0);

        readAllowed =
                BundleUtils.getBoolean(extras, "readAllowed", false);

        writeAllowed =
                BundleUtils.getBoolean(extras, "writeAllowed", false);

        openOnSingleTap =
                BundleUtils.getBoolean(extras, "openOnSingleTap", false);

        showLongTapMenu =
                BundleUtils.getBoolean(extras, "showLongTapMenu", false);

        showSearch =
                BundleUtils.getBoolean(extras, "showSearch", false);
    }

}
