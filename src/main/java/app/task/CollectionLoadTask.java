/*
 * Fills an ObjectListView's adapter from a collection as a background task with pre and post steps
 * on the host. onPreExecute marks the host refreshing and, when showProgress is set, clears the
 * adapter and animates the footer. call joins the collection's filter with the host's, clears the
 * collection, and either loads every record or browses a window starting at the host's last index.
 * onPostExecute then sets the footer to show empty, finished or more-to-load and clears the
 * refreshing flag. The host is held weakly and every step returns early once it is gone; the
 * browsing field acts as the stop flag the loops check.
 */
package app.task;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvera.android.framework.ResIds;
import com.pelvera.android.framework.ResStrings;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import utils.StringUtils;

import java.lang.ref.WeakReference;
import java.util.List;

import activitysupport.SqlErrorInfo;
import activitysupport.ItemAdapter;
import activitysupport.ObjectListView;

import async.AsyncTask2;
import async.AsyncTaskHelper;

import app.list.ListItemCache;

public final class CollectionLoadTask implements AsyncTask2 {
    public final ItemAdapter adapter;
    public final IXoneCollection collection;
    /**
     * Weak, so a running task does not keep the view alive; getHost returns null once it has been
     * collected.
     */
    public final WeakReference hostRef;
    public final boolean showProgress;
    public final boolean fromStart;
    /**
     * Passed to each ListItemCache, not used to size the browse window; maxPages caps the records
     * added per browse.
     */
    public final int pageSize;
    public final int maxPages;
    /**
     * 1 while call runs, 0 otherwise; it is public, so setting it to 0 from outside stops either
     * loop after the current record.
     */
    public int browsing;

    public CollectionLoadTask(ObjectListView host, ItemAdapter adapter, IXoneCollection collection, boolean showProgress, boolean fromStart, int pageSize, int maxPages) {
        this.hostRef = new WeakReference<>(host);
        this.adapter = adapter;
        this.collection = collection;
        this.showProgress = showProgress;
        this.fromStart = fromStart;
        this.pageSize = pageSize;
        this.maxPages = maxPages;
    }

    @Override
    public void onPreExecute() {
        ObjectListView host = getHost();
        if (host == null) {
            return;
        }

        host.setIsListViewRefreshing(true);
        // Without showProgress, the adapter keeps its items and the footer is left as is.
        if (!showProgress) {
            return;
        }
        adapter.clear();
        View footer = host.getFooterView();
        if (footer == null) {
            return;
        }

        ImageView imageFooter = footer.findViewById(ResIds.footer_image);
        if (imageFooter != null) {
            // Slides the footer image from 36 pixels above to its place, repeating without end at
            // one second per cycle, until onPostExecute removes it.
            Animation spin = new TranslateAnimation(0, 0, -36, 0);
            spin.setRepeatCount(Animation.INFINITE);

            spin.setDuration(1000L);
            imageFooter.setAnimation(spin);
        }

        TextView tvFooter = footer.findViewById(ResIds.footer_text);
        if (tvFooter != null) tvFooter.setText(ResStrings.loading_records);
    }

    @Override
    public Void call() {
        Thread.currentThread().setName("LoadCollectionTask::" + collection.getName());
        browsing = 1;
        // Captured before the try so the finally block can restore the filter on every path.
        String previousFilter = collection.getFilter();
        try {
            ObjectListView host = getHost();
            if (host == null) {
                return null;
            }

            // A fresh load resets the browse position and end flag; otherwise browsing continues
            // after the records already shown.
            if (fromStart) {
                host.setLastIndexObjectView(0);
                host.setRecordsEof(false);
            }

            String localFilterExpression = host.getFilter();
            // Example: collection filter "a=1" and host filter "b=2" give "(a=1) AND (b=2)"; only
            // the host filter gives "(b=2)"; both empty give "".
            StringBuilder filterExpression = new StringBuilder();

            previousFilter = collection.getFilter();
            if (!TextUtils.isEmpty(previousFilter)) {
                filterExpression.append("(").append(previousFilter).append(")");
            }

            if (!TextUtils.isEmpty(localFilterExpression)) {
                if (filterExpression.length() > 0) {
                    filterExpression.append(" AND ");
                }
                filterExpression.append("(").append(localFilterExpression).append(")");
            }

            collection.setFilter(filterExpression.toString());
            collection.Clear();

            // The collection's "loadall" property picks the mode; if it is missing or not true,
            // records are browsed in windows.
            boolean fullLoad = StringUtils.toBoolean(collection.CollPropertyValue("loadall"), false);
            if (fullLoad) {
                loadAllItems();
            } else {
                browseItems();
            }
        } catch (Exception e) {
            IXoneApp appData = xoneApp.getAppData();
            if (appData != null) {
                SqlErrorInfo error = appData.getError();
                if (error == null || TextUtils.isEmpty(error.getDescription())) {
                    xoneApp.getInstance().showNotification(-1, "Error", e.getMessage(),
                            "##DEFAULT##", "##DEFAULT##", Toast.LENGTH_LONG);
                } else {
                    xoneApp.getInstance().showNotification(-1, "Error", error.getDescription(),
                            "##DEFAULT##", "##DEFAULT##", Toast.LENGTH_LONG);
                }
            } else {
                e.printStackTrace();
            }
        } finally {
            browsing = 0;
            // Restoring the original filter keeps the host filter from being wrapped again on
            // every later run.
            collection.setFilter(previousFilter);
        }
        return null;
    }

