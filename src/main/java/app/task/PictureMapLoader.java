/*
 * Loads a collection's picture-map rows in the background into an ImageMapView's adapter and
 * fetches each row's on and off icons. call adds the view's filter to the collection's filter and
 * clears the collection. It then either loads everything or browses one page, and restores the
 * filter in finally. Rows are built as PictureRow objects, reported through reportProgress and
 * added by addPictures, which queues each distinct icon for an AsyncMediaTask whose result lands
 * in the view's icon cache. parentId carries a comma-separated list of selected row indexes that
 * limits which rows are built. showResult finally passes recordsEof and the refreshing state to
 * the view.
 */
package app.task;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import async.AsyncTask2;
import async.AsyncTaskHelper;

import utils.StringUtils;

import errors.ExceptionWrapper;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import app.views.ImageMapView;

import exceptions.XoneException;

import activitysupport.ItemAdapter;

import app.map.PictureRow;

import layout.LayoutNode;

import app.list.ColumnMaps;

/**
 * Background loader for PictureMap collections (loops over the browsed rows).
 */
public final class PictureMapLoader implements AsyncTask2 {

    /**
     * Weak so a load does not keep the map view alive; getView returns null once the view is
     * collected.
     */
    public final WeakReference<ImageMapView> viewRef;
    public final IXoneCollection collection;
    public final LayoutNode layoutNode;
    public final ItemAdapter adapter;
    /**
     * Passed to every PictureRow the loader builds.
     */
    public final Map fieldMap;

    public final String baseFilter;
    /**
     * When non-empty, a comma-separated list of row indexes such as 0,3,7; it also stops lastIndex
     * from advancing and skips the reset in onPreExecute.
     */
    public final String parentId;

    public final boolean clearOnStart;
    public final int maxRows;

    /**
     * Resume position for browsing, written back to the view after a completed page.
     */
    public int lastIndex;
    public boolean recordsEof;

    public String oddColor;
    public String evenColor;

    /**
     * Built when first needed and reused for later rows of the same loader.
     */
    public ColumnMaps columnMaps;
    /**
     * Keys of icons already requested, so each mode and file pair is fetched at most once per
     * loader.
     */
    public List<String> pendingIconKeys;

    /**
     * The view must not be null, since its last index and filter are read here.
     */
    public PictureMapLoader(final ImageMapView view,
                           final IXoneCollection mapListView,
                           final LayoutNode layoutNode,
                           final ItemAdapter listAdapter,
                           final Map fieldValueMap,
                           final boolean removeAllFirst,
                           final String id,
                           final int maxRowsPerPage) {

        this.viewRef = new WeakReference<>(view);
        this.collection = mapListView;
        this.layoutNode = layoutNode;
        this.adapter = listAdapter;
        this.fieldMap = fieldValueMap;

        this.clearOnStart = removeAllFirst;
        this.parentId = id;
        this.maxRows = maxRowsPerPage;

        this.lastIndex = view.getLastIndexObjectView();
        this.baseFilter = view.getFilter();
    }

    @Override
    public Exception call() {
        Thread.currentThread().setName("BackgroundPictureMapThread");

        // Stays null until the current filter is read; the finally block restores whatever was
        // read.
        String tmpFilter = null;

        try {
            try {
                evenColor = collection.CollPropertyValue("cell-even-color");
                oddColor = collection.CollPropertyValue("cell-odd-color");

                // Save existing filter to restore after temporary replacing it
                final StringBuilder valueSB = new StringBuilder();
                tmpFilter = collection.getFilter();

                // A collection filter A=1 and a view filter B=2 become (A=1) AND (B=2); an empty
                // part is left out.
                if (!TextUtils.isEmpty(tmpFilter)) {
                    valueSB.append("(").append(tmpFilter).append(")");
                }

                if (!TextUtils.isEmpty(baseFilter)) {
                    if (valueSB.length() > 0) {
                        valueSB.append(" AND ");
                    }

                    valueSB.append("(").append(baseFilter).append(")");
                }

                collection.setFilter(valueSB.toString());

                if (isCancelled()) {
                    return null;
                }

                collection.Clear();
                if (StringUtils.toBoolean(collection.CollPropertyValue("loadall"), false) || isOwnerUnsaved()) {
                    loadAllPictures();
                } else {
                    browsePictures();
                }

                return isCancelled() ? null : null;

            } finally {
                collection.setFilter(tmpFilter);
            }
        } catch (Exception ex) {
            // Any failure, including a bad index in parentId, is returned for showResult rather
            // than thrown.
            return ex;
        }
    }
    
