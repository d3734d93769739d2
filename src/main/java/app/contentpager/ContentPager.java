/*
 * Shows the records of one collection of a data object as a swipeable grid of pages, and turns
 * taps on cells into record selection, row marking or opening a record. createView reads sizes,
 * the collection, its layout and flags from the object's field properties, then builds the grid
 * through configureGallery or configureFixedGrid; Refresh later rebuilds it through
 * configurePagedGrid or configureGrid once created is set. Each configure method stops the
 * previous GridPageDispatcher, starts a new one that shares pageCache, installs a new
 * GridPageAdapter and may start a ContentLoader. canRefresh cancels a still-running loadingTask
 * and defers the refresh through the UI handler rather than starting a second load at once. Most
 * host-facing calls are forwarded to the WebInteractionListener kept in host.
 */
package app.contentpager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import app.views.BasePagerView;
import app.data.BoxStyle;
import app.list.ContentPropertyUtils;
import app.task.ViewUtils;
import app.task.ContentLoader;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import threading.UiThreadRunner;
import utils.NumberUtils;
import utils.StringUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import activitysupport.AppContext;
import activitysupport.Cancelable;
import activitysupport.ErrorReporter;
import activitysupport.ListEventHandler;
import activitysupport.ObjectListView;
import activitysupport.PropertyDescriptor;
import activitysupport.ScreenController;
import activitysupport.WebInteractionListener;
import activitysupport.XmlNode;

import layout.LayoutNode;
import layout.ViewLayout;

import config.ConfigSource;

/**
 * The pager registers itself as its own page change listener and passes itself to every
 * GridPageAdapter and ContentLoader it creates, so those objects call back into the click handler
 * and the record-state getters and setters below.
 */
public final class ContentPager extends BasePagerView implements IXoneView, View.OnClickListener, ObjectListView, Cancelable, WebInteractionListener, ViewPager.OnPageChangeListener {

    /**
     * Raw map handed to every GridPageDispatcher this view creates, so the loader and
     * clearPageCache work on the same entries; clearPageCache casts each value to a list of
     * bitmaps.
     */
    public final Map pageCache = new ConcurrentHashMap<>();

    /**
     * Set by createView and again by Refresh; most getters and forwarding methods dereference it,
     * so they must not run before one of those calls.
     */
    public WebInteractionListener host;

    public IXoneObject dataObject;
    public PropertyDescriptor cssItem;
    public String propName;
    public String collectionName;
    public IXoneCollection collection;
    /**
     * Only stored and returned through the ObjectListView getter and setter; nothing in this class
     * reads it for layout.
     */
    public int lastIndexObjectView;

    /**
     * Read from the collection's "cell-imgbk" property in createView and served to the adapter
     * through getCellBackgroundImage.
     */
    public String cellBackgroundImage;

    public int viewWidth;
    public int viewHeight;

    /**
     * Copied from viewWidth in createView and Refresh and passed to each new GridPageAdapter, so a
     * size change takes effect only when a configure method builds a new adapter.
     */
    public int pageWidth;

    public int pageHeight;

    public int maxWidth;
    public int maxHeight;

    public int rows;
    public int columns;

    /**
     * Bit 1 is set when the view is not read-only, bit 2 when "allow-view" parses as true;
     * onItemClick opens the tapped record if either bit is set and otherwise only marks the row.
     */
    public int selectionFlags;
    public boolean autosave;
    /**
     * Chosen from "paging-enabled" (default true) in createView; configureFixedGrid forces it to
     * false, which makes a later Refresh take the configureGrid path.
     */
    public boolean paging;

    public boolean recordsEof;
    /**
     * Starts at 48 in createView and is replaced by columns * rows * 4 in configureFixedGrid and
     * configureGallery; for 3 columns and 2 rows that is 24 records per ContentLoader request.
     */
    public int pageSize;

    public boolean isListViewRefreshing;
    /**
     * False until configureFixedGrid or configureGallery finishes; Refresh uses it to pick between
     * the first-time builders and configureGrid/configurePagedGrid.
     */
    public boolean created;

    /**
     * The deferred refreshDelayed posted by canRefresh; kept so the next refresh can remove it
     * from the handler before posting its own.
     */
    public Runnable pendingRefresh;
    /**
     * Future of the latest ContentLoader run, from refreshData or getMoreRecords; canRefresh
     * inspects it to decide whether a new refresh may start now.
     */
    public Future loadingTask;
    public Handler uiHandler;

    public GridPageAdapter adapter;
    public GridPageDispatcher pageLoader;

    public LayoutNode layoutInfo;

    public int marginLeft;

    public int marginTop;

    public ContentPager(Context context) {

        super(context);

    }

