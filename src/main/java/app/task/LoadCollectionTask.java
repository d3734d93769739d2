/*
 * Loads a collection's objects into a list adapter as rows, inserting them at a given adapter
 * position as they are produced. call narrows the collection's filter with the list view's search
 * text. It then either loads everything and walks it by index or browses it item by item, and
 * afterwards restores the collection's own filter. Each row goes through reportProgress and is
 * inserted in order by applyRows. At the end, finishLoad refreshes the adapter on success and
 * informs the completion listener either way, while the view is held weakly and cancellation is
 * checked between steps.
 */
package app.task;

import android.text.TextUtils;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import app.list.ColumnMaps;
import app.list.ObjectRow;
import async.AsyncTask2;
import async.AsyncTaskHelper;
import layout.LayoutNode;
import utils.StringUtils;
import activitysupport.ExpandableItem;
import activitysupport.ItemAdapter;
import activitysupport.ObjectListView;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public final class LoadCollectionTask implements AsyncTask2 {
    /**
     * Held weakly so the task does not keep the view alive; loading stops quietly once the view is
     * gone.
     */
    public final WeakReference<ObjectListView> viewRef;
    public final ItemAdapter adapter;
    public final int position;
    public final IXoneCollection collection;
    public final boolean reset;
    public final LayoutNode settings;
    public final ExecuteNodeTask.CompletionListener listener;
    /**
     * Count of rows inserted so far; it is added to position so that each new row goes after the
     * previous one.
     */
    private int insertedRows;

    public LoadCollectionTask(ObjectListView view, ItemAdapter adapter, LayoutNode settings, int position, IXoneCollection collection, boolean reset, ExecuteNodeTask.CompletionListener listener) {
        this.viewRef = new WeakReference<>(view);
        this.adapter = adapter;
        this.position = position;
        this.collection = collection;
        this.reset = reset;
        this.settings = settings;
        this.listener = listener;
    }

    private ObjectListView getView() {
        return viewRef.get();
    }

    private boolean hasUnsavedOwner() {
        // The check-owner property defaults to true; when it parses false, the owner is never
        // treated as unsaved.
        if (!StringUtils.parseBoolean(collection.CollPropertyValue("check-owner"), true)) {
            return false;
        }
        IXoneObject owner = collection.getOwnerObject();
        if (owner == null) {
            return false;
        }
        // An owner with an empty object id counts as unsaved, which forces the load-all path in
        // call and keeps loadAll from calling LoadAll.
        return TextUtils.isEmpty(owner.GetObjectIdString());
    }

    private void loadAll() {
        ObjectListView view = getView();
        if (view == null) {
            return;
        }
        // LoadAll runs only when the collection is not yet full, the owner is saved and
        // manual-load is not set; otherwise the objects the collection already holds are listed.
        if (!(collection.getFull() || hasUnsavedOwner() || StringUtils.parseBoolean(collection.CollPropertyValue("manual-load"), false))) {
            collection.LoadAll();
        }
        long count = collection.getCount();
        if (count > 0) {
            ColumnMaps columns = new ColumnMaps(collection, settings, 2, false);
            for (int i = 0; i < count; i++) {
                IXoneObject item = collection.get(i);
                // Every row reads its maps from the same ColumnMaps instance.
                Map fields = columns.getFieldMap();
                Map groups = columns.getGroupMap();
                ObjectRow row = new ObjectRow(fields, groups, item, settings);
                row.setIndex(i);
                // The one-element array is passed as the varargs array itself, since an
                // ExpandableItem[] is an Object[], so onProgressUpdate can cast it back.
                reportProgress(new ExpandableItem[]{row});
                if (isCancelled()) {
                    // On cancellation the collection is emptied, and the view's last index and
                    // end-of-records flag are left unchanged.
                    collection.Clear();
                    return;
                }
            }
        }
        // Marks every record as loaded; for example, 12 objects give a last index of 12 and set
        // end of records.
        view.setLastIndexObjectView((int) count);
        view.setRecordsEof(true);
    }

    private void browseItems() {
        if (isCancelled()) {
            return;
        }
        // StartBrowse is paired with EndBrowse in the finally block, so every early return inside,
        // and any exception, still ends the browse.
        collection.StartBrowse();
        try {
            // Cancellation is checked between each costly step, so a cancelled task leaves at the
            // next check.
            if (isCancelled()) {
                return;
            }
            IXoneObject item = collection.getCurrentItem();
            if (item == null) {
                return;
            }
            if (isCancelled()) {
                return;
            }
            ColumnMaps columns = new ColumnMaps(collection, settings, 2, false);
            // The loop ends when getCurrentItem returns null after MoveNext; unlike loadAll, no
            // row index is set here and end of records is not marked.
            while (item != null) {
                if (isCancelled()) {
                    return;
                }
                Map fields = columns.getFieldMap();
                Map groups = columns.getGroupMap();
                ObjectRow row = new ObjectRow(fields, groups, item, settings);
                if (isCancelled()) {
                    return;
                }
                reportProgress(new ExpandableItem[]{row});
                if (isCancelled()) {
                    return;
                }
                collection.MoveNext();
                item = collection.getCurrentItem();
            }
        } finally {
            collection.EndBrowse();
        }
    }

    @Override
    public Exception call() {
        Thread.currentThread().setName("LoadExpandableTask");
        ObjectListView view = getView();
        // If the view has already been released, nothing is loaded and no error is reported.
        if (view == null) {
            return null;
        }
        String collFilter = null;
        try {
            view.setIsListViewRefreshing(true);
            if (this.reset) {
                // A reset removes the adapter entry at position and clears the view's paging state
                // before reloading.
                this.adapter.removeAt(this.position);
                view.setLastIndexObjectView(0);
                view.setRecordsEof(false);
            }
            String searchFilter = view.getFilter();
            StringBuilder filterBuilder = new StringBuilder();
            collFilter = this.collection.getFilter();
            if (!TextUtils.isEmpty(collFilter)) {
                filterBuilder.append("(");
                filterBuilder.append(collFilter);
                filterBuilder.append(")");
            }
            if (!TextUtils.isEmpty(searchFilter)) {
                if (filterBuilder.length() > 0) {
                    filterBuilder.append(" AND ");
                }
                filterBuilder.append("(");
                filterBuilder.append(searchFilter);
                filterBuilder.append(")");
            }
            // For example, a collection filter a=1 and search text b=2 give (a=1) AND (b=2); if
            // only one is present, just that one is set in parentheses, and with neither the
            // filter becomes an empty string.
            this.collection.setFilter(filterBuilder.toString());
            // The full load runs when loadall is set or the owner is unsaved; browsing is the
            // default.
            if (StringUtils.parseBoolean(this.collection.CollPropertyValue("loadall"), false) || hasUnsavedOwner()) {
                loadAll();
            } else {
                browseItems();
            }
        } catch (Exception e) {
            // Both failure paths restore the filter that was read before the search was added and
            // clear the refreshing flag; an Exception becomes the result, while other Throwables
            // are rethrown.
            this.collection.setFilter(collFilter);
            view.setIsListViewRefreshing(false);
            return e;
        } catch (Throwable th) {
            this.collection.setFilter(collFilter);
            view.setIsListViewRefreshing(false);
            throw th;
        }
        // Restore the collection's own filter once loading is done
        this.collection.setFilter(collFilter);
        view.setIsListViewRefreshing(false);
        return null;
    }

    public boolean isCancelled() {
        return AsyncTaskHelper.isCancelled(this);
    }

    public void finishLoad(Exception exc) {
        // On failure the adapter is not refreshed; the exception only goes to the listener, if one
        // is set.
        if (exc != null) {
            ExecuteNodeTask.CompletionListener completionListener = this.listener;
            if (completionListener != null) {
                completionListener.onComplete(exc);
                return;
            }
            return;
        }
        // On success the adapter is refreshed before the listener hears of it, with null as the
        // error.
        this.adapter.notifyDataSetChanged();
        ExecuteNodeTask.CompletionListener completionListener = this.listener;
        if (completionListener != null) {
            completionListener.onComplete(null);
        }
    }

    @Override
    public void onPreExecute() {
        AsyncTaskHelper.onPreExecute(this);
    }

    public void reportProgress(Object... objArr) {
        AsyncTaskHelper.publishProgress(this, objArr);
    }

    public void applyRows(ExpandableItem... expandableItemArr) {
        // Null entries are skipped and do not move the insert position.
        if (expandableItemArr != null) {
            int length = expandableItemArr.length;
            for (int i = 0; i < length; i++) {
                if (expandableItemArr[i] != null) {
                    // Non-null rows are inserted one after another, starting at position.
                    this.adapter.insertItemAt(expandableItemArr[i], this.position + this.insertedRows);
                    // With position 3, three rows land at 3, 4 and 5.
                    this.insertedRows++;
                }
            }
        }
    }

    @Override
    public void onPostExecute(Object obj) {
        // The result must be an Exception or null; any other type makes this cast throw.
        finishLoad((Exception) obj);
    }

    @Override
    public void onProgressUpdate(Object[] objArr) {
        applyRows((ExpandableItem[]) objArr);
    }

    @Override
    public Future<?> postToUiThread(Runnable r) {
        return AsyncTaskHelper.postToUiThread(this, r);
    }

    @Override
    public Future<?> runExecutor(ExecutorService executorService) {
        return AsyncTaskHelper.runExecutor(this, executorService);
    }

    @Override
    public Future<?> runSerially() {
        return AsyncTaskHelper.runSerially(this);
    }

    @Override
    public Future<?> runSeriallyAsyncTask() {
        return AsyncTaskHelper.runSeriallyAsyncTask(this);
    }
}
