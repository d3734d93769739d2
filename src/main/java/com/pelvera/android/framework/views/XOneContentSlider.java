/*
 * Shows the records of a data object's contents collection as swipeable pages, set up from field
 * and collection properties. createView reads the settings, such as the contents name, macros,
 * read-only state, sizes, auto-slide delay and circular mode. It then builds the PagerPageAdapter
 * in setupPager and calls loadItems, which starts a ContentLoader to fill the adapter. Refresh
 * delegates to createView until created is set; after that it either reloads the items or repaints
 * a selected range. Selecting a page runs the collection's selection node through selectItem,
 * either as an ExecuteNodeTask or, in range mode, by updating rangeStart/rangeEnd and running
 * onrangechange on a background thread. Script-callable methods move their view work onto the UI
 * thread through UiThreadRunner or post.
 */
package com.pelvera.android.framework.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.pelvera.android.framework.ResIds;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneView;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Future;

import activitysupport.AppContext;
import activitysupport.XoneBaseView;
import activitysupport.ObjectListView;
import activitysupport.ScreenController;
import activitysupport.WebInteractionListener;

import app.events.BindingList;
import collections.CollectionHelper;
import config.ConfigSource;
import errors.ExceptionWrapper;
import app.executor.ExecuteNodeTask;
import helpers.LoginHelper;
import utils.NumberUtils;
import utils.StringUtils;
import layout.LayoutNode;
import layout.ViewLayout;
import listeners.ViewListener;
import app.list.CachedListItem;
import app.list.CollectionQueries;
import app.list.ColumnMaps;
import app.list.ContentPropertyUtils;
import app.data.PagerPageAdapter;
import activitysupport.ErrorReporter;
import app.task.ContentLoader;
import threading.UiThreadRunner;
import app.task.ViewUtils;
import app.data.KeyValue;

import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;