    /**
     * Static and synchronized, so every pager instance shares the same lock while recycling. Each
     * bitmap is recycled at most once, and a failure on one bitmap is printed without stopping the
     * rest; the list is emptied in place, so the caller's cached list ends up empty too. A null
     * list is ignored.
     */
    private static synchronized void recycleBitmaps(List<Bitmap> bitmaps) {

        if (null == bitmaps) {

            return;

        }

        for (Bitmap bitmap : bitmaps) {

            try {

                if (!bitmap.isRecycled()) {

                    bitmap.recycle();

                }

            } catch (Exception e) {

                e.printStackTrace();

            }

        }

        bitmaps.clear();

    }

    private void selectRow(int position, Object object) {

        try {

            IXoneObject xoneObject;
            // When the collection is missing nothing is marked and no refresh happens.
            final IXoneCollection contents = dataObject.Contents(collectionName);

            if (null == contents) {

                return;

            }

            // The tag picks the record: null or an empty string falls back to the cell position,
            // any other string is looked up as a record key, and anything else is cast to Integer
            // and used as an index. A tag of another type throws ClassCastException, which the
            // outer catch prints.
            if ((null == object) || ((object instanceof String) && TextUtils.isEmpty(((String) object)))) {

                xoneObject = contents.get(position);

            } else {

                if (object instanceof String) {

                    xoneObject = contents.get((String) object);

                } else {

                    xoneObject = contents.get(((Integer) object).intValue());

                }

            }

            if (null == xoneObject) {

                return;

            }

            // The element's "name" attribute gives the field that holds the selection flag, and
            // the collection's "row-selected" field property decides whether marking is enabled.
            final XmlNode elementByIndex = contents.getProperties().createElement("prop", "row-selected", true);

            if (null != elementByIndex) {

                final String name = elementByIndex.getAttribute("name");
                final String fieldPropertyValue = contents.FieldPropertyValue(name, "row-selected");

                // Marking only happens when the collection's row-selected flag parses as true.
                // Every row other than the chosen record is set to 0 before the chosen record
                // gets 1, so at most one row ends up flagged.
                if (StringUtils.parseBooleanOrDefault(fieldPropertyValue, false)) {

                    for (int index = 0; index < contents.getCount(); index++) {

                        final IXoneObject rowObject = contents.get(index);

                        if (rowObject != xoneObject) {

                            rowObject.put(name, 0L);

                        }

                    }

                    xoneObject.put(name, 1L);

                }

            }

            // Runs whenever a record was found, marked or not, so the adapter redraws the cells.
            refreshView();

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * Returns false when the collection has no config, the contents are missing or no record
     * matches, which makes onItemClick fall back to opening or marking; otherwise it runs the
     * "selecteditem" node on the record and may refresh owner views.
     */
    private boolean selectItem(int position, Object item) {

        final XmlNode collectionConfig = ContentPropertyUtils.getCollectionConfig(dataObject, collectionName);

        if (null == collectionConfig) {

            return false;

        }

        final IXoneCollection contents = dataObject.Contents(collectionName);
        IXoneObject filteredDataObject;

        if (null == contents) {

            return false;

        }

        // A null item or an empty string resolves to the first record, not the tapped position;
        // any other string is a key lookup and any other type is cast to Integer as an index.
        if (null == item) {

            filteredDataObject = contents.get(0);

        } else {

            if (item instanceof String) {

                if ((TextUtils.isEmpty(((String) item))) && (0 == ((String) item).compareTo(""))) {

                    filteredDataObject = contents.get(0);

                } else {

                    filteredDataObject = TextUtils.isEmpty((String) item) ? contents.get(position) : contents.get((String) item);

                }

            } else {

                filteredDataObject = contents.get(((Integer) item).intValue());

            }

        }

        if (null == filteredDataObject) {

            return false;

        }

        (new ExecuteNodeTask(host.getXoneActivity(), filteredDataObject, uiHandler, "selecteditem", 0, null)).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Boolean[0]);

        final String attrStr = collectionConfig.getAttribute("refresh-owner");
        // Parsed from the collection config's "refresh-owner" attribute; a null or empty set skips
        // the owner refresh, and the method still returns true.
        final Set<String> refreshOwners = Utils.parseRefreshValues(attrStr, false);

        if ((null != refreshOwners) && (!refreshOwners.isEmpty())) {

            try {

                // Owners are refreshed only when the first value is not a number
                Integer.parseInt(refreshOwners.iterator().next());

            } catch (NumberFormatException e) {

                host.getXoneActivity().refreshOwners(true, refreshOwners);

            }

        }

        return true;

    }

    /**
     * Returns null for a null object or name, so collectionName can end up null, and
     * Contents(null) is what createView and Refresh then see.
     */
    private static String fieldContents(IXoneObject xoneObject, String propertyName) {

        return ((null == xoneObject) || (null == propertyName)) ? null : xoneObject.FieldPropertyValue(propertyName, "contents");

    }

    /**
     * Reads "orientation" first and falls back to "grid-layout"; only the exact, case-sensitive
     * value "horizontal" yields HORIZONTAL. For example "Horizontal", an empty value or "grid" all
     * give VERTICAL.
     */
    public static int resolveOrientation(final IXoneObject xoneObject, final String propertyName) {

        String fieldPropertyValue = xoneObject.FieldPropertyValue(propertyName, "orientation");

        if (TextUtils.isEmpty(fieldPropertyValue)) {

            fieldPropertyValue = xoneObject.FieldPropertyValue(propertyName, "grid-layout");

        }

        final String horizontal = TextUtils.isEmpty(fieldPropertyValue) ? "vertical" : fieldPropertyValue;

        return !"horizontal".equals(horizontal) ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL;

    }

    /**
     * Stops the current page loader before doing anything else, then registers this view as the
     * selected view and sets the activity title to propName. Any exception is reported through
     * showError.
     */
    public final void onItemClick(View view, int position) {

        try {

            this.pageLoader.stop();
            setSelectedView(getSelectedView());

            Object tag = view.getTag();

            if (!this.selectItem(position, tag)) {

                // Reached only when selectItem found no target. With selectionFlags of 1 or 3 (not
                // read-only) or 2 (allow-view) the tapped record is opened through the activity;
                // with 0 the row is only marked through selectRow.
                if (((selectionFlags & 1) > 0) || ((selectionFlags & 2) > 0)) {

                    IXoneObject obj;
                    final IXoneCollection contents = dataObject.Contents(collectionName);

                    if (null == contents) {

                        Utils.logMessage("XoneContentPager", "Content " + collectionName + " not found.");

                        return;

                    }

                    if ((null == tag) || ((tag instanceof String) && (TextUtils.isEmpty((String) tag)))) {

                        obj = contents.get(position);

                    } else {

                        obj = tag instanceof String ? contents.get((String) tag) : contents.get(((Integer) tag).intValue());

                    }

                    if (null != obj) {

                        this.host.getXoneActivity().getObjectView(obj);

                    } else {

                        Utils.logMessage("XoneContentPager", "Object with id: " + tag + " not found.");

                    }

                } else {

                    this.selectRow(position, tag);

                }

            }

        } catch (Exception e) {

            this.showError(e);

        }

    }

    /**
     * Rebuild path used by Refresh after the first build when paging is off: columns and rows come
     * from "columns" and "rows" (default 1 each), the page cache is emptied, and a fresh loader
     * and adapter replace the old ones. The load uses the first value of the collection variable
     * "refreshindex" as its refresh value.
     */
    public final void configureGrid(IXoneObject baseObject, String propertyName) {

        final AppContext app = this.getApp();

        // The old adapter reference is dropped first, so refreshView does nothing until the new
        // adapter is in place.
        if (null != adapter) {

            adapter = null;

        }

        try {

            // A parse failure is printed and leaves the fields at their previous values; the parse
            // helper already maps unparsable text to 1.
            this.columns = NumberUtils.parseIntOrDefault(baseObject.FieldPropertyValue(propertyName, "columns"), 1);
            this.rows = NumberUtils.parseIntOrDefault(baseObject.FieldPropertyValue(propertyName, "rows"), 1);

        } catch (final Exception e) {

            e.printStackTrace();

        }

        // The cache is cleared before the new loader is created because both loaders share
        // pageCache, so bitmaps of the old layout are recycled rather than reused at the new
        // column count.
        this.clearPageCache();
        this.removeAllViews();

        if (null != this.pageLoader) {

            this.pageLoader.stop();

        }

        // The loader gets the shared cache, the number 2, the column count and the maximum size;
        // it is started on the executor from UiThreadRunner before the adapter that uses it is
        // created.
        this.pageLoader = new GridPageDispatcher(app, this.pageCache, 2, this.columns, this.maxWidth, this.maxHeight);
        this.pageLoader.executeOnExecutor(UiThreadRunner.getExecutor());

        // Keeps one page on each side of the current page alive in the pager.
        this.setOffscreenPageLimit(1);
        this.setOrientation(resolveOrientation(baseObject, propertyName));

        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
        this.setLayoutParams(layoutParams);
        this.setBackgroundColor(Color.TRANSPARENT);

        this.setOnPageChangeListener(this);

        this.adapter = new GridPageAdapter(this.getContext(), this.pageLoader, this.collection, this.layoutInfo, this, this::onItemClick, -1, this.rows, this.columns, this.pageWidth, this.pageHeight, this.maxWidth, this.maxHeight, this.marginLeft, this.marginTop);

        this.setAdapter(this.adapter);

        // Goes through refreshData, so when a previous load is still running this only defers the
        // refresh instead of loading now.
        this.refreshData(StringUtils.getFirstValue(this.collection.getVariables("refreshindex")));

    }

    @Override
    public void onViewTapped(final View view) {

        this.host.onViewTapped(view);

    }

    /**
     * Same rebuild as configureGrid but reads "page-columns" and "page-rows"; Refresh uses it once
     * created is set and paging is on.
     */
    public final void configurePagedGrid(IXoneObject baseObject, String propertyName) {

        final AppContext app = this.getApp();

        if (null != adapter) {

            adapter = null;

        }

        try {

            this.columns = NumberUtils.parseIntOrDefault(baseObject.FieldPropertyValue(propertyName, "page-columns"), 1);
            this.rows = NumberUtils.parseIntOrDefault(baseObject.FieldPropertyValue(propertyName, "page-rows"), 1);

        } catch (final Exception e) {

            e.printStackTrace();

        }

        this.clearPageCache();
        this.removeAllViews();

        if (null != this.pageLoader) {

            this.pageLoader.stop();

        }

        this.pageLoader = new GridPageDispatcher(app, this.pageCache, 2, this.columns, this.maxWidth, this.maxHeight);
        this.pageLoader.executeOnExecutor(UiThreadRunner.getExecutor());

        this.setOffscreenPageLimit(1);
        this.setOrientation(resolveOrientation(baseObject, propertyName));

        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
        this.setLayoutParams(layoutParams);
        this.setBackgroundColor(Color.TRANSPARENT);

        this.setOnPageChangeListener(this);

        this.adapter = new GridPageAdapter(this.getContext(), this.pageLoader, this.collection, this.layoutInfo, this, this::onItemClick, -1, this.rows, this.columns, this.pageWidth, this.pageHeight, this.maxWidth, this.maxHeight, this.marginLeft, this.marginTop);

        this.setAdapter(this.adapter);

        this.refreshData(StringUtils.getFirstValue(this.collection.getVariables("refreshindex")));

    }

    /**
     * Does nothing now if canRefresh defers the call. Otherwise it redraws the current adapter
     * through setRowVisible, then starts a ContentLoader over the named collection with the
     * refresh value and pageSize and keeps its Future in loadingTask.
     */
    public void refreshData(String refreshValue) {

        if (!this.canRefresh(refreshValue)) {

            return;

        }

        this.setRowVisible(0, false);
        this.loadingTask = (new ContentLoader(this, this.dataObject.Contents(this.collectionName), this.layoutInfo, this.adapter, true, refreshValue, this.pageSize, false)).runDefault();

    }

    /**
     * Body of the runnable that canRefresh posts; it goes through refreshData again, so it can
     * defer itself once more if a load is still running when it runs.
     */
    public final void refreshDelayed(final String refreshValue) {

        try {

            this.refreshData(refreshValue);

        } catch (final Exception e) {

            this.showError(e);

        }

    }

    private AppContext getApp() {

        return (AppContext) this.getContext().getApplicationContext();

    }

    @Override
    public void scrollToPosition(int position) {

        ListEventHandler.onItemClicked(this, position);

    }

    /**
     * With no earlier task the refresh may start. If the task is still running it is cancelled
     * without interruption, any queued deferred refresh is removed after a 100 ms sleep, and a new
     * deferred refresh is posted so the newest value wins; the call then returns false. If the
     * task has finished, a queued deferred refresh is dropped and the call returns true.
     */
    public boolean canRefresh(String refreshValue) {

        if (null == this.loadingTask) {

            return true;

        }

        if (!this.loadingTask.isDone()) {

            this.loadingTask.cancel(false);

            if (null != this.pendingRefresh) {

                try {

                    this.uiHandler.removeCallbacks(this.pendingRefresh);

                } catch (Exception e) {

                    e.printStackTrace();

                }

                try {

                    Thread.sleep(100L);

                } catch (Exception e) {

                    e.printStackTrace();

                }

            }

            // The lambda captures refreshValue, so the deferred run repeats this exact request,
            // e.g. a "refreshindex" value from configureGrid.
            this.pendingRefresh = () -> this.refreshDelayed(refreshValue);

            this.uiHandler.post(pendingRefresh);

            return false;

        }

        if (null != this.pendingRefresh) {

            try {

                this.uiHandler.removeCallbacks(this.pendingRefresh);

            } catch (Exception e) {

                e.printStackTrace();

            }

        }

        this.pendingRefresh = null;

        if (!this.loadingTask.isDone()) {

            try {

                Thread.sleep(100L);

            } catch (final Exception e) {

                e.printStackTrace();

            }

            this.loadingTask.cancel(false);

        }

        return true;

    }

    @Override
    public void handleIntent(Intent intent) {

    }

    @Override
    public void invokeFunction(String name, Object[] args, boolean noWait) {
    }

    @Override
    public void reset() {

        ListEventHandler.onScrollStart(this);

    }

    @Override
    public void setViewActivated(View view, boolean activated) {

    }

    /**
     * Re-reads sizes and collectionName for an already created view and rebuilds or hides it. The
     * running page loader is stopped first in every case. Sizes at zero or below fall back to the
     * maximums, as in createView.
     */
    @Override
    public void Refresh(Context context, AppContext app, WebInteractionListener listener, IXoneObject xoneObject, LayoutNode child, Boolean isDemo, PropertyDescriptor propertyDescriptor, int minWidth, int minHeight, int maxWidth, int maxHeight, int unused0, List recycle, int marginLeft, int marginTop) {

        try {

            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
            this.marginLeft = marginLeft;
            this.marginTop = marginTop;

            this.viewWidth = Utils.getDimensionPxWithBaseAll(context, xoneObject.FieldPropertyValue(this.propName, "width"), app.getThemeId(), minWidth, maxWidth);
            this.viewHeight = Utils.getDimensionPxWithBaseAll(context, xoneObject.FieldPropertyValue(this.propName, "height"), app.getVersionCode(), minHeight, maxHeight);

            if (viewWidth <= 0) {

                viewWidth = maxWidth;

            }

            if (viewHeight <= 0) {

                viewHeight = maxHeight;

            }

            this.pageWidth = viewWidth;

            this.pageHeight = viewHeight;

            this.uiHandler = listener.getUiHandler();
            this.host = listener;

            this.collectionName = fieldContents(xoneObject, this.propName);

            // When ViewUtils.isHidden returns true the adapter is dropped, the page cache
            // recycled, all children removed and the view set GONE; otherwise the grid is rebuilt
            // and shown.
            final boolean visible = ViewUtils.isHidden(xoneObject, child, xoneObject.FieldPropertyValue(this.propName, "disablevisible"));

            if (null != this.pageLoader) {

                this.pageLoader.stop();

            }

            if (visible) {

                if (null != adapter) {

                    adapter = null;

                }

                this.clearPageCache();
                this.removeAllViews();
                this.setVisibility(View.GONE);

            } else {

                // After the first build configurePagedGrid or configureGrid rebuild the grid from
                // xoneObject; before it, configureGallery or configureFixedGrid build it from the
                // stored dataObject.
                if (this.created) {

                    if (this.paging) {

                        this.configurePagedGrid(xoneObject, this.propName);

                    } else {

                        this.configureGrid(xoneObject, this.propName);

                    }

                } else {

                    if (this.paging) {

                        this.configureGallery(this.dataObject, this.propName);

                    } else {

                        this.configureFixedGrid(dataObject, propName);

                    }

                }

                this.setVisibility(View.VISIBLE);

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    @Override
    public void showPopup(Context context, View viewToAnchor, String propertyName) {

    }

    /**
     * Sends the error to the activity when one is available and otherwise only prints the stack
     * trace.
     */
    @Override
    public void showError(Throwable error) {

        final ErrorReporter xoneActivity = this.getXoneActivity();

        if (null != xoneActivity) {

            xoneActivity.showError(error);

        } else {

            error.printStackTrace();

        }

    }

    /**
     * First-time setup: stores host, sizes and dataObject, resolves the collection named by the
     * "contents" field property and its layout node, reads the flags, then builds the grid unless
     * the node is filtered. If the collection is missing nothing is built and the visibility is
     * left as it was.
     */
    @Override
    public void createView(Context context, AppContext app, WebInteractionListener host, IXoneObject dataObject, LayoutNode node, Boolean enabled, Boolean visible, Boolean paging, Boolean readOnly, PropertyDescriptor cssItem, int baseWidth, int baseHeight, int maxWidth, int maxHeight, int unused0, List bitmaps, int marginLeft, int marginTop) {

        this.created = false;
        this.setBackgroundColor(Color.TRANSPARENT);
        this.host = host;
        this.host.onViewTapped(this);

        // A style that is not a BoxStyle is ignored; a new BoxStyle is built only when no style is
        // stored from an earlier call.
        if (cssItem instanceof BoxStyle) {

            this.cssItem = cssItem;

        }

        if (null == this.cssItem) {

            this.cssItem = new BoxStyle(dataObject, node.getSettings());

        }

        this.propName = node.getSettings().getPath();

        this.dataObject = dataObject;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.marginLeft = marginLeft;
        this.marginTop = marginTop;

        // The result is clamped between baseWidth and maxWidth by the helper; a result of zero or
        // below, e.g. -1, is replaced with maxWidth just after.
        this.viewWidth = Utils.getDimensionPxWithBaseAll(context, dataObject.FieldPropertyValue(this.propName, "width"), app.getThemeId(), baseWidth, maxWidth);
        this.viewHeight = Utils.getDimensionPxWithBaseAll(context, dataObject.FieldPropertyValue(this.propName, "height"), app.getVersionCode(), baseHeight, maxHeight);

        if (viewWidth <= 0) {

            viewWidth = maxWidth;

        }

        if (viewHeight <= 0) {

            viewHeight = maxHeight;

        }

        pageWidth = viewWidth;
        pageHeight = viewHeight;

        uiHandler = host.getUiHandler();
        this.collectionName = fieldContents(dataObject, this.propName);
        this.collection = this.dataObject.Contents(this.collectionName);

        if (null != this.collection) {

            final ViewLayout viewLayout = this.collection.getViewLayout();

            if (null == viewLayout) {

                // A collection without view layout data aborts creation with this exception;
                // createView does not catch it.
                throw new NullPointerException("View layout data not found for collection " + this.collection.getName());

            } else {

                // The cell layout is child "1" of layout node 4 after resolving; its normalized
                // form is used when valid and the raw node otherwise.
                final LayoutNode layoutNode = viewLayout.getNode(4).resolve().getNode("1");

                LayoutNode normalize = ViewLayout.normalize(layoutNode);

                this.layoutInfo = normalize.isValid() ? normalize : layoutNode;

            }

            this.cellBackgroundImage = this.collection.CollPropertyValue("cell-imgbk");
            this.pageSize = 48;

            final boolean filtered = node.isFiltered();

            this.clearPageCache();

            this.paging = StringUtils.parseBooleanOrDefault(dataObject.FieldPropertyValue(this.propName, "paging-enabled"), true);
            // Example: readOnly false with allow-view "true" gives 1 | 2 = 3; readOnly true with
            // allow-view unset gives 0.
            this.selectionFlags = (readOnly ? 0 : 1) | (StringUtils.parseBooleanOrDefault(dataObject.FieldPropertyValue(this.propName, "allow-view"), false) ? 2 : 0);
            this.autosave = StringUtils.parseBooleanOrDefault(dataObject.FieldPropertyValue(this.propName, "autosave"), false);

            // A filtered node is only hidden; no loader or adapter is created, so created stays
            // false and pageSize stays 48.
            if (filtered) {

                this.setVisibility(View.GONE);

            } else {

                if (this.paging) {

                    this.configureGallery(this.dataObject, this.propName);

                } else {

                    this.configureFixedGrid(dataObject, this.propName);

                }

                this.setVisibility(View.VISIBLE);

            }

        }

    }

    @Override
    public void onPageScrollStateChanged(final int state) {

        // When the pager settles the loader's scheduleTrim is called; during a drag or settle the
        // loader's suspend is called instead.
        if (state == ViewPager.SCROLL_STATE_IDLE) {

            if (null != this.pageLoader) {

                this.pageLoader.scheduleTrim();

            }

        } else {

            if (null != this.pageLoader) {

                this.pageLoader.suspend();

            }

        }

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        // The pager is its own page change listener: the pager's scroll call comes here, so
        // handing it back up would call this again without end.

    }

    /**
     * Hands the new page index to the loader, schedules a trim, then redraws through
     * setRowVisible, which ignores its arguments and calls refreshView.
     */
    @Override
    public void onPageSelected(int index) {

        this.pageLoader.setCurrentIndex(index);
        if (null != this.pageLoader) {

            this.pageLoader.scheduleTrim();

        }

        this.setRowVisible(1, false);

    }

    @Override
    public void setRowVisible(int position, boolean unused) {

        this.refreshView();

    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        return false;

    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {

    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

    }

    @Override
    public boolean onLongClick(View view) {

        return false;

    }

    /**
     * Stops the loader when the view leaves the window; the page cache is left as it is.
     */
    @Override
    public void onDetachedFromWindow() {

        super.onDetachedFromWindow();

        if (null != this.pageLoader) {

            this.pageLoader.stop();

        }

    }

    @Override
    public boolean isCancelled() {

        return this.autosave;

    }

    @Override
    public void openXoneObject(Context context, View baseView, IXoneObject xoneObject, String propName, boolean enabled, int reqCode) {

        this.host.openXoneObject(context, baseView, xoneObject, propName, enabled, reqCode);

    }

    @Override
    public String getCellBackgroundImage() {

        return this.cellBackgroundImage;

    }

    @Override
    public PropertyDescriptor getCssItem() {

        return this.cssItem;

    }

    @Override
    public IXoneObject getDataObject() {

        return this.dataObject;

    }

    @Override
    public String getFilter() {

        return "";

    }

    @Override
    public View getFooterView() {

        // Returns whatever ListEventHandler builds for this view; configureFixedGrid and
        // configureGallery hide the returned view when autocreatefill is off.
        return ListEventHandler.createEmptyView(this);

    }

    @Override
    public boolean getIsListViewRefreshing() {

        return this.isListViewRefreshing;

    }

    @Override
    public int getLastIndexObjectView() {

        return this.lastIndexObjectView;

    }

    @Override
    public List<ConfigSource> getListPropData() {

        return null;

    }

    /**
     * Starts an appending load with no refresh value and without the canRefresh gate, replacing
     * loadingTask with the new Future; errors go to showError.
     */
    @Override
    public void getMoreRecords() {

        try {

            this.loadingTask = (new ContentLoader(this, this.dataObject.Contents(this.collectionName), this.layoutInfo, this.adapter, false, null, this.pageSize, true)).runDefault();

        } catch (Exception e) {

            this.showError(e);

        }

    }

    public <T extends Activity> T getParentActivity() {

        return (T) this.host;

    }

    @Override
    public String getPropName() {

        return this.propName;

    }

    @Override
    public boolean getRecordsEof() {

        return this.recordsEof;

    }

    @Override
    public int getScreenHeight() {

        return this.host.getScreenHeight();

    }

    @Override
    public int getScreenWidth() {

        return this.host.getScreenWidth();

    }

    /**
     * Returns the owning data object rather than any record of the collection.
     */
    @Override
    public IXoneObject getSelectedObject() {

        return this.dataObject;

    }

    @Override
    public String getSelectedProperty() {

        return null;

    }

    public View getSelectedView() {

        return null;

    }

    @Override
    public Handler getUiHandler() {

        return host.getUiHandler();

    }

    @Override
    public WebView getWebView() {

        return this.host.getWebView();

    }

    @Override
    public List<WebView> getWebViewVideoPlayers() {

        return this.host.getWebViewVideoPlayers();

    }

    @Override
    public ScreenController getXoneActivity() {

        return this.host.getXoneActivity();

    }

    @Override
    public boolean isCreated() {

        return this.created;

    }

    @Override
    public void executeScript(String fnName, String param, boolean async) {

    }

    @Override
    public void setFullScreenMode(boolean enabled, boolean store) {

        this.host.setFullScreenMode(enabled, store);

    }

    @Override
    public void openXoneObjectInBackground(Context context, View baseView, IXoneObject xoneObject, String propName, boolean enabled, int reqCode) {
        this.host.openXoneObjectInBackground(context, baseView, xoneObject, propName, enabled, reqCode);
    }

    @Override
    public void showXoneObject(Context context, View baseView, IXoneObject xoneObject, String propName, boolean enabled, int reqCode) {

        this.host.showXoneObject(context, baseView, xoneObject, propName, enabled, reqCode);

    }

    @Override
    public void invokeMethod(Object[] params, boolean a2) {

    }

    /**
     * Without an adapter, for example right after a configure method dropped it, this does
     * nothing; failures during notify are only printed.
     */
    @Override
    public void refreshView() {

        try {

            if (null != this.adapter) {

                this.adapter.notifyDataSetChanged();

            }

        } catch (final Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * Synchronized on the instance so two clears of the same cache do not interleave; every cached
     * bitmap list is recycled and emptied before the map itself is cleared.
     */
    public final synchronized void clearPageCache() {

        for (Object key : this.pageCache.keySet()) {

            List<Bitmap> bitmaps = (List<Bitmap>) this.pageCache.get(key);

            recycleBitmaps(bitmaps);

        }

        this.pageCache.clear();

    }

    @Override
    public void setExternalEnabled(boolean enabled) {

    }

    @Override
    public void setIsListViewRefreshing(final boolean b) {

        this.isListViewRefreshing = b;

    }

    @Override
    public void setLastIndexObjectView(final int lastIndexObjectView) {

        this.lastIndexObjectView = lastIndexObjectView;

    }

    @Override
    public void setRecordsEof(final boolean b) {

        this.recordsEof = b;

    }

    /**
     * The argument is ignored: this pager itself is registered as the activity's selected view,
     * and the title is set to propName.
     */
    @Override
    public void setSelectedView(final View view) {

        this.host.getXoneActivity().setSelectedView(this);
        this.host.getXoneActivity().setTitle(this.propName);

    }

    @Override
    public void scrollToIndex(int index) {

        this.setRowVisible(index, false);

    }

    /**
     * First-time build when paging is off: reads "columns" and "rows", sets pageSize to columns *
     * rows * 4, replaces loader and adapter, loads unless "autocreatefill" is false, applies the
     * layout from baseObject and finally sets created. Unlike configureGrid it does not clear the
     * page cache before creating the new loader.
     */
    public final void configureFixedGrid(IXoneObject baseObject, String propertyName) {

        final AppContext app = this.getApp();
        this.paging = false;

        try {

            this.columns = NumberUtils.parseIntOrDefault(baseObject.FieldPropertyValue(propertyName, "columns"), 1);
            this.rows = NumberUtils.parseIntOrDefault(baseObject.FieldPropertyValue(propertyName, "rows"), 1);

        } catch (final Exception e) {

            e.printStackTrace();

        }

        this.pageSize = this.columns * this.rows * 4;
        this.removeAllViews();

        if (null != this.pageLoader) {

            this.pageLoader.stop();

        }

        this.pageLoader = new GridPageDispatcher(app, this.pageCache, 2, this.columns, this.maxWidth, this.maxHeight);
        this.pageLoader.executeOnExecutor(UiThreadRunner.getExecutor());

        this.setOffscreenPageLimit(1);
        this.setOrientation(resolveOrientation(baseObject, propertyName));

        this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        this.setBackgroundColor(Color.TRANSPARENT);

        this.setOnPageChangeListener(this);

        this.adapter = new GridPageAdapter(this.getContext(), this.pageLoader, this.collection, this.layoutInfo, this, this::onItemClick, -1, this.rows, this.columns, this.pageWidth, this.pageHeight, this.maxWidth, this.maxHeight, this.marginLeft, this.marginTop);

        this.setAdapter(this.adapter);

        // "autocreatefill" defaults to true; when it is false no ContentLoader is started here and
        // the footer view is set GONE instead.
        if (StringUtils.parseBooleanOrDefault(this.collection.CollPropertyValue("autocreatefill"), true)) {

            this.refreshData(null);

        } else {

            this.getFooterView().setVisibility(View.GONE);

            Log.d("XoneUI", "autocreatefill=false");

        }

        // Layout is applied with the page size and margins captured in createView;
        // configureGallery does not make this call.
        ViewUtils.applyLayout(this, baseObject, this.propName, this.pageWidth, this.pageHeight, maxWidth, maxHeight, marginLeft, marginTop);

        this.created = true;

    }

    /**
     * First-time build when paging is on. Each size falls back from the gallery key to the page
     * key to the plain key, then to 1: with "gallery-columns" empty and "page-columns" set to "3",
     * columns becomes 3. pageSize is then columns * rows * 4, e.g. 3 * 2 * 4 = 24.
     */
    public final void configureGallery(IXoneObject baseObject, String propertyName) {

        final AppContext app = this.getApp();

        String fieldPropertyValue = baseObject.FieldPropertyValue(propertyName, "gallery-columns");

        if (TextUtils.isEmpty(fieldPropertyValue)) {

            fieldPropertyValue = baseObject.FieldPropertyValue(propertyName, "page-columns");

            if (TextUtils.isEmpty(fieldPropertyValue)) {

                fieldPropertyValue = baseObject.FieldPropertyValue(propertyName, "columns");

            }

        }

        this.columns = NumberUtils.parseIntOrDefault(fieldPropertyValue, 1);
        fieldPropertyValue = baseObject.FieldPropertyValue(propertyName, "gallery-rows");

        if (TextUtils.isEmpty(fieldPropertyValue)) {

            fieldPropertyValue = baseObject.FieldPropertyValue(propertyName, "page-rows");

            if (TextUtils.isEmpty(fieldPropertyValue)) {

                fieldPropertyValue = baseObject.FieldPropertyValue(propertyName, "rows");

            }

        }

        this.rows = NumberUtils.parseIntOrDefault(fieldPropertyValue, 1);
        this.pageSize = this.columns * this.rows * 4;

        this.removeAllViews();

        if (null != this.pageLoader) {

            this.pageLoader.stop();

        }

        this.pageLoader = new GridPageDispatcher(app, this.pageCache, 2, this.columns, this.maxWidth, this.maxHeight);
        this.pageLoader.executeOnExecutor(UiThreadRunner.getExecutor());

        this.setOffscreenPageLimit(1);
        this.setOrientation(resolveOrientation(baseObject, propertyName));

        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;

        this.setLayoutParams(layoutParams);
        this.setBackgroundColor(Color.TRANSPARENT);

        this.setOnPageChangeListener(this);

        this.adapter = new GridPageAdapter(this.getContext(), this.pageLoader, this.collection, this.layoutInfo, this, this::onItemClick, -1, this.rows, this.columns, this.pageWidth, this.pageHeight, this.maxWidth, this.maxHeight, this.marginLeft, this.marginTop);

        this.setAdapter(this.adapter);

        if (StringUtils.parseBooleanOrDefault(this.collection.CollPropertyValue("autocreatefill"), true)) {

            this.refreshData(null);

        } else {

            this.getFooterView().setVisibility(GONE);

            Log.d("XoneUI", "autocreatefill=false");

        }

        this.created = true;

    }

}
