/*
 * Loads a collection's rows in the background and passes them one at a time to an ObjectListView's
 * adapter. call does the work: it adds the view's filter to the collection's own filter, then does
 * either a full load or a paged browse that starts at lastIndex, and restores the filter
 * afterwards. Each built row goes through reportProgress, comes back in onProgressUpdate and is
 * added by addRows. onPostExecute hands the outcome to showResult, which pushes recordsEof and the
 * refreshing state to the view. lastIndex, recordsEof, the cell colors and expandableProperty are
 * written during the load and read by later steps, and each step stops once isViewGone reports
 * true.
 */
package app.task;

import android.text.TextUtils;

import com.pelvera.android.framework.views.XOneContentSlider;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import app.data.PageListAdapter;
import app.list.CachedListItem;
import app.list.ColumnMaps;
import app.list.ExpandableItemRow;

import async.AsyncTask2;
import async.AsyncTaskHelper;

import utils.StringUtils;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import activitysupport.ItemAdapter;
import activitysupport.ObjectListView;
import activitysupport.XmlNode;

import layout.LayoutNode;

/**
 * Background loader for ObjectListView collections (loops over the browsed rows).
 */
public final class ContentLoader implements AsyncTask2 {

    /**
     * Held weakly so a pending load does not keep the view alive; once the reference is cleared,
     * isViewGone becomes true and the work ends.
     */
    public final WeakReference<ObjectListView> viewRef;
    public final IXoneCollection mCutOffData;
    public final LayoutNode mLayoutNode;
    public final ItemAdapter adapter;

    public final String baseFilter;
    public final String parentId;

    public final boolean clearOnStart;
    public final boolean refreshFlag;
    public final int maxRows;
    /**
     * Row indexes given to the non-expandable rows that browseRows builds; null when the
     * eight-argument constructor is used.
     */
    public final String[] rowIndexes;

    /**
     * Position to resume browsing from: seeded from the view here, read again in onPreExecute,
     * advanced for each top-level row and written back to the view when a load completes.
     */
    public int lastIndex;
    /**
     * Written during the load and passed to the view by showResult; true once there are no more
     * rows to browse.
     */
    public boolean recordsEof;

    public String oddColor;
    public String evenColor;

    /**
     * Name attribute of the property element that call creates for expandable adapters, passed to
     * each ExpandableItemRow.
     */
    public String expandableProperty;

    /**
     * The view must not be null, since its last index and filter are read right away; call later
     * combines the captured filter with the collection's own.
     */
    public ContentLoader(final ObjectListView view,
                     final IXoneCollection listView,
                     final LayoutNode layoutNode,
                     final ItemAdapter listAdapter,
                     final boolean removeAllFirst,
                     final String id,
                     final int maxRowsPerPage,
                     final boolean forceModal) {

        this.viewRef = new WeakReference<>(view);
        this.mCutOffData = listView;
        this.mLayoutNode = layoutNode;

        this.adapter = listAdapter;
        this.clearOnStart = removeAllFirst;
        this.parentId = id;
        this.maxRows = maxRowsPerPage;
        this.refreshFlag = forceModal;
        this.rowIndexes = null;

        this.lastIndex = view.getLastIndexObjectView();
        this.baseFilter = view.getFilter();
    }

    /**
     * Same as the other constructor except that rowIndexesParam is kept for browseRows.
     */
    public ContentLoader(final ObjectListView view,
                     final IXoneCollection listView,
                     final LayoutNode layoutNode,
                     final ItemAdapter listAdapter,
                     final boolean removeAllFirst,
                     final String id,
                     final int maxRowsPerPage,
                     final boolean forceModal,
                     final String[] rowIndexesParam) {

        this.viewRef = new WeakReference<>(view);
        this.mCutOffData = listView;
        this.mLayoutNode = layoutNode;

        this.adapter = listAdapter;
        this.clearOnStart = removeAllFirst;
        this.parentId = id;
        this.maxRows = maxRowsPerPage;
        this.refreshFlag = forceModal;
        this.rowIndexes = rowIndexesParam;

        this.lastIndex = view.getLastIndexObjectView();
        this.baseFilter = view.getFilter();
    }