@com.pelvera.annotations.ScriptAllowed
public final class XOneContentSlider
        extends androidx.viewpager.widget.ViewPager
        implements
        com.pelvera.interfaces.IXoneView,
        ObjectListView,
        android.view.View.OnClickListener,
        android.view.View.OnLongClickListener,
        Runnable,
        activitysupport.Cancelable,
        activitysupport.WebInteractionListener {

    /**
     * Receives every touch through onTouchGesture so that GestureListener can react to confirmed
     * single taps, while the pager still handles swipes.
     */
    public final android.view.GestureDetector gestureDetector;
    /**
     * Built by setupPager during createView. Only the script methods check it for null; every
     * other method expects createView to have run first.
     */
    public PagerPageAdapter adapter;

    /**
     * Data index of the selected record, or -1 for none. It comes from selected-item-start-index,
     * from the "selecteditem" collection variable, or from selectItem as the page position minus
     * indexOffset.
     */
    public int selectedIndex;
    public android.view.View selectedView;
    public XoneBaseActivity baseActivity;
    public boolean created;
    public String propName;
    public LayoutNode contentLayout;
    public java.util.List listData;
    public String contentsName;
    public boolean readOnly;
    /**
     * Bit value 1 is set when the view is not read-only, and onClick requires it for the add
     * button. Value 2 is set when the field allows viewing.
     */
    public int flags;
    public com.pelvera.interfaces.IXoneObject dataObject;
    public WebInteractionListener host;
    public int pageWidthSpec;
    public int pageHeightSpec;
    /**
     * Parsed from the field's width property. A negative value makes createView use -1 (match
     * parent) as the layout width; itemHeight works the same way.
     */
    public int itemWidth;
    public int itemHeight;
    public int parentWidth;
    public int parentHeight;
    /**
     * Number of records each ContentLoader fetches; the default is 20 when records-limit is
     * missing.
     */
    public int recordsLimit;
    public boolean loadAsync;
    public String[] macros;
    /**
     * -1 when selected-item-start-index is missing or not numeric. refreshAdapter and
     * scrollToIndex compare the loaded count against it.
     */
    public int selectedStartIndex;
    /**
     * When false, onInterceptTouchEvent takes every touch away from the pages, and
     * createView/Refresh treat the view as read-only.
     */
    public boolean externalEnabled;
    public boolean recordsEof;
    public boolean isListViewRefreshing;
    public int lastIndexObjectView;
    /**
     * Bounds of the selected range in range mode, with -1 meaning no range. updateRange changes
     * them, and Refresh reloads them from the collection variables.
     */
    public int rangeStart;
    public int rangeEnd;
    public String cellBackgroundImage;
    public android.os.Handler uiHandler;
    public boolean autoSlidePaused;
    /**
     * Delay between automatic page changes, in seconds; run and startAutoSlide multiply it by 1000
     * for postDelayed. Zero turns auto-slide off.
     */
    public long autoSlideDelay;
    /**
     * Step of the next automatic move, 1 or -1; it only matters when the slider is not circular.
     */
    public int autoSlideDirection;
    public boolean hidden;
    public boolean circular;
    public boolean autosave;
    public boolean collapsed;
    public com.pelvera.interfaces.IXoneCollection collection;
    /**
     * The load started most recently. loadItems cancels it before starting a new one.
     */
    public Future loadTask;
    /**
     * Subtracted from a page position to get the collection index in selectItem; createView resets
     * it to 0.
     */
    public int indexOffset = 0;

    public XOneContentSlider(Context context) {
        super(context);
        this.gestureDetector = new android.view.GestureDetector(context, new GestureListener());
        // The listener always returns false, so the pager's own touch handling still runs after
        // the gesture detector has seen the event.
        setOnTouchListener((v, event) -> onTouchGesture(v, event));
    }

    /**
     * Returns the field's "contents" property, which names the contents collection, or null when
     * either argument is null.
     */
    private String getContentsProperty(com.pelvera.interfaces.IXoneObject xoneObject, String property) {
        return xoneObject != null && property != null
                ? xoneObject.FieldPropertyValue(property, "contents")
                : null;
    }

    /**
     * Cuts the text at the first '(' when it is not the first character. For example, "save(1)"
     * becomes "save", while "(x)" and an empty or null string are returned unchanged.
     */
    public static String stripArguments(String str) {
        String result = str;
        try {
            if (TextUtils.isEmpty(result)) {
                return result;
            }

            int pos = result.indexOf('(');
            if (pos > 0) {
                result = result.substring(0, pos);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Runs scrollToPosition on the UI thread after it has been posted from another thread, and
     * shows any error instead of throwing it.
     */
    private void refreshItemSafely(int index) {
        try {
            scrollToPosition(index);
        } catch (Exception e) {
            showError(e);
        }
    }

    /**
     * Matches the prefix without regard to case and returns the text between the first '(' and the
     * last ')'. For example, "ExecuteNode(save(1))" gives "save(1)". Any other argument comes back
     * unchanged, and a missing parenthesis raises IllegalArgumentException.
     */
    public static String extractExecuteNodeArg(String argument) {
        if (!argument.toLowerCase(Locale.US).startsWith("executenode"))
            return argument;

        int startPos = argument.indexOf('(');
        int endPos = argument.lastIndexOf(')');
        if ((startPos == -1) || (endPos == -1)) {
            throw new IllegalArgumentException("ExecuteNode(): Illegal argument" + argument);
        }
        return argument.substring(startPos + 1, endPos);
    }

    /**
     * Applies the contents macros and refreshes the adapter before reloading the collection into
     * the adapter. With load-async false the loader runs through runSeriallyAsyncTask; otherwise
     * it runs through runDefault.
     */
    private void loadItems(String refreshindex) {
        com.pelvera.interfaces.IXoneCollection contents = dataObject.Contents(contentsName);

        CollectionHelper.applyMacros(dataObject, contents, this.macros);
        setRowVisible(0, false);
        if (loadTask != null) {
            // The 500 ms wait happens only when the earlier load was actually cancelled. An
            // interrupt during the wait is rethrown unchecked through sneakyThrow.
            if (loadTask.cancel(true)) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    throw sneakyThrow(e);
                }
            }
        }
        ContentLoader b = new ContentLoader(this, dataObject.Contents(contentsName),
                contentLayout, adapter, true, refreshindex, recordsLimit, false);
        if (!loadAsync) {
            loadTask = b.runSeriallyAsyncTask();
        } else {
            loadTask = b.runDefault();
        }
    }

    private XoneBaseActivity getBaseActivity() {
        return (XoneBaseActivity) getContext();
    }

    /**
     * Takes the root of the collection's layout number 4 and uses its first visible property as
     * the page layout, resolved through ViewLayout.resolveNode. The unresolved node is the
     * fallback when resolution gives an invalid node. A missing view layout or a layout with no
     * visible properties throws.
     */
    private LayoutNode getContentCollectionDataLayout() {
        ViewLayout viewLayout = collection.getViewLayout();
        if (viewLayout == null) {
            throw new NullPointerException("View layout data not found for collection " + collection.getName());
        }

        LayoutNode contentLayout = viewLayout.getLayout(4).getRootNode();
        List visibleProps = contentLayout.getVisibleProperties();
        if (visibleProps.isEmpty()) {
            throw new IllegalArgumentException("Error, content " + propName + " does not have visible properties");
        }
        LayoutNode firstNode = contentLayout.getChild((String) visibleProps.get(0));
        LayoutNode resolvedNode = ViewLayout.resolveNode(firstNode);
        return resolvedNode.isValid() ? resolvedNode : firstNode;
    }

    public static void selectPageSafely(XOneContentSlider pager, int page) {
        pager.selectItemWithAdapter(page);
    }

    /**
     * Returns null instead of throwing, so that onClick can report a missing collection with its
     * own message.
     */
    private static com.pelvera.interfaces.IXoneCollection getContentsSafely(
            com.pelvera.interfaces.IXoneObject xoneObject, String contentName) {
        try {
            return xoneObject.Contents(contentName);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Finds the owner collection's contents node whose name matches the field's contents property,
     * and splits its "macros" attribute on ';'. For example, "a;b" gives ["a", "b"]. It returns
     * null when an argument, the node or the attribute is missing.
     */
    private String[] getMacros(com.pelvera.interfaces.IXoneObject xoneObject, String fieldName) {
        if (xoneObject == null || fieldName == null) {
            return null;
        }

        String contentsName = xoneObject.FieldPropertyValue(fieldName, "contents");
        activitysupport.XmlNode node = xoneObject.getOwnerCollection().GetNode("contents", "name", contentsName);
        if (node == null) {
            return null;
        }

        String macros = node.getAttribute("macros");
        if (TextUtils.isEmpty(macros)) {
            return null;
        }
        return macros.split(";");
    }

    /**
     * For "ExecuteNode(save(1))" the method name becomes "save". The node is only looked up under
     * that name; the thread receives the full argument and the clicked record, not the owner
     * object.
     */
    public static void executeNodeAction(WebInteractionListener host, com.pelvera.interfaces.IXoneObject dataObject, String contentsName, com.pelvera.interfaces.IXoneObject xoneObject, String argument) {
        String methodName = stripArguments(extractExecuteNodeArg(argument));
        if (TextUtils.isEmpty(methodName))
            return;

        activitysupport.XmlNode node;
        node = ContentPropertyUtils.getNode(dataObject, contentsName, methodName);
        if (node == null)
            return;
        ExecuteNodeTask.startExecutionThread(host.getXoneActivity(), xoneObject, host.getUiHandler(), argument, 0, false, null, null).start();
    }

    /**
     * Accepts only a '(' located at index 9 or later and before the last ')'; the text between them is
     * the event name. For example, "FireEvent (go)" gives "go". Events run on the serial executor,
     * one after another.
     */
    public static void fireEventAction(WebInteractionListener host, com.pelvera.interfaces.IXoneObject dataObject, String argument) {
        int openPos = argument.indexOf("(");
        int closePos = argument.lastIndexOf(")");
        if ((openPos < 9) || (openPos >= closePos))
            return;

        String eventName = argument.substring(openPos + 1, closePos);
        if (TextUtils.isEmpty(eventName))
            return;

        // The event runs against the owner data object that the slider shows, not against the
        // record that was clicked.
        app.task.ExecuteNodeTask t = new app.task.ExecuteNodeTask.Builder2()
                .setPage(host.getXoneActivity())
                .setXoneObject(dataObject)
                .setHandler(host.getUiHandler())
                .setMethodName(eventName)
                .build();
        t.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * instantiateItem returns the page for the position, creating it if needed. The page's tag is
     * the record key that selectItem looks up, and the adapter is refreshed only when the
     * selection went through.
     */
    public void onPageSelected(int position) {
        View view = (View) adapter.instantiateItem(this, position);
        if (selectItem(position, view.getTag(), "selecteditem", true)) {
            refreshAdapter();
        }
    }

    /**
     * Grows or shrinks the range from each selected position. Starting with no range, selecting 3
     * gives 3..3, then 5 gives 3..5, and 3 again moves the start to 4..5. Selecting the start when
     * it equals the end clears both to -1, and selecting below the start moves only the start.
     * After that every item gets the in-range or out-of-range colour.
     */
    public final void updateRange(int selectedPosition) {
        int count = adapter.getCount();
        if (count <= 0)
            return;

        if (selectedPosition >= rangeStart && rangeStart >= 0) {
            if (selectedPosition == rangeStart) {
                if (selectedPosition < rangeEnd) {
                    rangeStart = selectedPosition + 1;
                } else {
                    rangeStart = rangeEnd = -1;
                }
            } else {
                rangeEnd = selectedPosition;
            }
        } else {
            rangeStart = selectedPosition;
            if (rangeEnd < selectedPosition) {
                rangeEnd = selectedPosition;
            }
        }

        for(int n = 0; n < count; n++) {
            if(n >= rangeStart && n <= rangeEnd) {
                setItemColor(n, "#04B404");
            } else {
                setItemColor(n, "#585858");
            }
        }
    }

    @Override
    public void onViewTapped(View view) {
        // Do nothing
    }

    /**
     * Returns false, with no effect, when the contents collection has no node for the property or
     * no record matches. A non-empty Integer key selects by index and a CharSequence key selects
     * by id. A null or empty key falls back to the position minus indexOffset.
     */
    public boolean selectItem(int selectedPosition, Object key, String property, boolean bNotifyUI) {
        activitysupport.XmlNode node = ContentPropertyUtils.getNode(this.dataObject, this.contentsName, property);
        if (node == null) return false;

        com.pelvera.interfaces.IXoneCollection collection = this.dataObject.Contents(this.contentsName);
        if (collection == null) return false;

        com.pelvera.interfaces.IXoneObject selectedObject = null;

        if (key != null && !(key instanceof String && TextUtils.isEmpty((String) key))) {
            if (key instanceof Integer) {
                selectedObject = collection.get(((Integer) key).intValue());
            } else if (key instanceof CharSequence) {
                selectedObject = collection.get(key.toString());
            }
        } else {
            selectedObject = collection.get(selectedPosition - indexOffset);
        }

        if (selectedObject == null) return false;

        // Only the notifying call stores the new selection, and updateRange in range mode reads
        // selectedIndex. With bNotifyUI false it therefore receives the previous value.
        if (bNotifyUI) {
            selectedIndex = selectedPosition - indexOffset;
            adapter.setSelectedPosition(selectedIndex);
        }

        String refreshOwner = node.getAttribute("refresh-owner");
        Set refreshOwnerProps = com.pelvera.android.utils.Utils.parseRefreshValues(refreshOwner, false);

        String rangeMode = collection.CollPropertyValue("range-mode");

        // When the collection's range-mode property is true, the range bounds are published as
        // ##STARTINDEX## and ##ENDINDEX## and onrangechange runs on a new thread. Otherwise the
        // property's node runs on the selected record, with the refresh-owner properties to
        // refresh.
        if (StringUtils.parseBoolean(rangeMode, false)) {
            updateRange(selectedIndex);
            collection.setVariables("##STARTINDEX##", rangeStart);
            collection.setVariables("##ENDINDEX##", rangeEnd);
            new Thread(() -> loadCollectionAsync(collection)).start();
        } else {
            ExecuteNodeTask.startExecutionThread(this.baseActivity, selectedObject, this.uiHandler, property, 0, false, null, refreshOwnerProps).start();
        }

        if (refreshOwnerProps != null && !refreshOwnerProps.isEmpty()) {
            try {
                String val = (String) refreshOwnerProps.iterator().next();
                Integer.parseInt(val);
            } catch (NumberFormatException nfe) {
            }
        }
        return true;
    }

    /**
     * Despite its name, it reloads the cached item at dataIndex from the collection and rebinds
     * its page if one is shown. Calls from other threads are posted to the UI thread, and any
     * failure is rethrown through ExceptionWrapper.
     */
    @Override
    public void scrollToPosition(final int dataIndex) {
        if (!com.pelvera.android.utils.Utils.isMainThread()) {
            post(() -> refreshItemSafely(dataIndex));
            return;
        }

        // Error posicion no existe.
        if (!adapter.hasItemAt(dataIndex)) {
            return;
        }

        XoneBaseView item = adapter.getItem(dataIndex);

        if (!(item instanceof CachedListItem)) {
            return;
        }

        try {
            CachedListItem clitem = (CachedListItem) item;
            Object iditem = clitem.getKey();
            com.pelvera.interfaces.IXoneObject ixoneobject;

            // A string key is a record id and must not be empty. Long is tested before Number so
            // that a long id goes to the long lookup, while any other Number is used as an int
            // index.
            if (iditem instanceof CharSequence) {
                String id = iditem.toString();
                if (TextUtils.isEmpty(id)) {
                    throw new NullPointerException("refreshItem(): " + "Error, cannot get object id");
                }
                ixoneobject = getDataObject().Contents(getContentsName()).get(id);
            } else if (iditem instanceof Long) {
                long oid = ((Long) iditem).longValue();
                ixoneobject = getDataObject().Contents(getContentsName()).get(oid);
            } else if (iditem instanceof Number) {
                int oid = ((Number) iditem).intValue();
                ixoneobject = getDataObject().Contents(getContentsName()).get(oid);
            } else {
                throw new NullPointerException("refreshItem(): Error, cannot get object");
            }

            clitem.rebind(ixoneobject);
            // The tag searched for is the item's type, or its getPadding() value boxed as an
            // Integer when the type is blank (as in XOneContentRecyclerView).
            String key = item.getType();
            View view = com.pelvera.android.utils.Utils.findChildByTag(this, TextUtils.isEmpty(key) ? (Object) Integer.valueOf(item.getPadding()) : key);
            if (view instanceof ContentFramePage) {
                adapter.rebindView(dataIndex, view);
            }
        } catch (Exception ex) {
            throw ExceptionWrapper.wrap(ex);
        }
    }

    /**
     * Forwards the result only when it carries a non-empty "ID" extra and the active child view is
     * an ObjectListView. The adapter is then refreshed so the pages show any changes.
     */
    @Override
    public void handleIntent(android.content.Intent data) {
        String hitName = data.getStringExtra("ID");
        if (TextUtils.isEmpty(hitName)) {
            return;
        }
        if (!(selectedView instanceof ObjectListView)) {
            return;
        }

        try {
            ((ObjectListView) selectedView).handleIntent(data);
            refreshAdapter();
        } catch (Exception ex) {
            ErrorReporter.report(uiHandler, "", ex, dataObject.getOwnerApp());
        }
    }

    /**
     * Returns true when the screen finishes or a login starts, which tells runRangeChange to skip
     * its refresh. With no error recorded, the exception itself is reported. An empty description
     * reports it and returns without clearing the error.
     */
    public final boolean handleScriptError(com.pelvera.interfaces.IXoneCollection collection, Exception ex) {
        boolean result = false;
        AppContext appContext = xoneApp.getInstance();
        com.pelvera.interfaces.IXoneApp app = xoneApp.getAppData();
        if (app == null) {
            return false;
        }

        activitysupport.SqlErrorInfo sqlError = app.getError();
        if (sqlError == null) {
            ErrorReporter.report(uiHandler, "", ex, appContext.getXoneApp());
        } else {
            String sqlDescription = sqlError.getDescription();
            // Special markers in the error description tell how the screen has to react
            if (StringUtils.isEmpty(sqlDescription)) {
                ErrorReporter.report(uiHandler, "", ex, appContext.getXoneApp());
                return false;
            } else if (sqlDescription.contains("##EXIT##")
                    || (sqlDescription.contains("##END##"))) {
                baseActivity.finishWithResult(baseActivity.getDefaultResult());
                result = true;
            } else if (sqlDescription.contains("##EXITAPP##")) {
                appContext.setFullscreen(true);
                baseActivity.finishWithResult(14);
                result = true;
            } else if (sqlDescription.contains("##LOGIN_START##")) {
                LoginHelper.startLogin(collection, sqlDescription, baseActivity);
                result = true;
            } else ErrorReporter.report(uiHandler, "", null, appContext.getXoneApp());

            // The error is read again before clearing because the actions above may have replaced
            // it.
            sqlError = app.getError();
            if (sqlError != null)
                sqlError.Clear();
        }
        return result;
    }

    public final boolean hasAutoSlide() {
        return autoSlideDelay > 0L;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    /**
     * addItem calls it through UiThreadRunner.runAndWait, so the adapter changes on the UI thread
     * while the script thread waits for the position.
     */
    public final Integer indexOfItem(CachedListItem item) {
        return activitysupport.ListItemUtils.addItemAndGetIndex(adapter, item);
    }

    /**
     * Forwards to the active child view, if it is an ObjectListView, and then refreshes the
     * adapter. It is synchronized on the slider together with executeScript and invokeMethod.
     */
    @Override
    public synchronized void invokeFunction(String name, Object[] parameters, boolean enableEvents) {
        if (!(selectedView instanceof ObjectListView)) {
            return;
        }
        try {
            ((ObjectListView) selectedView).invokeFunction(name, parameters, enableEvents);
            refreshAdapter();
        } catch (Exception ex) {
            ErrorReporter.report(uiHandler, "", ex, dataObject.getOwnerApp());
        }
    }

    /**
     * Same as indexOfItem; addToDataset uses it for records that are not added to the contents
     * collection.
     */
    public final Integer indexOfDatasetItem(CachedListItem item) {
        return activitysupport.ListItemUtils.addItemAndGetIndex(adapter, item);
    }

    /**
     * Runs on the thread that selectItem starts in range mode, so runRangeChange may block there.
     */
    public final void loadCollectionAsync(com.pelvera.interfaces.IXoneCollection collection) {
        runRangeChange(collection);
    }

    public final View getChildAtSafe(int pos) {
        return getChildAt(pos);
    }

    /** The page that shows the item, or null while the pager has not made it. */
    public final View getPageOfItem(Object item) {
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            // Compares by identity, so only the same CachedListItem instance that was added finds
            // its page.
            if ((view instanceof ContentFramePage) && (((ContentFramePage) view).getDataObject() == item))
                return view;
        }
        return null;
    }

    @Override
    public void reset() {
        scrollToPosition(selectedIndex);
    }

    public final void setCurrentItemSafe(int page) {
        setCurrentItem(page);
    }

    public final void refreshItemAsync(final int position) {
        scrollToPosition(position);
    }

    /**
     * Stores the view for the forwarding methods below and makes this slider and its property the
     * activity's current selection.
     */
    @Override
    public void setViewActivated(View view, boolean updateLastFocusedView) {
        selectedView = view;

        XoneBaseActivity activity = getBaseActivity();

        if (updateLastFocusedView) {
            activity.updateLastFocusedView2();
        }

        activity.setSelectedView(this);
        activity.setSelectedPropName(propName);
    }

    /**
     * Uses the "auto-selecteditem" node and bNotifyUI false, so the node runs on the record at
     * that page without changing selectedIndex. Only pages whose adapter is a PagerPageAdapter are
     * handled, and errors are shown rather than thrown.
     */
    public final void selectItemWithAdapter(final int page) {
        try {
            androidx.viewpager.widget.PagerAdapter adapter = getAdapter();
            if (!(adapter instanceof PagerPageAdapter)) return;

            View view = (View) ((PagerPageAdapter) adapter).instantiateItem(this, page);
            selectItem(page, view.getTag(), "auto-selecteditem", false);
        } catch (Exception ex) {
            showError(ex);
        }
    }

    public final boolean onTouchGesture(View view, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return false;
    }

    @Override
    public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
        // Do nothing
    }

    /**
     * Pushes selectedIndex to the adapter and pager, then redraws every page.
     */
    public void refreshSelection() {
        adapter.setSelectedPosition(selectedIndex);
        setCurrentItem(selectedIndex);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onFocusChange(android.view.View v, boolean hasFocus) {
        // Do nothing
    }

    /**
     * Until created is true this only calls createView, with all three disabled flags false. Later
     * calls update the visibility and data object, then either reload the items or, after a range
     * refresh, only repaint and scroll.
     */
    @Override
    public void Refresh(Context context, AppContext app, WebInteractionListener host, com.pelvera.interfaces.IXoneObject xoneobject, LayoutNode group, java.lang.Boolean modal, activitysupport.PropertyDescriptor css, int left, int right, int parentwidth, int parentheight, int parentdepth, java.util.List arraypropdata, int widthSpec, int heightSpec) {
        if (!this.created) {
            createView(context, app, host, xoneobject, group, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), modal, css, left, right, parentwidth, parentheight, parentdepth, arraypropdata, widthSpec, heightSpec);

        } else {
            this.hidden = group.isHidden();
            if (this.hidden) {
                setVisibility(View.GONE);
                return;
            }

            setVisibility(View.VISIBLE);

            String groupName = group.getDescriptor().getName();

            this.dataObject = xoneobject;

            com.pelvera.interfaces.IXoneDataCommon contents = xoneobject.Contents(this.contentsName);

            // When ##REFRESHVISIBILITY## is true, only the visibility and data object are updated,
            // and the items are not reloaded.
            if (StringUtils.parseBoolean(StringUtils.asString(contents.getVariables("##REFRESHVISIBILITY##")), false)) {
                return;
            }

            boolean bRange = false;

            // ##REFRESHRANGE## acts once: it is reset to false here, and the bounds are read from
            // ##STARTINDEX## and ##ENDINDEX##, falling back to -1.
            if (contents.getVariables("##REFRESHRANGE##") != null) {
                bRange = StringUtils.parseBoolean(StringUtils.asString(contents.getVariables("##REFRESHRANGE##")), false);
                contents.setVariables("##REFRESHRANGE##", Boolean.valueOf(false));
                rangeStart = NumberUtils.parseInt(contents.getVariables("##STARTINDEX##"), -1);
                rangeEnd = NumberUtils.parseInt(contents.getVariables("##ENDINDEX##"), -1);
            }

            String refreshIndex = StringUtils.asString(contents.getVariables("refreshindex"));

            Object o = contents.getVariables("selecteditem");
            if (o != null) {
                if (o instanceof String) {
                    // A string value must be numeric, otherwise Integer.parseInt throws
                    // NumberFormatException.
                    selectedIndex = Integer.parseInt((String) o);
                } else {
                    selectedIndex = NumberUtils.toInt(o);
                }

                adapter.setSelectedPosition(selectedIndex);
            }

            // modal is unboxed here and must not be null. A modal screen or disabled external
            // input is read-only, and otherwise ViewUtils.isDisabled decides.
            boolean readMode = modal;
            if (!readMode) {
                readMode = !this.externalEnabled;
            }
            this.readOnly = !readMode ? ViewUtils.isDisabled(xoneobject, group, groupName) : readMode;

            // Without a range refresh, the items reload with the collection's "refreshindex"
            // variable passed to the loader.
            if (!bRange) {
                loadItems(refreshIndex);
                return;
            }

            int count = adapter.getCount();
            for (int n = 0; n < count; n++) {
                if (n >= rangeStart && n <= rangeEnd) {
                    setItemColor(n, "#04B404");
                } else {
                    setItemColor(n, "#585858");
                }
            }

            if (rangeStart >= 0)
                setCurrentItem(rangeStart);
            refreshAdapter();
        }
    }

    /**
     * Runs off the UI thread. It waits, polling every 50 ms, until no script is running, then
     * executes the collection's onrangechange action. When the action leaves an object on the
     * app's value stack, that object is opened and nothing is refreshed.
     */
    public final void runRangeChange(com.pelvera.interfaces.IXoneCollection collection) {
        com.pelvera.interfaces.IXoneApp app = xoneApp.getAppData();
        if (app == null) {
            return;
        }

        boolean refresh = false;
        boolean bIsExecuting = false;

        activitysupport.XmlNode node = collection.GetNode("onrangechange");
        if (node != null) {
            // The node's "refresh" attribute defaults to true, and the same default applies when
            // the collection has no onrangechange node.
            refresh = StringUtils.parseBoolean(node.getAttribute("refresh"), true);
        } else {
            refresh = true;
        }

        try {
            while (app.IsScriptExecute()) {
                Thread.sleep(50);
            }

            collection.ExecuteCollAction("onrangechange", null);
            com.pelvera.interfaces.IXoneObject obj = (com.pelvera.interfaces.IXoneObject) collection.getOwnerApp().PopValue();
            if (obj != null) {
                baseActivity.openObject(obj);
                return;
            }

            if (collection.getOwnerApp().getError() != null) {
                bIsExecuting = handleScriptError(collection, null);
            }
       } catch (Exception ex) {
            if (app.getError() != null) {
                activitysupport.SqlErrorInfo error = app.getError();
                // Error number -666 turns the refresh off, whatever handleScriptError returns.
                if (error != null && error.getNumber() == -666) {
                    refresh = false;
                }
            }
            bIsExecuting = handleScriptError(collection, ex);
        }

        if (!bIsExecuting && refresh) {
            if (!TextUtils.isEmpty("onrangechange")) {
                Set<String> refreshOwnerProps = null;
                if (node != null) {
                    String refreshOwner = node.getAttribute("refresh-prop");
                    refreshOwnerProps = com.pelvera.android.utils.Utils.parseRefreshValues(refreshOwner, false);
                    boolean bAll = true;

                    // refreshProperties runs only when the first listed name is not an integer.
                    // With an empty, missing or numeric list, only the handler message below is
                    // sent.
                    if (refreshOwnerProps != null && !refreshOwnerProps.isEmpty()) {
                        try {
                            String val = refreshOwnerProps.iterator().next();
                            Integer.parseInt(val);
                        } catch (NumberFormatException nfe) {
                            bAll = false;
                        }
                    }

                    if (!bAll) {
                        baseActivity.refreshProperties(true, (Set) refreshOwnerProps);
                    }
                }
            }

            // Tells the UI handler with code 0x7d8 and arg2 3; the handler that reads these values
            // is outside this class.
            Message msg = uiHandler.obtainMessage(0x7d8);
            msg.what = 0x7d8;
            msg.arg2 = 3;
            uiHandler.sendMessage(msg);
        }
    }

    @Override
    public void showPopup(Context context, View v, String menuLayout) {
    }

    /**
     * Does nothing before a data object is bound. It resets the direction forward and schedules
     * run; a 3-second delay, for example, posts after 3000 ms.
     */
    public final void startAutoSlide() {
        if (dataObject == null) {
            return;
        }

        autoSlidePaused = false;
        autoSlideDirection = 1;
        postDelayed(this, autoSlideDelay * 1000);
    }

    /**
     * Removes any pending run and pauses it. Callers stop before starting so that only one
     * callback is ever pending.
     */
    public final void stopAutoSlide() {
        removeCallbacks(this);
        autoSlidePaused = true;
    }

    /**
     * Script call. Adds the record to this field's contents collection, adds its page through the
     * UI thread, then polls every 100 ms until the pager has made the record's page. It blocks the
     * calling thread, and an interrupt ends the wait with InterruptedException. The pager makes
     * only the pages within its offscreen limit of the current one; for any other, null is
     * returned.
     */
    @com.pelvera.annotations.ScriptAllowed
    @androidx.annotation.Keep
    public View addItem(Object ... args) throws InterruptedException {
        Utils.checkArgsNotNull("AddItem", args);
        Utils.checkArgCount("AddItem", args, 1);

        Object obj = args[0];

        if (adapter == null)
            return null;

        if (obj == null) {
            throw new NullPointerException("AddItem" + "(): Argument cannot be null");
        } else if (!(obj instanceof xone.runtime.core.XoneDataObject)) {
            throw new IllegalArgumentException("AddItem(): " +
                    "Invalid argument of type " + obj.getClass().getSimpleName());
        }

        xone.runtime.core.XoneDataObject val = (xone.runtime.core.XoneDataObject) obj;

        xone.runtime.core.XoneDataCollection collection = (xone.runtime.core.XoneDataCollection)
                dataObject.Contents(getContentsName());

        // The contents collection must be a XoneDataCollection, otherwise the cast throws
        // ClassCastException.
        collection.AddItem(val);

        ColumnMaps columnMaps = new ColumnMaps(collection,
                contentLayout, 2, false);

        CachedListItem listItem =  new CachedListItem(columnMaps.getColumns(), columnMaps.getMappings(), val, contentLayout, null);

        int index = UiThreadRunner.runAndWait(() -> indexOfItem(listItem));
        View view = getPageOfItem(listItem);
        // index is the adapter position. With the current page 0 and the offscreen limit of 10
        // that setupPager sets, an index of 7 waits for its page, while an index of 12 returns
        // null at once.
        while ((view == null) && (Math.abs(index - getCurrentItem()) <= getOffscreenPageLimit())) {
            Thread.sleep(100);
            view = getPageOfItem(listItem);
        }
        return view;
    }

    /**
     * Works like addItem, except that the record is not added to the contents collection. The
     * column maps come from the record's own owner collection.
     */
    @com.pelvera.annotations.ScriptAllowed
    @androidx.annotation.Keep
    public View addToDataset(Object ... args) throws InterruptedException {
        Utils.checkArgsNotNull("AddToDataset", args);
        Utils.checkArgCount("AddToDataset", args, 1);

        Object obj = args[0];

        if (adapter == null)
            return null;

        if (obj == null) {
            throw new NullPointerException("AddToDataset" + "(): Argument cannot be null");
        } else if (!(obj instanceof xone.runtime.core.XoneDataObject)) {
            throw new IllegalArgumentException("AddToDataset(): " +
                    "Invalid argument of type " + obj.getClass().getSimpleName());
        }

        XoneDataObject newObject = (xone.runtime.core.XoneDataObject) obj;
        XoneDataCollection collection = newObject.getOwnerCollection();

        ColumnMaps columnMaps = new ColumnMaps(collection,
                contentLayout, 2, false);

        CachedListItem listItem =  new CachedListItem(columnMaps.getColumns(), columnMaps.getMappings(), newObject, contentLayout, null);

        int index = UiThreadRunner.runAndWait(() -> indexOfDatasetItem(listItem));
        View view = getPageOfItem(listItem);
        while ((view == null) && (Math.abs(index - getCurrentItem()) <= getOffscreenPageLimit())) {
            Thread.sleep(100);
            view = getPageOfItem(listItem);
        }
        return view;
    }


    @com.pelvera.annotations.ScriptAllowed
    @androidx.annotation.Keep
    public void clearSelectedItem() {
        // Do nothing
    }

    @com.pelvera.annotations.ScriptAllowed
    @androidx.annotation.Keep
    public void deleteItem(Object ... args) {
        // Do nothing
    }

    @Override
    public java.util.List<WebView> getWebViewVideoPlayers() {
        return null;
    }

    @com.pelvera.annotations.ScriptAllowed
    @androidx.annotation.Keep
    public void removeFromDataset(Object ... args) {
    }

    @com.pelvera.annotations.ScriptAllowed
    @androidx.annotation.Keep
    public void removeItem(Object ... args) {
    }

    /**
     * Consumes every long click without further action.
     */
    @Override
    public boolean onLongClick(View v) {
        return true;
    }

    /**
     * Errors go to the screen when the context is a ScreenController, and are otherwise only
     * printed.
     */
    @Override
    public void showError(Throwable ex) {
        Context context = getContext();
        if (context instanceof ScreenController) {
            ((ScreenController) context).showError(ex);
        } else {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * Reads the field and collection properties into the fields, builds the pager, starts the
     * first load and then marks the view as created.
     */
    @Override
    public void createView(Context context, AppContext app, WebInteractionListener host, com.pelvera.interfaces.IXoneObject xoneobject, LayoutNode group, java.lang.Boolean disabledbydata, java.lang.Boolean disabledbytemplate, java.lang.Boolean disabledbyobject, java.lang.Boolean modal, activitysupport.PropertyDescriptor css, int left, int right, int parentwidth, int parentheight, int parentdepth, java.util.List arraypropdata, int widthSpec, int heightSpec) {
        // A hidden field returns before anything else is set, and created is left unchanged. On
        // the first call it therefore stays false, and the next Refresh runs createView again.
        this.hidden = group.isHidden();
        if (this.hidden) {
            setVisibility(View.GONE);
            return;
        }

        setVisibility(View.VISIBLE);

        created = false;
        externalEnabled = true;
        lastIndexObjectView = 0;
        rangeStart = rangeEnd = -1;
        autoSlidePaused = true;
        indexOffset = 0;
        collapsed = false;

        uiHandler = host.getUiHandler();
        baseActivity = (XoneBaseActivity) host.getXoneActivity();
        propName = group.getDescriptor().getName();
        dataObject = xoneobject;
        this.host = host;
        parentWidth = parentwidth;
        parentHeight = parentheight;
        contentsName = getContentsProperty(xoneobject, propName);
        macros = getMacros(xoneobject, propName);

        this.pageWidthSpec = widthSpec;
        this.pageHeightSpec = heightSpec;

        host.onViewTapped(this);

        // externalEnabled was just set to true, so on this path only modal or ViewUtils.isDisabled
        // can make the view read-only.
        boolean readonly = modal;
        if (!readonly) {
            readonly = !externalEnabled;
        }

        if (!readonly) {
            readonly = ViewUtils.isDisabled(xoneobject, group, propName);
        }

        this.readOnly = readonly;

        boolean allowView = StringUtils.parseBoolean(xoneobject.FieldPropertyValue(propName, "allow-view"), false);

        // For example, allow-view true on an editable view gives flags 3, while a read-only view
        // without allow-view gives 0.
        this.flags = 0;
        if (allowView)
            flags = 2;

        if (!readOnly)
            flags |= 1;

        if (this.listData == null) {
            this.listData = new java.util.ArrayList();
        } else {
            this.listData.clear();
        }

        collection = dataObject.Contents(contentsName);

        recordsLimit = Utils.parseIntOrDefault(collection.CollPropertyValue("records-limit"), 20);

        String strItem;

        try {
            // Integer.parseInt also throws NumberFormatException for a null value, so a missing
            // property gives -1 as well.
            strItem = collection.CollPropertyValue("selected-item-start-index");
            selectedStartIndex = Integer.parseInt(strItem);
        } catch (NumberFormatException ex) {
            selectedStartIndex = -1;
        }

        ViewUtils.applyLayout(this, xoneobject, propName, left, right, parentwidth, parentheight, pageWidthSpec, pageHeightSpec);

        setTag(propName);

        strItem = xoneobject.FieldPropertyValue(propName, "load-async");
        loadAsync = Boolean.parseBoolean(strItem);

        cellBackgroundImage = collection.CollPropertyValue("cell-imgbk");

        strItem = xoneobject.FieldPropertyValue(propName, "width");

        itemWidth = Utils.parseDimension(context, strItem, app.getScreenWidth(), left, parentwidth);
        strItem = xoneobject.FieldPropertyValue(propName, "height");

        itemHeight = Utils.parseDimension(context, strItem, app.getScreenHeight(), right, parentheight);

        strItem = xoneobject.FieldPropertyValue(propName, "autoslide-delay");
        autoSlideDelay = NumberUtils.parseLong(strItem, 0L);

        autosave = StringUtils.parseBoolean(getDataObject().FieldPropertyValue(propName, "autosave"), false);

        strItem = getDataObject().FieldPropertyValue(propName, "slide-circular");
        circular = StringUtils.parseBoolean(strItem, false);

        // The layout params set by ViewUtils.applyLayout are changed in place. A negative size
        // becomes -1, which is match parent, and other sizes go through percentOf with the measure
        // spec.
        android.view.ViewGroup.LayoutParams params = getLayoutParams();
        if (itemWidth >= 0) {
            params.width = com.pelvera.android.utils.Utils.percentOf(itemWidth, widthSpec);
        } else {
            params.width = -1;
        }

        if (itemHeight >= 0) {
            params.height = com.pelvera.android.utils.Utils.percentOf(itemHeight, heightSpec);
        } else {
            params.height = -1;
        }

        this.listData = CollectionQueries.getPropData(collection, 4);
        // The start index is used only when the contents have a selected-item node and
        // show-selected-item is not false. Otherwise nothing is selected, and in both cases a
        // "selecteditem" collection variable overrides the result.
        selectedIndex = ContentPropertyUtils.getSelectedItemNode(dataObject, contentsName) != null
                && StringUtils.parseBoolean(collection.CollPropertyValue("show-selected-item"), true)
                ? selectedStartIndex : -1;

        Object item = collection.getVariables("selecteditem");

        if (item != null) {
            if (item instanceof String) {
                selectedIndex = Integer.parseInt((String) item);
            } else {
                selectedIndex = NumberUtils.toInt(item);
            }
        }

        // The order matters: setupPager needs the sizes and selectedIndex set above, and loadItems
        // needs the adapter that setupPager creates.
        addOnPageChangeListener(new ViewListener(this));
        setupPager();
        applyPageMargin(app, propName, left);
        loadItems(null);
        setEnabled(!readonly);
        setOnLongClickListener(this);
        if (hasAutoSlide()) {
            // Stopping first removes any callback pending from an earlier createView, so
            // auto-slide is not scheduled twice.
            stopAutoSlide();
            startAutoSlide();
        }
        created = true;
    }

    @Override
    public void setRowVisible(int row, boolean active) {
        refreshAdapter();
    }

    @Override
    public boolean isCancelled() {
        return autosave;
    }

    @Override
    public void openXoneObject(android.content.Context context, View clickedView, com.pelvera.interfaces.IXoneObject xoneObject, String collPropertyName, boolean forceNewObject, int objectCount) {
        host.openXoneObject(context, clickedView, xoneObject, collPropertyName, forceNewObject, objectCount);
    }

    @Override
    public void openXoneObjectInBackground(Context context, View clickedView, com.pelvera.interfaces.IXoneObject xoneObject, String collPropertyName, boolean forceNewObject, int objectCount) {
        host.openXoneObjectInBackground(context, clickedView, xoneObject, collPropertyName, forceNewObject, objectCount);
    }

    @Override
    public void onClick(View view) {
        try {
            int id = view.getId();
            Context context = getContext();

            // The add button opens the contents' edit screen for a new record, with request code
            // 503. This happens only while flag bit 1 marks the view as editable.
            if (id == ResIds.addButton) {
                baseActivity.updateLastFocusedView2();

                if ((flags & 0x1) > 0) {
                    baseActivity.setSelectedView(this);
                    baseActivity.setSelectedPropName(propName);
                    com.pelvera.interfaces.IXoneCollection collection = getContentsSafely(getDataObject(), getContentsName());
                    if (collection == null) {
                        throw new NullPointerException("Cannot find content collection " + getContentsName());
                    }

                    android.content.Intent intent = XoneBaseActivity.getEditIntent(collection);
                    intent.putExtra("contentName", getContentsName());
                    intent.putExtra("parentID", baseActivity.getPendingResult());
                    intent.putExtra("newobject", true);
                    intent.putExtra("saveandquit", true);
                    baseActivity.startActivityForResult(intent, 503);
                }
                return;
            } else if (id == ResIds.focusButton) {
                ((XoneBaseActivity) context).updateLastFocusedView2();
                return;
            }

            // Only IXoneView children with an item key go on. A String key finds the record by id,
            // any other key is cast to Integer as an index, and the view's tag names the clicked
            // field.
            if (!(view instanceof IXoneView))
                return;

            Object itemKey = XoneBaseActivity.getItemKey(view);
            if (itemKey == null) {
                return;
            }
            String fieldName = (String) view.getTag();

            com.pelvera.interfaces.IXoneCollection collection = dataObject.Contents(contentsName);
            if (collection == null) {
                return;
            }

            com.pelvera.interfaces.IXoneObject item;

            if (itemKey instanceof String) {
                item = collection.get((String) itemKey);
            } else {
                int count;
                count = ((Integer) itemKey).intValue();
                item = collection.get(count);
            }
            if (item == null) {
                return;
            }
            if (TextUtils.isEmpty(fieldName)) {
                return;
            }

            // A script onclick handler on the field takes precedence, and runs on the serial
            // executor with the click event as parameter "e".
            BindingList handler = item.getEventCallback("onclick", fieldName);
            if (handler != null) {
                com.pelvera.android.script.events.EventOnClick event = new com.pelvera.android.script.events.EventOnClick(item.getOwnerApp(),
                        item, fieldName);

                Object[] parameters = new Object[]  { new KeyValue("e", event) };

                android.os.Handler uiHandle = baseActivity.getHandler();
                com.pelvera.android.script.events.EventCallbackAsyncTask task = new com.pelvera.android.script.events.EventCallbackAsyncTask(
                        baseActivity, item, uiHandle, handler, parameters, null, null);
                task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                return;
            }

            // Otherwise the field's "method" property is used. Only ExecuteNode and FireEvent
            // calls are run, matched regardless of case after trimming; any other method is
            // ignored.
            String methodName = XoneBaseActivity.getFieldPropertyValue(item, fieldName, "method");
            if (TextUtils.isEmpty(methodName)) {
                return;
            }

            methodName = methodName.trim();
            if (methodName.toLowerCase(Locale.US).startsWith("executenode")) {
                executeNodeAction(host, dataObject, contentsName, item, methodName);
            } else if (methodName.toLowerCase(Locale.US).startsWith("fireevent")) {
                fireEventAction(host, dataObject, methodName);
            }
        }  catch (Exception ex) {
            showError(ex);
        }
    }

    /**
     * Restarts auto-slide on each attach, and detaching stops it, so no callback stays posted
     * while the view is off the window.
     */
    @Override
    public void onAttachedToWindow() {
        if (hasAutoSlide()) {
            stopAutoSlide();
            startAutoSlide();
        }
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        if (hasAutoSlide()) {
            stopAutoSlide();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When external input is disabled, every touch is intercepted, so the pages and their
        // children get none.
        return (!externalEnabled) || super.onInterceptTouchEvent(ev);
    }

    /**
     * After redrawing, a list still shorter than the start index with nothing selected jumps to
     * its last page. For example, with a start index of 30, 20 loaded items and selectedIndex -1,
     * the pager moves to page 19.
     */
    public void refreshAdapter() {
        adapter.notifyDataSetChanged();
        int count = adapter.getCount();
        if (count < selectedStartIndex && selectedIndex <= 0) {
            count--;
            setCurrentItem(count);
        }
    }

    /** Moves to the next page; past the last one, back to the first when the slider is circular. */
    public void showNext() {
        int page = getCurrentItem() + 1;
        if (page >= adapter.getCount()) {
            if (!circular)
                return;
            page = 0;
        }
        setCurrentItem(page, true);
    }

    /**
     * One auto-slide step. Non-circular sliding bounces: at page 4 of 5 moving forward, the next
     * page would be 5, so the direction flips and page 3 is shown. A circular slider always moves
     * forward, from the last page back to 0. The pause flag is checked again after the move, and
     * the step is only re-posted while it is not set.
     */
    @Override
    public void run() {
        if (autoSlidePaused) {
            return;
        }

        int page = autoSlideDirection + getCurrentItem();
        int count = adapter.getCount();
        if (page >= count) {
            autoSlideDirection = -1;
        }

        if (page < 0) {
            autoSlideDirection = 1;
        }

        if (circular) {
            page = getCurrentItem() + 1;
            if (page >= count) {
                page = 0;
            }
        } else {
            if (autoSlideDirection > 0) {
                page = getCurrentItem() + 1;
            } else {
                page = getCurrentItem() - 1;
            }
        }
        setCurrentItem(page);
        if (autoSlidePaused)
            return;

        postDelayed(this, autoSlideDelay * 1000);
    }

    @com.pelvera.annotations.ScriptAllowed
    @androidx.annotation.Keep
    public void scrollTo(Object ... args) {
        // A negative or unparsable page is ignored, and the page is changed on the UI thread.
        Utils.checkArgCount("ScrollTo", args, 1);

        int page = NumberUtils.parseInt(args[0], -1);
        if (page < 0) {
            return;
        }

        if (com.pelvera.android.utils.Utils.isMainThread()) {
            setCurrentItem(page);
        } else {
            UiThreadRunner.runOnUiThread(() -> setCurrentItemSafe(page));
        }
    }

    /**
     * Only direction 1 is handled. With a start index of 30 and 20 items loaded, the pager moves
     * to page 19 when nothing is selected and more records are requested. Otherwise it refreshes
     * and moves to the selected item or the start index.
     */
    @Override
    public void scrollToIndex(int direction) {
        if (direction != 1)
            return;

        int count = adapter.getCount();
        if (count < selectedStartIndex) {
            if (selectedIndex <= 0)
                setCurrentItem(count - 1);
            getMoreRecords();
            return;
        } else {
            refreshAdapter();
            if (selectedIndex > 0)
                setCurrentItem(selectedIndex);
            else if (selectedStartIndex >= 0)
                setCurrentItem(selectedStartIndex);
        }
    }

    @Override
    public void setExternalEnabled(boolean enabled) {
        externalEnabled = enabled;
    }

    @Override
    public void setFullScreenMode(boolean fullscreen, boolean resize) {
        // Do nothing
    }

    @Override
    public void setIsListViewRefreshing(boolean active) {
        isListViewRefreshing = active;
    }

    @Override
    public void setLastIndexObjectView(int index) {
        lastIndexObjectView = index;
    }

    @Override
    public void setRecordsEof(boolean loadMore) {
        recordsEof = loadMore;
    }

    @com.pelvera.annotations.ScriptAllowed
    @androidx.annotation.Keep
    public void setSelectedItem(Object ... args) {
        Utils.checkArgsNotNull("SetSelectedItem", args);
        Utils.checkArgCount("SetSelectedItem", args, 1);

        if (adapter == null)
            return;

        // Positions outside 0 to count - 1, or without an adapter item, are ignored. Otherwise the
        // adapter marks the position and its record is rebound on the UI thread.
        int position = NumberUtils.parseInt(args[0], -1);

        if (position < 0) {
            return;
        } else if (position >= adapter.getCount()) {
            return;
        }

        if (adapter.getItem(position) == null)
            return;

        adapter.setSelectedPosition(position);
        if (com.pelvera.android.utils.Utils.isMainThread()) {
            scrollToPosition(position);
        } else {
            final int index = position;
            UiThreadRunner.runOnUiThread(() -> refreshItemAsync(index));
        }
    }

    @Override
    public void setSelectedView(View view) {
        setViewActivated(view, true);
    }

    /**
     * Reads page-margin as a dimension against the screen and parent widths; a parse failure is
     * only printed, and the margin is left unchanged.
     */
    public final void applyPageMargin(AppContext app, String fieldName, int maxWidth) {
        try {
            int pageMargin = com.pelvera.android.utils.Utils.parseDimension(getContext(),
                    dataObject.FieldPropertyValue(fieldName, "page-margin"), app.getScreenWidth(), maxWidth, parentWidth);
            setPageMargin(pageMargin);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Hides the whole slider while collapsed; GestureListener expands it again.
     */
    public void toggleCollapsed() {
        collapsed = !collapsed;
        if (collapsed)
            setVisibility(View.GONE);
        else setVisibility(View.VISIBLE);
    }

    public String getContentsName() {
        return contentsName;
    }

    /**
     * Rebuilds the pager from scratch: it clears the child views, keeps up to 10 pages on each
     * side of the current one, and builds a new adapter from the sizes, spacing and selection set
     * in createView. It starts at selectedIndex, or at page 0 when nothing is selected.
     */
    public final void setupPager() {
        xoneApp app = xoneApp.getInstance();
        Context context = getContext();
        int width = app.getScreenWidth();

        removeAllViews();
        setBackgroundColor(Color.TRANSPARENT);

        setOffscreenPageLimit(10);
        setSoundEffectsEnabled(false);
        setId(ResIds.contentSlider);

        contentLayout = getContentCollectionDataLayout();

        // cell-spacing defaults to 0. It is scaled from the screen width to the parent width and
        // then taken through percentOf with the page width spec.
        int cellSpacing = com.pelvera.android.utils.Utils.percentOf(com.pelvera.android.utils.Utils.scaleValue(
                NumberUtils.parseInt(collection.CollPropertyValue("cell-spacing"), 0), width, parentWidth), pageWidthSpec);
        boolean editInRow = StringUtils.parseBoolean(dataObject.FieldPropertyValue(propName, "edit-inrow"), false);

        adapter = new PagerPageAdapter(context, app, collection, contentLayout, this,
                editInRow, selectedIndex, itemWidth, itemHeight, parentWidth, parentHeight,
                pageWidthSpec, pageHeightSpec, cellSpacing, true);
        setAdapter(adapter);

        int page = selectedIndex;
        if (selectedIndex < 0) page = 0;

        setCurrentItem(page);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void getMoreRecords() {
        try {
            loadTask = new ContentLoader(this, dataObject.Contents(contentsName),
                    contentLayout, adapter, false,
                    null, recordsLimit, true).runDefault();
        } catch (Exception e) {
            showError(e);
        }
    }

    /**
     * Unchecked cast: the caller's type parameter must match the actual activity, otherwise a
     * ClassCastException follows at the call site.
     */
    public <T extends Activity> T getParentActivity() {
        return (T) getBaseActivity();
    }

    @Override
    public String getPropName() {
        return propName;
    }

    @Override
    public boolean getRecordsEof() {
        return recordsEof;
    }

    @Override
    public int getScreenHeight() {
        return host.getScreenHeight();
    }

    @Override
    public int getScreenWidth() {
        return host.getScreenWidth();
    }

    @Override
    public boolean isCreated() {
        return created;
    }

    @Override
    public activitysupport.PropertyDescriptor getCssItem() {
        return null;
    }

    /**
     * Delegates to the active child view; there is none unless that view is an ObjectListView.
     */
    @Override
    public com.pelvera.interfaces.IXoneObject getSelectedObject() {
        if (!(selectedView instanceof ObjectListView)) {
            return null;
        }
        return ((ObjectListView) selectedView).getSelectedObject();
    }

    @Override
    public String getSelectedProperty() {
        if (!(this.selectedView instanceof ObjectListView)) {
            return null;
        }
        try {
            return ((ObjectListView) selectedView).getSelectedProperty();
        } catch (Exception ex) {
            ErrorReporter.report(uiHandler, "", ex, dataObject.getOwnerApp());
            return null;
        }
    }

    public View getSelectedView() {
        return selectedView;
    }

    /**
     * Runs the script in the active child view and refreshes the adapter. Errors are reported
     * through the UI handler.
     */
    @Override
    public synchronized void executeScript(String script, String callLocation, boolean enableEvents) {
        if (!(selectedView instanceof ObjectListView)) {
            return;
        }

        try {
            ((ObjectListView) selectedView).executeScript(script, callLocation, enableEvents);
            refreshAdapter();
        } catch (Exception ex) {
            ErrorReporter.report(uiHandler, "", ex, dataObject.getOwnerApp());
        }
    }

    @Override
    public synchronized void invokeMethod(Object[] parameters, boolean enableEvents) {
        if (!(selectedView instanceof ObjectListView)) {
            return;
        }

        try {
            ((ObjectListView) selectedView).invokeMethod(parameters, enableEvents);
            refreshAdapter();
        } catch (Exception ex) {
            ErrorReporter.report(uiHandler, "", ex, dataObject.getOwnerApp());
        }
    }

    @Override
    public android.view.View getFooterView() {
        return activitysupport.ListEventHandler.createEmptyView(this);

    }

    @Override
    public android.os.Handler getUiHandler() {
        return host.getUiHandler();
    }

    @Override
    public android.webkit.WebView getWebView() {
        return host.getWebView();
    }

    @Override
    public ScreenController getXoneActivity() {
        return host.getXoneActivity();
    }

    @Override
    public java.util.List<ConfigSource> getListPropData() {
        return listData;
    }

    /**
     * A position of -1 or an unparsable position gives null. The position is a child index among
     * the pages the pager holds, not an adapter position, and off the UI thread the lookup waits
     * on the UI thread.
     */
    @com.pelvera.annotations.ScriptAllowed
    @androidx.annotation.Keep
    public android.view.View getView(Object ... args) {
        Utils.checkArgCount("GetView", args, 1);

        int position = NumberUtils.parseInt(args[0], -1);
        if (position == -1)
            return null;

        if (com.pelvera.android.utils.Utils.isMainThread()) {
            return getChildAt(position);
        }

        return UiThreadRunner.runAndWait(() -> getChildAtSafe(position));
    }

    @Override
    public String getFilter() {
        return "";
    }

    @Override
    public int getLastIndexObjectView() {
        return lastIndexObjectView;
    }

    @Override
    public String getCellBackgroundImage() {
        return cellBackgroundImage;
    }

    @Override
    public boolean getIsListViewRefreshing() {
        return isListViewRefreshing;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Handles confirmed single taps, which the detector only reports once no double tap can
     * follow.
     */
    public class GestureListener extends android.view.GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(android.view.MotionEvent e) {
            try {
                int position = getCurrentItem();
                // A tap on a collapsed slider expands it and scrolls smoothly to the same page.
                // Otherwise the tap selects the current page through onPageSelected.
                if (isCollapsed()) {
                    toggleCollapsed();
                    setCurrentItem(position, true);
                } else {
                    onPageSelected(position);
                }
            } catch (Exception ex) {
                showError(ex);
            }
            return true;
        }
    }

    /** The colour of the page's dot in the range display; only cached items have one. */
    private void setItemColor(int position, String color) {
        XoneBaseView item = adapter.getItem(position);
        if (item instanceof CachedListItem) {
            ((CachedListItem) item).setColor(color);
        }
    }

    @Override
    public com.pelvera.interfaces.IXoneObject getDataObject() {
        return dataObject;
    }

    @Override
    public void refreshView() {
        refreshAdapter();
    }
}