    @Override
    public void onPostExecute(Object result) {
        // Bridges the untyped interface callback to the typed overload below.
        onPostExecute((Void) result);
    }

    public void onPostExecute(Void result) {
        ObjectListView host = getHost();
        if (host == null) {
            return;
        }

        try {
            final View footerView = host.getFooterView();
            // An index still at 0 means no record was added, so the footer stops animating and
            // shows the no-records text.
            if (host.getLastIndexObjectView() == 0) {
                if (footerView != null) {
                    footerView.setVisibility(View.VISIBLE);
                    ImageView imageFooter = footerView.findViewById(ResIds.footer_image);
                    if (imageFooter != null) {
                        if (imageFooter.getAnimation() != null) {
                            imageFooter.getAnimation().setDuration(0);
                            imageFooter.setAnimation(null);
                        }
                        imageFooter.setVisibility(View.GONE);
                    }

                    TextView tvFooter = footerView.findViewById(ResIds.footer_text);
                    if (tvFooter != null) {
                        tvFooter.setText(ResStrings.no_records_found);
                    }
                }
            } else if (host.getRecordsEof()) {
                if (footerView != null) {
                    footerView.setVisibility(View.GONE);

                    ViewGroup.LayoutParams params = footerView.getLayoutParams();
                    // At the end of the data, the footer is hidden and shrunk to 5 pixels high.
                    params.height = 5;
                    footerView.setLayoutParams(params);

                    ImageView imageFooter = footerView.findViewById(ResIds.footer_image);
                    if (imageFooter != null) {
                        if (imageFooter.getAnimation() != null) {
                            imageFooter.getAnimation().setDuration(0);
                            imageFooter.setAnimation(null);
                        }
                    }
                }
            } else {
                // More records remain, so the footer stays visible at its natural height.
                if (footerView != null) {
                    footerView.setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams params = footerView.getLayoutParams();
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    host.getFooterView().setLayoutParams(params);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The refreshing flag is cleared even when footer handling throws.
            host.setIsListViewRefreshing(false);
        }
    }

    /**
     * Adds records starting at the host's last index. That index advances per record, so the next
     * call continues where this one stopped. Each call adds up to maxPages records.
     */
    public final void browseItems() {
        ObjectListView host = getHost();
        if (host == null) {
            return;
        }

        // StartBrowse is paired with the EndBrowse in the finally block, which runs on every exit.
        collection.StartBrowse();
        try {
            collection.MoveTo(host.getLastIndexObjectView());
            int contRecords = 0;
            // Example: with maxPages 20 and 45 records from a fresh start, three calls add 20, 20
            // and 5, and only the third sets the end flag.
            while (collection.getCurrentItem() != null && browsing == 1 && contRecords < maxPages) {

                ListItemCache objListItem = new ListItemCache(pageSize, collection.getCurrentItem(), host.getListPropData(), 2, true);
                adapter.addItem(objListItem);

                // The check runs after adding, so the record just added stays in the adapter while
                // the index is not advanced and the end flag is left unchanged.
                if (browsing == 0 || isCancelled()) {
                    try {
                        collection.EndBrowse();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }

                collection.MoveNext();
                contRecords++;
                host.setLastIndexObjectView(host.getLastIndexObjectView() + 1);
            }

            // True only when the cursor ran past the last record; stopping at the maxPages cap
            // with records left gives false.
            host.setRecordsEof(collection.getCurrentItem() == null);
        } finally {
            collection.EndBrowse();
        }
    }

    private void loadAllItems() {
        ObjectListView host = getHost();
        if (host == null) {
            return;
        }

        // Skips reloading when the collection already holds all its records.
        if (!collection.getFull()) {
            collection.LoadAll();
        }

        // Always starts at record 0, ignoring the host's last index; without fromStart, the index
        // keeps growing from its previous value.
        for (int i = 0; i < collection.getCount(); i++) {
            List listPropData = host.getListPropData();
            Object currentItem = collection.get(i);
            IXoneObject localCurrentItem = (IXoneObject) currentItem;
            ListItemCache objListItem = new ListItemCache(pageSize, localCurrentItem, listPropData, 2, true);

            adapter.addItem(objListItem);
            host.setLastIndexObjectView(host.getLastIndexObjectView() + 1);

            // On a stop, the collection is cleared and the end flag is left unset.
            if (browsing == 0 || isCancelled()) {
                try {
                    collection.Clear();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
        }
        // Reached only after every record was added, so no further page is offered.
        host.setRecordsEof(true);
    }

    private ObjectListView getHost() {
        return (ObjectListView) this.hostRef.get();
    }

    /** Whether this run was cancelled; call() checks it between steps. */
    public boolean isCancelled() {
        return AsyncTaskHelper.isCancelled(this);
    }
}