    @Override
    public Exception call() {
        // Names the worker thread after the collection so it can be told apart in thread dumps.
        Thread.currentThread().setName("BackgroundContentThread::" + mCutOffData.getName());

        // Read before the try so the finally block restores the same filter even when the method
        // returns early because the view is gone.
        String tmpFilter = mCutOffData.getFilter();

        try {
            if (isViewGone()) {
                return null;
            }

            evenColor = mCutOffData.CollPropertyValue("cell-even-color");
            oddColor = mCutOffData.CollPropertyValue("cell-odd-color");

            // For expandable adapters, a prop element with value true is added to the collection's
            // properties, and its name attribute becomes expandableProperty.
            if (adapter.isExpandable()) {
                XmlNode node = mCutOffData.getProperties().createChildElement("prop", "expandable-status", "true");
                if (node != null) {
                    expandableProperty = node.getAttribute("name");
                }
            }

            // Save existing filter to restore after temporary replacing it
            final StringBuilder valueSB = new StringBuilder();
            tmpFilter = mCutOffData.getFilter();

            // Each non-empty part is wrapped in parentheses and joined with AND: a collection
            // filter A=1 and a view filter B=2 give (A=1) AND (B=2). If both are empty, the
            // collection gets an empty filter until finally restores it.
            if (!TextUtils.isEmpty(tmpFilter)) {
                valueSB.append("(").append(tmpFilter).append(")");
            }

            if (!TextUtils.isEmpty(baseFilter)) {
                if (valueSB.length() > 0) {
                    valueSB.append(" AND ");
                }

                valueSB.append("(").append(baseFilter).append(")");
            }

            mCutOffData.setFilter(valueSB.toString());

            if (!isViewGone()) {
                // Paging adapters forget their last shown position before new rows arrive.
                if (adapter instanceof PageListAdapter) {
                    ((PageListAdapter) adapter).resetLastShownPosition();
                }

                // A full load runs when the loadall property is true or the owner object has no id
                // yet; otherwise only one page is browsed.
                if (StringUtils.toBoolean(mCutOffData.CollPropertyValue("loadall"), false) || isOwnerUnsaved()) {
                    loadEntireCollection();
                } else {
                    browseRows();
                }
            }

        } catch (Exception ex) {
            // Failures are returned rather than thrown so that onPostExecute can show them through
            // showResult.
            return ex;
        } finally {
            mCutOffData.setFilter(tmpFilter);
        }

        return null;
    }

    @Override
    public void onPreExecute() {
        final ObjectListView view = getView();

        if (view == null) {
            return;
        }

        // Clearing and scrolling apply only to top-level lists, where parentId is empty.
        if (!isViewGone()) {
            // Set loading status
            view.setIsListViewRefreshing(true);

            if (TextUtils.isEmpty(parentId)) {
                if (clearOnStart) {
                    // Clear the adapter
                    adapter.clear();

                    // Resetting the view's index to 0 here means the read at the end of this
                    // method makes the next browse start from the first row.
                    view.setLastIndexObjectView(0);
                    // Set records eof to false to not stop pagination
                    view.setRecordsEof(false);
                }

                // Scroll back to start position
                view.scrollToIndex(0);
            }
        }

        // Get the last index for pagination purposes
        lastIndex = view.getLastIndexObjectView();
    }
    