    private boolean isOwnerUnsaved() {
        try {
            // If reading check-owner fails, the error is printed and the check stays on.
            if (!StringUtils.toBoolean(collection.CollPropertyValue("check-owner"), true)) return false;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        if (collection.getOwnerObject() == null) {
            return false;
        }

        boolean owningIsEmpty = false;

        try {
            owningIsEmpty = TextUtils.isEmpty(collection.getOwnerObject().GetObjectIdString());
        } catch (Exception e) {
            // A failing id lookup counts as a saved owner
        }
        return owningIsEmpty;
    }

    private void loadAllPictures() {
        // LoadAll runs only when the collection is not full, the owner is saved and manual-load is
        // off.
        if (!collection.getFull() &&
                !isOwnerUnsaved() &&
                !StringUtils.toBoolean(collection.CollPropertyValue("manual-load"), false)) {
            collection.LoadAll();
        }

        if (isCancelled()) {
            return;
        }

        long objectCount = collection.getCount();
        String[] selectedImageArray = null;
        // A selection replaces the row count: parentId 2,5 gives two rows, objects 2 and 5. An
        // index at or past the collection count is skipped, and a non-number throws
        // NumberFormatException, which call returns.
        if (!TextUtils.isEmpty(parentId)) {
            selectedImageArray = parentId.split(",");
            objectCount = selectedImageArray.length;
        }

        // Skipped when the count is zero, in which case the loop below does not run either.
        if (objectCount > 0 && columnMaps == null) {
            columnMaps = new ColumnMaps(collection, layoutNode, 2, false);
        }

        for (int i = 0; i < objectCount; i++) {
            if (isCancelled()) {
                return;
            }

            IXoneObject curObject;
            if (selectedImageArray != null) {
                int selIndex = Integer.parseInt(selectedImageArray[i]);
                if (selIndex >= collection.getCount()) {
                    continue;
                }
                curObject = collection.get(selIndex);
            } else {
                curObject = collection.get(i);
            }

            Map rowCompositeMap = columnMaps.getRowCompositeMap();
            Map subListsMap = columnMaps.getSubListsMap();

            PictureRow oRow = new PictureRow(rowCompositeMap, subListsMap, curObject, layoutNode, fieldMap);

            if (!TextUtils.isEmpty(evenColor) && !TextUtils.isEmpty(oddColor) && TextUtils.isEmpty(oRow.getValue())) {
                // Color parity follows the position in the selection, not the object index: with
                // 2,5, object 2 gets evenColor and object 5 oddColor.
                oRow.setText(i % 2 == 0 ? evenColor : oddColor);
            }

            if (isCancelled()) {
                return;
            }

            reportProgress((Object[]) new PictureRow[] { oRow });
        }

        if (isCancelled()) {
            return;
        }

        // For a selection the index becomes the selection size, not the collection size;
        // recordsEof true ends paging.
        lastIndex = (int) objectCount;
        ImageMapView view = getView();
        if (view != null) {
            view.setLastIndexObjectView(lastIndex);
        }
        recordsEof = true;
    }

    private void browsePictures() throws InterruptedException {
        try {
            if (isCancelled()) {
                return;
            }

            try {
                // When a failing StartBrowse has the closed-object message in its summary, the
                // thread waits three seconds and tries once more; other errors are rethrown.
                collection.StartBrowse();
            } catch (XoneException ex) {
                ex.printStackTrace();

                String excWrapper = Utils.getExceptionSummary(ex);
                if (excWrapper.contains("MovePtr failed. attempt to re-open an already-closed object")) {
                    Thread.sleep(3000);

                    collection.StartBrowse();
                } else {
                    throw ex;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                throw ex;
            }
        } catch (Exception ex) {
            String excWrapper = Utils.getExceptionSummary(ex);
            // If the retry fails again with a closed-object message, the load ends quietly with no
            // rows and recordsEof unchanged.
            if (excWrapper.contains("re-open an already-closed")) {
                // An already-closed collection ends this load quietly
                return;
            } else {
                ex.printStackTrace();
                throw ex;
            }
        }

        // Wrapping in commas lets only whole indexes match: for 0,3 the list is ,0,3, so position
        // 3 matches ,3, while position 13 does not.
        String picIndexList = "," + parentId + ",";
        try {
            if (isCancelled()) {
                return;
            }

            try {
                // A failed MoveTo is printed, and browsing continues from wherever the cursor is.
                collection.MoveTo(lastIndex);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (isCancelled()) {
                return;
            }

            // Column maps are needed only when there is a row to build; with no current item the
            // loop below never reads them.
            if (collection.getCurrentItem() != null) {
                if (columnMaps == null) {
                    if (isCancelled()) {
                        return;
                    }

                    columnMaps = new ColumnMaps(collection, layoutNode, 2, false);
                }
            }

            int posIndex = 0;
            // Up to maxRows positions; with a selection, unselected positions still count
            // toward the limit.
            while (collection.getCurrentItem() != null && posIndex < maxRows) {
                if (isCancelled()) {
                    break;
                }

                boolean useSelIndex = true;
                // Without a selection every position is built; with one, only positions whose
                // number appears in picIndexList are built.
                if (!TextUtils.isEmpty(parentId)) {
                    String posStr = "," + Integer.toString(posIndex) + ",";
                    if (!picIndexList.contains(posStr)) {
                        useSelIndex = false;
                    }
                }

                if (useSelIndex) {
                    Map rowCompositeMap = columnMaps.getRowCompositeMap();
                    Map subListsMap = columnMaps.getSubListsMap();

                    IXoneObject curObject = collection.getCurrentItem();
                    PictureRow oRow = new PictureRow(rowCompositeMap, subListsMap, curObject, layoutNode, fieldMap);

                    if (!TextUtils.isEmpty(evenColor) && !TextUtils.isEmpty(oddColor) && TextUtils.isEmpty(oRow.getValue())) {
                        oRow.setText(posIndex % 2 == 0 ? evenColor : oddColor);
                    }

                    if (isCancelled()) {
                        break;
                    }

                    reportProgress((Object[]) new PictureRow[] { oRow });
                }

                if (isCancelled()) {
                    break;
                }

                // A failing MoveNext ends the method before the view's index and recordsEof are
                // updated; the finally block still ends the browse.
                try {
                    collection.MoveNext();
                } catch (Exception ex) {
                    // Stop browsing when the cursor cannot advance
                    return;
                }
                posIndex++;

                // Selections keep lastIndex fixed, so each selected load starts from the same
                // position.
                if (TextUtils.isEmpty(parentId)) {
                    // Update the last index for pagination purposes
                    lastIndex++;
                }
            }

            if (isCancelled()) {
                return;
            }

            ImageMapView view = getView();
            if (view != null) {
                view.setLastIndexObjectView(lastIndex);
            }

            // False when the page filled up before the cursor ran out, which leaves room for
            // another page.
            recordsEof = collection.getCurrentItem() == null;

        } finally {
            // Runs on every exit once StartBrowse has succeeded, including cancellation and a
            // failed MoveNext.
            collection.EndBrowse();
        }
    }

    @Override
    public void onPreExecute() {
        ImageMapView view = getView();
        if (view == null) {
            return;
        }

        if (!isCancelled()) {
            // Set loading status
            view.setIsListViewRefreshing(true);

            // Only top-level loads, with no selection, reset the adapter, the view's index and
            // eof, and scroll back to the start.
            if (TextUtils.isEmpty(parentId)) {
                if (clearOnStart) {
                    // Clear the adapter
                    adapter.clear();
                    // Resetting the view's index here means the read at the end of this method
                    // makes the browse start from row 0.
                    view.setLastIndexObjectView(0);
                    view.setRecordsEof(false);
                }

                view.scrollToIndex(0);
            }
        }

        // Get the last index
        lastIndex = view.getLastIndexObjectView();
    }
    
    @Override
    public void onProgressUpdate(Object[] rows) {
        // Cast back to the PictureRow array type that both load paths report.
        addPictures((PictureRow[]) rows);
    }
    
    @Override
    public void onPostExecute(Object result) {
        showResult((Exception) result);
    }

    @Override
    public Future postToUiThread(Runnable runnable) {
        return AsyncTaskHelper.postToUiThread(this, runnable);
    }

    @Override
    public Future runExecutor(ExecutorService service) {
        return AsyncTaskHelper.runExecutor(this, service);
    }

    @Override
    public Future runSerially() {
        return AsyncTaskHelper.runSerially(this);
    }

    @Override
    public Future runSeriallyAsyncTask() {
        return AsyncTaskHelper.runSeriallyAsyncTask(this);
    }

    public void showResult(Exception ex) {
        // On error the stack trace is printed and only the loading indicator of the view is
        // cleared.
        if (ex != null) {
            ex.printStackTrace();
            ImageMapView errView = getView();
            if (errView != null) {
                errView.setIsListViewRefreshing(false);
            }
            return;
        }

        try {
            // Cancelled tasks and collected views are left as they are, including the refreshing
            // state.
            if (isCancelled()) return;

            ImageMapView view = getView();
            if (view == null) return;

            // Set records eof
            view.setRecordsEof(recordsEof);

            // Done Loading
            view.setIsListViewRefreshing(false);

            if (TextUtils.isEmpty(parentId)) {
                view.setRowVisible(1, false);
            } else {
                view.setRowVisible(2, false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Insert rows in the adapter
    public void addPictures(PictureRow... row) {
        try {
            ImageMapView view = getView();
            if (view == null) return;

            if (isCancelled()) {
                return;
            }

            // Add rows to list adapter
            for (PictureRow curRow : row) {
                // Null rows are skipped rather than passed to the adapter.
                if (curRow == null) continue;
                addPictureRow(curRow);
            }

            if (TextUtils.isEmpty(parentId)) {
                view.setRowVisible(0, false);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void addPictureRow(PictureRow row) {
        // Each added row also requests its off and on icons, keyed by mode so the same file can be
        // cached for both states.
        adapter.addItem(row);

        String offFile = row.getOffIcon();
        String onFile = row.getOnIcon();

        queueIcon("##OFF##", offFile);
        queueIcon("##ON##", onFile);
    }

    public final void queueIcon(String mode, String file) {
        // Rows without an icon file request nothing.
        if (TextUtils.isEmpty(file)) {
            return;
        }

        if (pendingIconKeys == null) {
            pendingIconKeys = new ArrayList<>();
        }

        // The mode ##ON## and the file pin.png give the key ##ON##pin.png, under which cacheIcon
        // stores the bitmap.
        final String key = mode + file;

        if (pendingIconKeys.contains(key)) return;

        String filePath = resolveIconPath(file);

        // The key is recorded after the task starts, so a later row with the same key is not
        // fetched again; the task reports back through cacheIcon.
        new AsyncMediaTask(key, filePath, (k, p, bitmap) -> cacheIcon(k, p, bitmap), "", "", "", false, false, true, "").execute();

        pendingIconKeys.add(key);
    }

    public final void cacheIcon(String key, String path, Bitmap bitmap) {
        final ImageMapView view = viewRef.get();
        if (view != null) {
            // The bitmap is stored under its key and the view is invalidated so it redraws with
            // the icon; if the view is gone, the bitmap is dropped.
            view.getCachedIcons().put(key, bitmap);
            view.invalidate();
        }
    }


    public static String resolveIconPath(String file) {
        xoneApp app = xoneApp.getInstance();
        try {
            // Checked failures from the path lookup are rethrown through
            // ExceptionWrapper.propagate, so this method needs no throws clause.
            return Utils.getResourcePath(app.getAppPath(), app.getAppName(), file);
        } catch (Exception e) {
            throw ExceptionWrapper.propagate(e);
        }
    }

    public final ImageMapView getView() {
        return viewRef.get();
    }

    /**
     * Delegates to AsyncTaskHelper; unlike ContentLoader, this loader's steps check only
     * cancellation, not whether the view has been collected.
     */
    public boolean isCancelled() {
        return AsyncTaskHelper.isCancelled(this);
    }

    public void reportProgress(Object... rows) {
        AsyncTaskHelper.publishProgress(this, rows);
    }

    public Future execute() {
        return AsyncTaskHelper.execute(this);
    }

}