    @Override
    public void onProgressUpdate(Object[] rows) {
        // Rows arrive as a plain Object array and are cast back to CachedListItem, the type given
        // to reportProgress.
        addRows((CachedListItem[]) rows);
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

    private boolean isOwnerUnsaved() {
        // The check is on unless the check-owner property turns it off. An owner with an empty id
        // string counts as unsaved; a missing owner counts as saved.
        boolean checkUnsavedOwner = StringUtils.toBoolean(mCutOffData.CollPropertyValue("check-owner"), true);
        if (!checkUnsavedOwner) return false;

        IXoneObject owner = mCutOffData.getOwnerObject();
        if (owner == null) return false;

        return TextUtils.isEmpty(owner.GetObjectIdString());
    }

    private void loadEntireCollection() {
        // LoadAll runs only when the collection is not already full, its owner is saved and
        // manual-load is not set; otherwise the rows already present are used.
        if (!mCutOffData.getFull() && !isOwnerUnsaved() && !StringUtils.toBoolean(mCutOffData.CollPropertyValue("manual-load"), false)) {
            mCutOffData.LoadAll();
        }

        long objectCount = mCutOffData.getCount();
        if (objectCount > 0 && isViewGone()) {
            return;
        }

        if (objectCount > 0) {
            // Column maps are built once per load and their maps are reused for every row.
            ColumnMaps columnMaps = new ColumnMaps(mCutOffData, mLayoutNode, 2, false);

            for (int i = 0; i < objectCount; i++) {
                if (isViewGone()) {
                    finishBrowse(true);
                    return;
                }

                IXoneObject curObject = mCutOffData.get(i);

                Map rowCompositeMap = columnMaps.getRowCompositeMap();
                Map subListsMap = columnMaps.getSubListsMap();

                CachedListItem[] oRow = new CachedListItem[1];

                if (adapter.isExpandable()) {
                    oRow[0] = new ExpandableItemRow(rowCompositeMap, subListsMap, curObject, mLayoutNode, expandableProperty);
                } else {
                    oRow[0] = new CachedListItem(rowCompositeMap, subListsMap, curObject, mLayoutNode, null);
                }

                // Alternating colors apply only when both are set and the row has no value of its
                // own: row 0 gets evenColor, row 1 oddColor, row 2 evenColor again.
                if (!TextUtils.isEmpty(evenColor) && !TextUtils.isEmpty(oddColor) && TextUtils.isEmpty(oRow[0].getValue())) {
                    oRow[0].setText(i % 2 == 0 ? evenColor : oddColor);
                }

                if (isViewGone()) {
                    finishBrowse(true);
                    return;
                }

                reportProgress((Object[]) oRow);
            }
        }

        if (isViewGone()) {
            finishBrowse(true);
            return;
        }

        // After a full load the index equals the row count and recordsEof is true, so no further
        // page is requested; for 25 rows the view's last index becomes 25.
        lastIndex = (int) objectCount;
        ObjectListView view = getView();
        if (view != null) {
            view.setLastIndexObjectView(lastIndex);
        }
        recordsEof = true;
    }

    private void browseRows() {
        if (isViewGone()) {
            return;
        }

        // StartBrowse runs before the try, so every return below still reaches finishBrowse(false)
        // and ends the browse.
        mCutOffData.StartBrowse();
        try {
            if (isViewGone()) {
                return;
            }

            // An index of 0 leaves the cursor where StartBrowse put it; other values skip the rows
            // already shown on earlier pages.
            if (lastIndex != 0) {
                mCutOffData.MoveTo(lastIndex);
            }

            if (isViewGone()) {
                return;
            }

            IXoneObject cutOffDataItem = mCutOffData.getCurrentItem();

            // No current item at the start means nothing is left, so recordsEof is set and no rows
            // are built.
            if (cutOffDataItem == null) {
                recordsEof = true;
                return;
            }

            if (isViewGone()) {
                return;
            }

            ColumnMaps columnMaps = new ColumnMaps(mCutOffData, mLayoutNode, 2, false);

            // Counts the rows built on this page; with maxRows 10 and 40 rows left, the loop stops
            // after ten with the cursor on the eleventh.
            int position = 0;
            // Loop while not eof and position is less than maxRows
            while (cutOffDataItem != null && position < maxRows) {
                if (isViewGone()) {
                    return;
                }

                Map rowCompositeMap = columnMaps.getRowCompositeMap();
                Map subListsMap = columnMaps.getSubListsMap();

                CachedListItem[] oRow = new CachedListItem[1];

                if (adapter.isExpandable()) {
                    oRow[0] = new ExpandableItemRow(rowCompositeMap, subListsMap, cutOffDataItem, mLayoutNode, expandableProperty);
                } else {
                    oRow[0] = new CachedListItem(rowCompositeMap, subListsMap, cutOffDataItem, mLayoutNode, rowIndexes);
                }

                if (!TextUtils.isEmpty(evenColor) && !TextUtils.isEmpty(oddColor) && TextUtils.isEmpty(oRow[0].getValue())) {
                    oRow[0].setText(position % 2 == 0 ? evenColor : oddColor);
                }

                if (isViewGone()) {
                    return;
                }

                reportProgress((Object[]) oRow);

                if (isViewGone()) {
                    return;
                }

                mCutOffData.MoveNext();
                cutOffDataItem = mCutOffData.getCurrentItem();
                position++;

                // Update the last index for pagination purposes
                if (TextUtils.isEmpty(parentId)) {
                    // Child lists, with a non-empty parentId, keep their index fixed: starting at
                    // 20, a full top-level page of 10 ends at 30, while a child page stays at 20.
                    lastIndex++;
                }
            }

            if (isViewGone()) {
                return;
            }

            ObjectListView view = getView();
            if (view != null) {
                view.setLastIndexObjectView(lastIndex);
            }
            // True only when the cursor ran past the last row; stopping at maxRows leaves it false
            // so another page can load.
            recordsEof = mCutOffData.getCurrentItem() == null;

        } finally {
            finishBrowse(false);
        }
    }

    // Ends the browse only when it is not a full load
    public final void finishBrowse(boolean shouldReset) {
        // Full loads pass true when they stop early, which leaves the collection untouched.
        if (!shouldReset) {
            mCutOffData.EndBrowse();
        }
    }

    public final ObjectListView getView() {
        return viewRef.get();
    }

    public boolean isCancelled() {
        return AsyncTaskHelper.isCancelled(this);
    }

    /**
     * True when the view has been collected or the task cancelled; checked between most steps so
     * that a dropped view stops the load quickly.
     */
    public boolean isViewGone() {
        ObjectListView view = getView();

        if (view == null) {
            return true;
        }

        return isCancelled();
    }

    // Shows the outcome of the background load
    public void showResult(Exception ex) {
        ObjectListView view = getView();

        // With no view to report to, an error can only be printed.
        if (view == null) {
            if (ex != null) {
                ex.printStackTrace();
            }
            return;
        }

        if (ex != null) {
            // Showing an error does not stop the state updates below, so the refreshing indicator
            // is still cleared.
            view.showError(ex);
        }

        try {
            if (isViewGone()) {
                return;
            }

            // Set records eof
            view.setRecordsEof(recordsEof);

            // Done Loading
            view.setIsListViewRefreshing(false);

            if (TextUtils.isEmpty(parentId)) {
                // The two calls differ only by whether this is a top-level or a child load; both
                // pass refreshFlag.
                view.setRowVisible(1, refreshFlag);
            } else {
                view.setRowVisible(2, refreshFlag);
            }

            // Content slider views also re-apply their selection after the rows change.
            if (view instanceof XOneContentSlider) {
                ((XOneContentSlider) view).refreshSelection();
            }

        } catch (Exception e) {
            view.showError(e);
        }
    }

    // Insert rows in the adapter
    public void addRows(CachedListItem... row) {
        if (isViewGone()) {
            return;
        }

        ObjectListView view = getView();

        if (view == null) {
            return;
        }

        try {
            // Add rows to list adapter
            for (CachedListItem curRow : row) {
                // Rows are appended in the order they were reported, so the list keeps collection
                // order.
                adapter.addItem(curRow);
            }

            if (TextUtils.isEmpty(parentId)) {
                view.setRowVisible(0, refreshFlag);
            }

        } catch (Exception ex) {
            view.showError(ex);
        }
    }

    public void reportProgress(Object... rows) {
        // Hands the rows to AsyncTaskHelper.publishProgress; onProgressUpdate later casts them and
        // passes them to addRows.
        AsyncTaskHelper.publishProgress(this, rows);
    }

    public Future execute() {
        return AsyncTaskHelper.execute(this);
    }
}
