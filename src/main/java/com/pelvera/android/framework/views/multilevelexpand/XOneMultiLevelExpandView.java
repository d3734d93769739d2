/*
 * Shows a data object's contents collection as a multi-level expandable tree inside a RecyclerView
 * and routes taps, focus changes and script calls on its rows to the app's event and save
 * machinery. createView reads this view's field properties, sizes the view, and builds the level
 * list by following, from one collection to the next, the chain of "Z"-typed props and their
 * contents "src" links. It then attaches an ExpandItemAdapter and starts a ViewUpdateTask.
 * loadTreeData builds ExpandItem nodes on the calling thread, one level at a time from that list,
 * and then hands the new root or the reloaded node to the adapter on the UI thread. selectedNode
 * and selectedView hold the current selection, which the script-facing expand, collapse, toggle
 * and refresh methods act on. createView must run before the other methods, because it sets
 * dataObject, propName, contentsProp, levels and adapter.
 */
package com.pelvera.android.framework.views.multilevelexpand;

import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;

import expandable.ExpandItem;
import expandable.ExpandNodeData;

import app.script.ScriptObjectUtils;

import app.pelmevio.EditInPelmeVio;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.Keep;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.framework.ResIds;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.PageContainerView;
import com.pelvera.android.framework.views.XOneButton;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventOnClick;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import tasks.ActionCallbacks;
import tasks.AsyncTaskRunner;
import threading.UiThreadRunner;

import utils.NumberUtils;
import utils.StringUtils;

import errors.ExceptionWrapper;


import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.task.ExecuteNodeTask;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

import app.multilevel.ItemLoadTask;
import app.multilevel.ExpandItemAdapter;
import app.multilevel.ViewRefreshTask;
import app.multilevel.ViewReloadTask;
import app.multilevel.ViewUpdateTask;
import app.multilevel.ViewSyncTask;

import app.data.AttributeUtils;
import app.data.BoxStyle;
import app.data.FieldStyle;

import app.data.KeyValue;

import app.events.BindingList;

import app.fields.FieldHelper;

import app.task.ViewUtils;

import app.list.ContentPropertyUtils;
import app.list.ColumnMaps;
import app.list.CachedListItem;

import layout.LayoutNode;
import layout.ViewLayout;

import sound.SoundManager2;

import activitysupport.ScreenController;
import activitysupport.WebInteractionListener;
import activitysupport.ErrorReporter;
import activitysupport.XoneBaseView;
import activitysupport.ViewSelector;
import activitysupport.ScriptInvoker;
import activitysupport.Cancelable;
import activitysupport.ObjectListView;
import activitysupport.XmlNode;
import activitysupport.XmlNodeList;
import activitysupport.AppContext;
import activitysupport.PropertyDescriptor;

@ScriptAllowed
public final class XOneMultiLevelExpandView extends LinearLayout implements IXoneView, WebInteractionListener, ViewSelector, ScriptInvoker, Cancelable, NestedScrollingChild {
    /**
     * Name of the contents property read from this field's "contents" property in createView;
     * getContents, runNodeAction, getSelectedObject and dispatchRowEvent all resolve rows through
     * it.
     */
    public String contentsProp;
    /**
     * Field name of this view on dataObject, taken from the layout node in createView; every
     * getFieldProperty read and the view's tag use it.
     */
    public String propName;

    /**
     * Computed by updateLayoutSize and copied into each ExpandNodeData by addLevels, so the size
     * must be computed before the levels are collected.
     */
    public int viewWidth;
    public int viewHeight;
    /**
     * Upper bounds passed to Utils.parseDimension; viewHeight is also clamped to maxHeight.
     * createView fills them from its resCaptionId and propHelpId parameters.
     */
    public int maxWidth;
    public int maxHeight;
    public int paddingHorizontal;
    public int paddingVertical;

    /**
     * Added to the computed size through Utils.applyMargin when the layout params are set.
     */
    public int widthMargin;
    public int heightMargin;

    /**
     * Taken from parentView in createView; used for error reports and for node tasks started from
     * non-button row views.
     */
    public Handler uiHandler;
    /**
     * Created in createView; onClick and onLongClick stop early while it is null.
     */
    public EditInPelmeVio actionHandler;
    public WebInteractionListener parentView;
    public IXoneObject dataObject;
    public PropertyDescriptor cssItem;

    /**
     * Set only at the end of a createView that got past the hidden check, so a hidden view is
     * created again on the next Refresh.
     */
    public boolean created;
    /**
     * Value of the "autosave" field property; runCallback and the focus-loss path in onFocusChange
     * (through isCancelled) save objects only when it is true.
     */
    public boolean autoSave;

    /**
     * Last activated row view and its tree node; the selected-node script methods and
     * reloadSelected act on selectedNode.
     */
    public View selectedView;
    public ExpandItem selectedNode;

    /**
     * One ExpandNodeData per depth; a node's level indexes this list to find the collection layout
     * and expansion state of its children.
     */
    public List levels;

    public RecyclerView recyclerView;
    public ExpandItemAdapter adapter;

    /**
     * Used for nested scrolling only below Lollipop; newer platforms use the framework's own
     * implementation.
     */
    public final NestedScrollingChildHelper nestedScrollHelper = new NestedScrollingChildHelper(this);

    public XOneMultiLevelExpandView(Context context) {
        super(context);
    }

    /**
     * Resolves a collection by name from the global app data and wraps checked failures in an
     * unchecked exception; throws NullPointerException while the app data is not loaded.
     */
    public static IXoneCollection loadCollection(String link) {
        IXoneApp appData = xoneApp.getAppData();
        if (appData == null) {
            throw new NullPointerException("appData is not loaded yet");
        }

        try {
            return appData.GetCollection(link);
        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * Builds the row layout for a level: switches the collection's view layout with withMode(4),
     * drops the given child-link fields so they do not show as columns, and takes the first child
     * under the root. The resolved form replaces it only when it has content. Throws if the
     * collection has no view layout or the root has no keys.
     */
    public static LayoutNode findRootLayout(IXoneCollection collection, List keysList) {
        ViewLayout viewLayout = collection.getViewLayout();
        if (viewLayout == null) {
            throw new NullPointerException("View layout data not found for collection " + collection.getName());
        }

        viewLayout = viewLayout.withMode(4);
        for (String key : (List<String>) keysList) {
            viewLayout.removeField(key);
        }

        LayoutNode layout = viewLayout.getRootNode();
        List keys = layout.getKeys();

        if (keys.isEmpty()) {
            throw new IllegalArgumentException("Empty root layout keys");
        }

        layout = layout.getChild((String) keys.get(0));
        LayoutNode resolved = ViewLayout.resolve(layout);
        if (resolved.hasContent()) {
            layout = resolved;
        }

        return layout;
    }

    /**
     * Finds the "Z"-typed props and uses the first one's contents name as the reference; the
     * result names every Z prop, that first one included, whose contents match it. Entries with an
     * empty name or contents are skipped. Example: A(contents=c1), B(contents=c2), C(contents=c1)
     * gives [A, C]. With no Z props the result is an empty list; if the first Z prop has no
     * contents, it throws after the scan.
     */
    public static List getChildContentKeys(IXoneCollection collection) {
        XmlNodeList xmlNodeList = collection.GetNodeList("prop", "type", "Z");
        int xCount = xmlNodeList.count();
        if (xCount <= 0) {
            return new ArrayList();
        }

        String parentContent = xmlNodeList.get(0).getAttribute("contents");
        List<String> links = new ArrayList<>();
        for (int x = 0; x < xCount; x++) {
            XmlNode node = xmlNodeList.get(x);
            String fieldName = node.getAttribute("name");
            String link = node.getAttribute("contents");
            if (TextUtils.isEmpty(fieldName) || TextUtils.isEmpty(link)) {
                continue;
            }

            if (link.equals(parentContent)) {
                links.add(fieldName);
            }
        }

        IXoneApp appData = xoneApp.getAppData();
        if (appData == null) {
            throw new NullPointerException("appData is not loaded yet");
        }

        if (TextUtils.isEmpty(parentContent)) {
            throw new IllegalArgumentException("No child content found for expandable content ");
        }

        return links;
    }

    /**
     * Reads a property of this view's own field; dataObject and propName must already be set.
     */
    private String getFieldProperty(String property) {
        try {
            return dataObject.FieldPropertyValue(propName, property);
        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * Compares by array contents, so a new [0, 1] matches a stored [0, 1];
     * refreshItem(NativeArray) uses this to drop repeated paths. Null arguments are rejected with
     * IllegalArgumentException.
     */
    public static boolean containsPath(List<int[]> paths, int[] target) {
        if (paths == null) {
            throw new IllegalArgumentException("Null array list to check");
        }

        if (target == null) {
            throw new IllegalArgumentException("Null array to check");
        }

        for (int[] path : paths) {
            if (Arrays.equals(path, target)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Static form of reloadRoot taking the view as argument; like the other static *Of helpers, it
     * returns whatever the reload returns, which is always null.
     */
    public static Void reloadRootOf(XOneMultiLevelExpandView view) {
        return view.reloadRoot();
    }

    /**
     * Sizes the view from its "width" and "height" field properties, each defaulting to "100%",
     * against the base values from the app context's getThemeId() and getVersionCode(). The height
     * is capped at maxHeight. A width of zero or less is parsed again as "100%". Existing layout
     * params are updated in place; otherwise new MarginLayoutParams are created.
     */
    private void updateLayoutSize() {
        AppContext appContext = getApp();
        int baseWidth = appContext.getThemeId();
        int baseHeight = appContext.getVersionCode();

        String strWidth = getFieldProperty("width");
        String strHeight = getFieldProperty("height");
        if (TextUtils.isEmpty(strWidth)) {
            strWidth = "100%";
        }

        if (TextUtils.isEmpty(strHeight)) {
            strHeight = "100%";
        }

        Context context = (Context) appContext;
        viewWidth = Utils.parseDimension(context, strWidth, baseWidth,
                maxWidth,
                paddingHorizontal);
        viewHeight = Utils.parseDimension(context, strHeight, baseHeight,
                maxHeight,
                paddingVertical);

        if (viewHeight > maxHeight) {
            viewHeight = maxHeight;
        }

        if (viewWidth <= 0) {
            viewWidth = Utils.parseDimension(context, "100%", baseWidth, paddingHorizontal, paddingHorizontal);
        }

        ViewGroup.LayoutParams layoutParams = getLayoutParams();

        if (layoutParams == null) {
            layoutParams = new ViewGroup.MarginLayoutParams(
                    Utils.applyMargin(viewWidth, widthMargin),
                    Utils.applyMargin(viewHeight, heightMargin));
        } else {
            layoutParams.width = Utils.applyMargin(viewWidth, widthMargin);
            layoutParams.height = Utils.applyMargin(viewHeight, heightMargin);
        }

        setLayoutParams(layoutParams);
    }

    public static Void reloadExpandedOf(XOneMultiLevelExpandView view) {
        return view.reloadExpanded();
    }

    /**
     * Assumes the application context implements AppContext; the cast fails otherwise.
     */
    private AppContext getApp() {
        return (AppContext) getContext().getApplicationContext();
    }

    /**
     * Assumes the view was inflated with an XoneBaseActivity as its context.
     */
    private XoneBaseActivity getBaseActivity() {
        return (XoneBaseActivity) getContext();
    }

    /**
     * contentsProp must already be set; lookup failures are rethrown unchecked.
     */
    private IXoneCollection getContents() {
        try {
            return dataObject.Contents(contentsProp);
        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    public static Void reloadSelectedNodeOf(XOneMultiLevelExpandView view) {
        return view.reloadSelectedNode();
    }

    public static Void reloadSelectedOf(XOneMultiLevelExpandView view) {
        return view.reloadSelected();
    }

    public static Void reloadNodeOf(XOneMultiLevelExpandView view, ExpandItem node) {
        return view.reloadNode(node);
    }

    public static Void reloadAllOf(XOneMultiLevelExpandView view) {
        return view.reloadAll();
    }

    /**
     * Swallows any lookup failure so that a row that no longer exists yields null instead of an
     * exception.
     */
    private static IXoneObject getObjectOrNull(IXoneCollection collection, String key) {
        try {
            return collection.get(key);
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Runs the script behind a tapped row cell. The row key is either a String key or an Integer
     * position, and property is the cell's field name, whose "method" property is read from the
     * row object. Two forms are handled. "executenode(name)" needs '(' after the 11-character
     * prefix (index above 10) and a node that findNode can locate; otherwise an
     * IllegalArgumentException is thrown and then reported. "fireevent(name)" needs '(' after
     * index 8 and runs through the parent's activity and handler, without that check. Example:
     * "ExecuteNode(save)" has '(' at 11 and yields "save".
     */
    private void runNodeAction(Object item, String property, View view) {
        XoneBaseActivity xoneBaseActivity = getBaseActivity();
        IXoneCollection contents = getContents();
        IXoneObject merge = item instanceof String ? getObjectOrNull(contents, (String) item) : contents.get((int) item);

        // A key lookup that failed through getObjectOrNull arrives here as null, and the tap is
        // then ignored.
        if (merge == null) { //Item hay desaparecido
            return;
        }

        try {
            if (StringUtils.isEmpty(property)) {
                return;
            }

            String nodeNameMethod = merge.FieldPropertyValue(property, "method");
            if (StringUtils.isEmpty(nodeNameMethod)) {
                return;
            }

            nodeNameMethod = nodeNameMethod.trim();

            if (nodeNameMethod.toLowerCase(Locale.US).startsWith("executenode")) {

                int nodeStart = nodeNameMethod.indexOf("(");
                // lastIndexOf keeps nested parentheses in the name: "executenode(a(b))" yields
                // "a(b)".
                int nodeEnd = nodeNameMethod.lastIndexOf(")");
                if ((nodeStart > 10) && (nodeStart < nodeEnd)) {
                    String nodeName = nodeNameMethod.substring(nodeStart + 1, nodeEnd);

                    if (!StringUtils.isEmpty(nodeName)) {
                        if (ContentPropertyUtils.findNode(merge, contentsProp, nodeName) != null) {
                            // A button passes itself and the activity handler to the task; any
                            // other view uses this view's uiHandler.
                            if (view instanceof XOneButton) {
                                if (!StringUtils.isEmpty(nodeName)) {
                                    new ExecuteNodeTask.Builder2()
                                            .setPage(xoneBaseActivity)
                                            .setXoneObject(merge)
                                            .setHandler(xoneBaseActivity.getHandler())
                                            .setMethodName(nodeName)
                                            .setButton((Button) view)
                                            .build().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                                }
                            } else {
                                new ExecuteNodeTask.Builder2()
                                        .setPage(xoneBaseActivity)
                                        .setXoneObject(merge)
                                        .setHandler(uiHandler)
                                        .setMethodName(nodeName)
                                        .build().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                            }
                        } else {
                            throw new IllegalArgumentException("Error, node " + nodeName + " not found");
                        }
                    }
                }
            } else {
                if (nodeNameMethod.toLowerCase(Locale.US).startsWith("fireevent")) {
                    int nodeStart = nodeNameMethod.indexOf("(");
                    int nodeEnd = nodeNameMethod.lastIndexOf(")");
                    if ((nodeStart > 8) && (nodeStart < nodeEnd)) {
                        String nodeName = nodeNameMethod.substring(nodeStart + 1, nodeEnd);
                        if (!StringUtils.isEmpty(nodeName)) {
                            new ExecuteNodeTask.Builder2()
                                    .setPage(parentView.getXoneActivity())
                                    .setXoneObject(merge)
                                    .setHandler(parentView.getUiHandler())
                                    .setMethodName(nodeName)
                                    .build().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Every failure above, including the node-not-found exception, is reported here
            // instead of reaching the caller.
            ErrorReporter.report(uiHandler, "", e, merge.getOwnerApp());
        }
    }

    @Override
    public void onViewTapped(View view) {

    }

    /**
     * A null parent makes loadTreeData build a new root, so the whole tree is rebuilt from level
     * 0; reloadAll does the same.
     */
    public final Void reloadRoot() {
        return loadTreeData(null);
    }

    public final Void reloadAll() {
        return loadTreeData(null);
    }

    /**
     * Rebinds the selected row's object through refreshObject and then, in onResult, applies args
     * to it under the event name function via runCallback. Does nothing when no row is selected.
     * Failures inside onRun are reported and not rethrown.
     */
    @Override
    public synchronized void invokeFunction(final String function, final Object[] args, boolean eval) {
        try {
            final IXoneObject value = getSelectedObject();
            if (value == null) {
                return;
            }

            new AsyncTaskRunner(new AsyncTaskRunner.AsyncCallback() {
                @Override
                public void onError(Exception e) {
                    reportError(e);
                }

                @Override
                public void onRun() {
                    try {
                        refreshObject(value);
                    } catch (Exception e) {
                        reportError(e);
                    }
                }

                @Override
                public void onResult() {
                    runCallback(value, function, args);
                }

                @Override
                public void onDone() {
                    ActionCallbacks.defaultOnDone(this);
                }
            }).start();
        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * Reloads only the children of the given node; a null node rebuilds the whole tree.
     */
    public final Void reloadNode(ExpandItem parent) {
        return loadTreeData(parent);
    }

    /**
     * With no selection, selectedNode is null, so this rebuilds the whole tree instead of one
     * branch; reloadSelectedNode and reloadExpanded behave the same.
     */
    public final Void reloadSelected() {
        return loadTreeData(selectedNode);
    }

    /**
     * Called on the UI thread by loadTreeData after a full rebuild, to install the new root.
     */
    public final void notifyInserted(ExpandItem parent) {
        adapter.setRoot(parent);
    }

    /**
     * Called on the UI thread after a branch reload: refreshes all rows, then expands the reloaded
     * node.
     */
    public final void notifyUpdated(ExpandItem parent) {
        adapter.notifyDataSetChanged();
        adapter.expandNode(parent);
    }

    /**
     * Moves the tree selection to the node of the given view's object, then tells the activity
     * that this view and its field are selected; only touch-driven activations update the
     * activity's last focused view.
     */
    @Override
    public void setViewActivated(View view, boolean touchAction) {
        setSelectedTreeNode(view);
        selectedView = view;

        XoneBaseActivity xoneBaseActivity = getBaseActivity();
        if (touchAction) {
            xoneBaseActivity.updateLastFocusedView2();
        }
        xoneBaseActivity.setSelectedView(this);
        xoneBaseActivity.setSelectedProperty(propName);
    }

    public final Void reloadSelectedNode() {
        return loadTreeData(selectedNode);
    }

    /**
     * Failures are reported, not thrown, because this runs from posted runnables.
     */
    public final void refreshPositionsAt(int position) {
        try {
            adapter.updateItem(position);
        } catch (Exception e) {
            reportError(e);
        }
    }

    /**
     * Before creation this forwards to createView with the caption, side-caption and grid flags
     * set to false, passing maxWidth and maxHeight in the slots createView stores as those fields.
     * After creation it rebinds to the current object, refreshes the sizes and starts a
     * ViewUpdateTask. contentsProp and levels stay as createView set them.
     */
    @Override
    public void Refresh(Context context,
                        AppContext app,
                        WebInteractionListener parentView,
                        IXoneObject XONEObject,
                        LayoutNode viewNode,
                        Boolean disableEditInRow,
                        PropertyDescriptor cssItem,
                        int maxWidth,
                        int maxHeight,
                        int paddingHorizontal,
                        int paddingVertical,
                        int captionPaddingVertical,
                        List captionPadding,
                        int widthMargin,
                        int heightMargin) {
        IXoneObject currentObject = XONEObject;
        if (!isCreated()) {
            Boolean noFlag = Boolean.FALSE;
            createView(context, app, parentView, XONEObject, viewNode, noFlag, noFlag, noFlag, disableEditInRow,
                    cssItem, maxWidth, maxHeight, paddingHorizontal, paddingVertical, captionPaddingVertical,
                    captionPadding, widthMargin, heightMargin);
            return;
        }

        this.parentView = parentView;

        // The row item only holds a key, look up the current object in its collection
        if (XONEObject instanceof CachedListItem) {
            Object rowId = ((CachedListItem) XONEObject).getRowId();
            if (rowId instanceof String) {
                currentObject = XONEObject.getOwnerCollection().get((String) rowId);
            } else if (rowId instanceof Integer) {
                currentObject = XONEObject.getOwnerCollection().get(((Integer) rowId).intValue());
            } else if (rowId instanceof Long) {
                currentObject = XONEObject.getOwnerCollection().get(((Long) rowId).longValue());
            }
        }

        this.dataObject = currentObject;

        // A BoxStyle passed in is kept; anything else is replaced by a style built from the object
        // and the layout node.
        this.cssItem = cssItem instanceof BoxStyle
                ? cssItem :
                new BoxStyle(currentObject, viewNode.getProperties());

        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.paddingHorizontal = paddingHorizontal;
        this.paddingVertical = paddingVertical;
        this.widthMargin = widthMargin;
        this.heightMargin = heightMargin;

        // A hidden view skips layout and reload entirely.
        if (ViewUtils.isHidden(currentObject, viewNode, propName)) {
            setVisibility(GONE);
            return;
        }

        setVisibility(VISIBLE);

        ViewUtils.applyLayout(this,
                currentObject,
                propName,
                maxWidth,
                maxHeight,
                paddingHorizontal,
                paddingVertical,
                widthMargin,
                heightMargin);

        updateLayoutSize();
        new ViewUpdateTask(this).runSeriallyAsyncTask();
    }

    @Override
    public void showPopup(Context context, View view, String eventName) {

    }

    public final void refreshPositions(List<Integer> positions) {
        try {
            for (int position : positions) {
                adapter.updateItem(position);
            }
        } catch (Exception e) {
            reportError(e);
        }
    }

    public final Void reloadExpanded() {
        return loadTreeData(selectedNode);
    }

    /**
     * Rebuilds the children of a loaded node, recursing into each child whose level data says it
     * is expanded. Existing children are cleared first, so a reload does not duplicate them; a
     * node at or below the last level ends up with none. The parent must carry a CachedListItem,
     * so the synthetic root (null data) is handled by loadRootChildren instead. Children always
     * come from the parent object's Contents(0).
     */
    public final void loadChildren(ExpandItem parent) {
        parent.getChildren().clear();
        int level = parent.getLevel();
        if (level >= levels.size()) {
            return;
        }

        CachedListItem listItem = (CachedListItem) parent.getData();
        IXoneObject value = listItem.getDataObject();

        ExpandNodeData nodeData = (ExpandNodeData) levels.get(level);
        LayoutNode listNode = nodeData.getLayout();
        IXoneCollection inner = value.Contents(0);

        // Loads the whole collection unless it is already full or the collection sets
        // "manual-load" to true.
        if (!inner.getFull() && !StringUtils.parseBoolean(inner.CollPropertyValue("manual-load"), false)) {
            inner.LoadAll();
        }

        long count = inner.getCount();
        // One ColumnMaps per level; every row of this level is built from the same value and style
        // maps.
        ColumnMaps columnMaps = new ColumnMaps(inner, listNode, 2, false);

        IXoneObject foundItem;
        for (int i = 0; i < count; i++) {
            foundItem = inner.get(i);
            // An interrupted load returns with a partial child list and skips the parent rebind
            // below.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }

            listItem = new CachedListItem(
                    columnMaps.getValueMap(),
                    columnMaps.getStyleMap(),
                    foundItem,
                    listNode,
                    null);

            ExpandItem item = parent.addChild(listItem);
            boolean expanded = nodeData.isExpanded(foundItem);
            if (expanded) {
                loadChildren(item);
            }


            item.setExpanded(expanded);
        }

        ((CachedListItem) parent.getData()).rebind(value);
    }

    /**
     * Builds the tree, or one branch of it, on the calling thread and touches the adapter only
     * through the UI-thread runner. A null parent means a fresh root filled by loadRootChildren;
     * any other node is reloaded in place. Failures are reported, and the result is always null so
     * the method fits Void-returning callers.
     */
    public final Void loadTreeData(ExpandItem parent) {
        Thread.currentThread().setName("LoadDataTaskMultiLevel");

        try {
            final XOneMultiLevelExpandView finalView = this;
            if (parent == null) {
                parent = new ExpandItem(null);

                loadRootChildren(parent);

                final ExpandItem finalParent = parent;
                UiThreadRunner.runOnUiThread(() -> finalView.notifyInserted(finalParent));
            } else {

                loadChildren(parent);
                final ExpandItem finalParent = parent;
                UiThreadRunner.runOnUiThread(() -> finalView.notifyUpdated(finalParent));
            }
        } catch (Exception e) {
            reportError(e);
        }

        return null;
    }

    /**
     * Returns the level list starting at the given collection; see addLevels for how the chain is
     * followed.
     */
    public final List<ExpandNodeData> collectLevels(IXoneCollection collection) {
        ArrayList<ExpandNodeData> retval = new ArrayList<>();
        addLevels(retval, collection);
        return retval;
    }

    /**
     * Appends one ExpandNodeData for this collection, then follows the link to the next level. The
     * link chain runs from the first Z prop's contents name, to the "contents" node of that name,
     * to that node's "src", which names the next collection. Example: A has a Z prop whose
     * contents "items" has src "B", and B has no Z prop, giving [A, B]. If a contents node or src
     * is missing, this level is not added. With no Z prop, the level is added and the chain ends.
     */
    public final void addLevels(List result, IXoneCollection collection) {
        LayoutNode nodeStyle = findRootLayout(collection, getChildContentKeys(collection));
        Context context = getContext();

        XmlNodeList xmlNodeList = collection.GetNodeList("prop", "type", "Z");
        String link = "";
        if (xmlNodeList.count() > 0) {
            String childContentsName = xmlNodeList.get(0).getAttribute("contents");
            if (TextUtils.isEmpty(childContentsName)) {
                return;
            }

            XmlNodeList children = collection.GetNodeList("contents", "name", childContentsName);
            if (!(children.count() > 0)) {
                return;
            }

            link = children.get(0).getAttribute("src");
            if (TextUtils.isEmpty(link)) {
                return;
            }
        }

        result.add(new ExpandNodeData(context, collection, nodeStyle,
                viewWidth, viewHeight, paddingHorizontal, paddingVertical));

        if (TextUtils.isEmpty(link)) {
            return;
        }

        IXoneCollection childCollection = loadCollection(link);
        addLevels(result, childCollection);
    }

    /**
     * Fills a fresh root with the level-0 collection's rows and recurses into the expanded ones.
     * Unlike loadChildren, it does not clear the root, because loadTreeData always passes a new
     * one. An empty level list leaves the tree empty.
     */
    public final void loadRootChildren(ExpandItem parent) {
        if (levels.isEmpty()) {
            return;
        }

        ExpandNodeData nodeData = (ExpandNodeData) levels.get(0);

        IXoneCollection collection = nodeData.getCollection();
        LayoutNode nodeStyle = nodeData.getLayout();

        if (!collection.getFull() && !StringUtils.parseBoolean(collection.CollPropertyValue("manual-load"), false)) {
            collection.LoadAll();
        }

        long count = collection.getCount();
        if (count > 0) {
            if (!(Thread.currentThread().isInterrupted())) {
                ColumnMaps columnMaps = new ColumnMaps(collection, nodeStyle, 2, false);

                for (int x = 0; x < count; x++) {
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }

                    IXoneObject foundItem = collection.get(x);
                    CachedListItem listItem = new CachedListItem(
                            columnMaps.getValueMap(),
                            columnMaps.getStyleMap(),
                            foundItem,
                            nodeStyle, null);

                    ExpandItem item = parent.addChild(listItem);
                    boolean expanded = nodeData.isExpanded(foundItem);
                    if (expanded) {
                        loadChildren(item);
                    }

                    item.setExpanded(expanded);
                }
            }
        }
    }

    /**
     * Shows the error through the context when it is an ErrorReporter; otherwise only prints the
     * stack trace.
     */
    public void reportError(final Throwable e) {
        Context context = getContext();

        if (context instanceof ErrorReporter) {
            ((ErrorReporter) context).showError(e);
        } else {
            e.printStackTrace();
        }
    }

    /**
     * Records the toggled node as selected. If its object defines an "oncollapse" or "onexpand"
     * script node, that script runs and the adapter is left unchanged. Otherwise an expanded node
     * collapses at once, and a collapsed one starts a ViewRefreshTask for this view.
     */
    public void onNodeToggled(ExpandItem node) {
        try {
            selectedNode = node;

            if (node.isExpanded()) {
                if (runNodeEvent(node, "oncollapse")) {
                    return;
                }

                adapter.collapseNode(selectedNode);
            } else {
                if (runNodeEvent(node, "onexpand")) {
                    return;
                }

                new ViewRefreshTask(this).runSeriallyAsyncTask();
            }
        } catch (Exception e) {
            reportError(e);
        }
    }

    /**
     * Depth-first rebind of every row's cached values to its current object; the root's null data
     * is skipped.
     */
    public final void refreshNodeTree(ExpandItem node) {
        if (node == null) {
            return;
        }

        CachedListItem data = (CachedListItem) node.getData();
        if (data != null) {
            data.rebind(data.getDataObject());
        }

        for (ExpandItem child : node.getChildren()) {
            refreshNodeTree(child);
        }
    }

    /**
     * Each argument is a child index, one per level from the top; collapse(2, 0) collapses the
     * first child of the third top-level row. An argument that does not convert to an integer
     * throws IllegalArgumentException.
     */
    @ScriptAllowed
    public void collapse(Object... path) {
        Utils.checkNotNullArguments("Collapse", path);
        Utils.checkArgumentsCount("Collapse", path, 1, -1);

        int[] paths = new int[path.length];
        for (int x = 0; x < path.length; x++) {
            Integer current = NumberUtils.toInteger(path[x], null);
            if (current == null) {
                throw new IllegalArgumentException("Collapse" +
                        "(): Empty index value passed as argument");
            }
            paths[x] = current;
        }

        adapter.collapsePath(paths);
    }

    /**
     * Rebinds the row before collapsing so the collapsed row shows its current values; does
     * nothing without a selection.
     */
    @ScriptAllowed
    public void collapseSelected() {
        if (selectedNode == null) {
            return;
        }

        CachedListItem data = (CachedListItem) selectedNode.getData();
        if (data != null) {
            data.rebind(data.getDataObject());
        }

        adapter.collapseNode(selectedNode);
    }

    /**
     * The order matters. The fields come first because getFieldProperty and updateLayoutSize read
     * them, and a hidden view returns before created is set. updateLayoutSize runs before
     * collectLevels because each ExpandNodeData copies viewWidth and viewHeight, and contentsProp
     * is read before getContents. The adapter is attached before the ViewUpdateTask starts. The
     * resCaptionId and propHelpId parameters become maxWidth and maxHeight.
     */
    @Override
    public void createView(Context context,
                           AppContext app,
                           WebInteractionListener parentView,
                           IXoneObject XONEObject,
                           LayoutNode viewNode,
                           Boolean showCaption,
                           Boolean showSideCaption,
                           Boolean hasGrid,
                           Boolean disableEditInRow,
                           PropertyDescriptor cssItem,
                           int resCaptionId,
                           int propHelpId,
                           int paddingHorizontal,
                           int paddingVertical,
                           int captionPaddingVertical,
                           List captionPadding,
                           int widthMargin,
                           int heightMargin) {
        this.parentView = parentView;
        this.dataObject = XONEObject;

        this.cssItem = cssItem instanceof BoxStyle
                ? cssItem :
                new BoxStyle(XONEObject, viewNode.getProperties());

        this.maxWidth = resCaptionId;
        this.maxHeight = propHelpId;
        this.paddingHorizontal = paddingHorizontal;
        this.paddingVertical = paddingVertical;
        this.widthMargin = widthMargin;
        this.heightMargin = heightMargin;
        this.propName = viewNode.getProperties().getName();

        uiHandler = parentView.getUiHandler();

        //Vemos si la vista debe estar configurada como invisible
        if (ViewUtils.isHidden(XONEObject, viewNode, propName)) {
            setVisibility(GONE);
            return;
        }

        setVisibility(VISIBLE);

        ViewUtils.applyLayout(this,
                XONEObject,
                propName,
                resCaptionId,
                propHelpId,
                paddingHorizontal,
                paddingVertical,
                widthMargin,
                heightMargin);

        updateLayoutSize();
        setTag(propName);

        // disableEditInRow is unboxed, so it must be non-null; when it is true, in-row editing is
        // off whatever "edit-inrow" says.
        boolean allowEditInRow = !disableEditInRow
                && StringUtils.parseBoolean(getFieldProperty("edit-inrow"), false);
        // Without a "bgcolor" property the background is transparent.
        setBackgroundColor(StringUtils.parseColor(getFieldProperty("bgcolor"), Color.TRANSPARENT));

        recyclerView = new RecyclerView(context);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(linearLayoutManager);

        actionHandler = new EditInPelmeVio((XoneBaseActivity) context, uiHandler);
        autoSave = StringUtils.parseBoolean(dataObject.FieldPropertyValue(propName, "autosave"), false);
        contentsProp = getFieldProperty("contents");
        levels = collectLevels(getContents());

        this.adapter = new ExpandItemAdapter(this, levels, allowEditInRow,
                paddingHorizontal, paddingVertical,
                widthMargin, heightMargin);
        recyclerView.setAdapter(adapter);

        addView(recyclerView);
        new ViewUpdateTask(this).runSeriallyAsyncTask();

        created = true;
    }

    /**
     * Reports autoSave; the focus-loss callback in onFocusChange saves edited values only when
     * this returns true.
     */
    @Override
    public boolean isCancelled() {
        return autoSave;
    }

    /**
     * Writes the event's values into the object and, for an XoneBaseView wrapper, into the object
     * it wraps as well. Without autoSave nothing is saved. With autoSave the object is saved
     * first, then the wrapped object gets the values and is saved when present. Failures go to the
     * activity's handleError.
     */
    public void runCallback(IXoneObject dataObject, String eventName, Object[] args) {
        XoneBaseActivity xoneBaseActivity = getBaseActivity();

        try {
            FieldHelper.setFieldValues(xoneBaseActivity,
                    dataObject,
                    eventName,
                    args);

            if (!autoSave) {
                if (dataObject instanceof XoneBaseView) {
                    FieldHelper.setFieldValues(xoneBaseActivity,
                            ((XoneBaseView) dataObject).getDataObject(),
                            eventName,
                            args);
                }
                return;
            }

            dataObject.Save();
            if (dataObject instanceof XoneBaseView) {
                IXoneObject baseObject = ( (XoneBaseView) dataObject ).getDataObject();
                FieldHelper.setFieldValues(xoneBaseActivity,
                        baseObject,
                        eventName,
                        args);
                if (baseObject != null) {
                    baseObject.Save();
                }
            }
        } catch (Exception e) {
            xoneBaseActivity.handleError(e);
        }
    }

    /**
     * Two call forms. An options object reads "reloadData" (default true) and "positions" (default
     * an empty array). A list of indexes keeps reloadData true, so it always reloads. A reload is
     * also forced when the path finds no node or one without children. Example:
     * expand({reloadData: false, positions: [1, 3]}) on a loaded node only expands it in the
     * adapter.
     */
    @ScriptAllowed
    public void expand(Object... path) {
        Utils.checkNotNullArguments("Expand", path);
        Utils.checkArgumentsCount("Expand", path, 1, -1);

        boolean isRedraw = true;
        int[] paths = null;

        if (path[0] instanceof NativeObject) {
            NativeObject options = (NativeObject) path[0];
            isRedraw = ScriptObjectUtils.getBoolean(options, "reloadData", isRedraw);

            paths = ScriptObjectUtils.getIntArray(options, "positions", new int[0]);
        } else {
            paths = new int[path.length];
            for (int x = 0; x < path.length; x++) {
                Integer current = NumberUtils.toInteger(path[x], null);
                if (current == null) {
                    throw new IllegalArgumentException("Expand" +
                            "(): Invalid index value passed as argument");
                }
                paths[x] = current;
            }
        }

        ExpandItem node = adapter.getNodeAt(paths);
        isRedraw = (isRedraw) || (node == null) || (node.getChildCount() == 0);

        if (isRedraw) {
            new ItemLoadTask(this, node).runSeriallyAsyncTask();
        } else {
            adapter.expandPath(paths);
        }
    }

    /**
     * The optional argument defaults to true; a reload goes through ViewReloadTask, while a node
     * whose children are loaded can be rebound and expanded directly.
     */
    @ScriptAllowed
    public void expandSelected(Object... data) {
        Utils.checkArgumentsCount("ExpandSelected", data, 0, 1);

        boolean isRedraw = Utils.getBooleanArgument(data, 0, true);
        if (selectedNode == null) {
            return;
        }

        isRedraw = (isRedraw) || (selectedNode.getChildCount() == 0);
        if (isRedraw) {
            new ViewReloadTask(this).runSeriallyAsyncTask();
        } else {
            CachedListItem selectedItem = (CachedListItem) selectedNode.getData();
            if (selectedItem != null) {
                selectedItem.rebind(selectedItem.getDataObject());
            }

            adapter.expandNode(selectedNode);
        }
    }

    /**
     * Opening objects, screen size, handler, web view and activity all come from parentView, which
     * must be set by createView or Refresh first.
     */
    @Override
    public void openXoneObject(Context context, View v, IXoneObject selectedObject, String contentsProp, boolean isListOnInstances, int nInstance) {
        parentView.openXoneObject(context, v, selectedObject, contentsProp, isListOnInstances, nInstance);
    }

    @Override
    public PropertyDescriptor getCssItem() {
        return cssItem;
    }

    @Override
    public IXoneObject getDataObject() {
        return dataObject;
    }

    @Override
    public String getPropName() {
        return propName;
    }

    @Override
    public int getScreenHeight() {
        return parentView.getScreenHeight();
    }

    @Override
    public int getScreenWidth() {
        return parentView.getScreenWidth();
    }

    /**
     * Resolves the selected row's object in this order: an IXoneView's own object, an
     * ObjectListView's selection, the parent IXoneView's object, and finally a lookup of the
     * view's row id in the contentsProp collection. Returns null when nothing is selected.
     */
    public IXoneObject getSelectedObject() {
        IXoneObject result = null;

        if (selectedView instanceof IXoneView) {
            result = ((IXoneView) selectedView).getDataObject();
        } else if (selectedView instanceof ObjectListView) {
            ObjectListView listView = (ObjectListView) selectedView;
            result = listView.getSelectedObject();
        } else if (selectedView != null) {
            ViewParent parent = selectedView.getParent();

            if (parent instanceof IXoneView) {
                result = ((IXoneView) parent).getDataObject();
            } else {
                Object rowId = EditInPelmeVio.getRowId(selectedView);
                result = EditInPelmeVio.getCollectionItem(getDataObject(), contentsProp, rowId);
            }
        }

        return result;
    }

    /**
     * Uses the list view's own selection when available; otherwise the field name is the tag of
     * the selected view, or of its parent when the view is a plain child.
     */
    public String getSelectedProperty() {
        String result = null;

        if (selectedView == null) {
            return result;
        }

        if (selectedView instanceof ObjectListView) {
            try {
                result = ((ObjectListView) selectedView).getSelectedProperty();
            } catch (Exception e) {
                ErrorReporter.report(uiHandler, "", e, getDataObject().getOwnerApp());
                result = null;
            }
        } else if (selectedView instanceof IXoneView) {
            result = (String) selectedView.getTag();
        } else {
            result = (String) ((View) selectedView.getParent()).getTag();
        }

        return result;
    }


    public View getSelectedView() {
        return selectedView;
    }

    /**
     * Returns the parent's current handler, not the uiHandler field captured at creation.
     */
    @Override
    public Handler getUiHandler() {
        return parentView.getUiHandler();
    }

    @Override
    public WebView getWebView() {
        return parentView.getWebView();
    }

    @Override
    public ScreenController getXoneActivity() {
        return parentView.getXoneActivity();
    }

    @Override
    public boolean isCreated() {
        return created;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @ScriptAllowed
    public boolean isSelectedItemExpanded() {
        return selectedNode == null ? false : selectedNode.isExpanded();
    }

    @Override
    public void setFullScreenMode(boolean enabled, boolean fromJavascript) {

    }

    /**
     * Ignored unless the adapter reports itself expanded; otherwise selects the checkbox without a
     * touch and runs invokeMethod with the new checked state as the single argument.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!adapter.isExpanded()) {
            return;
        }

        setViewActivated(buttonView, false);
        invokeMethod(new Object[]{isChecked}, true);
    }

    /**
     * Routes a click by view kind. Buttons dispatch their view action with the parent's scroll
     * offsets. Row cells run their field's method through runNodeAction. The caption action opens
     * its link in the background and then refreshes the page; unlike the other routes, it skips
     * the adapter's expanded check. Any other view dispatches a row event on this view's object.
     * parentView must be a View for the scroll offsets.
     */
    @Override
    public void onClick(View v) {
        try {
            if (v instanceof XOneButton) {
                if (!adapter.isExpanded()) {
                    return;
                }

                setSelectedTreeNode(v);

                if (actionHandler == null) {
                    return;
                }

                XOneButton button = (XOneButton) v;
                IXoneObject object = button.getDataObject();
                // Buttons may carry an XoneBaseView wrapper; actions run on the object it wraps.
                object = object instanceof XoneBaseView
                        ? ((XoneBaseView) object).getDataObject()
                        : object;

                int scrollX = ((View) parentView).getScrollX();
                int scrollY = ((View) parentView).getScrollY();

                actionHandler.dispatchViewAction(object,
                        null,
                        (XOneButton) v,
                        scrollX,
                        scrollY);
            } else {
                if (v instanceof IXoneView) {
                    if (!adapter.isExpanded()) {
                        return;
                    }

                    Object item = XoneBaseActivity.getRowKey(v);
                    if (item != null) {
                        runNodeAction(item, (String) v.getTag(), v);
                    }
                } else if (v.getId() == ResIds.captionAction) {
                    View outerView = (View) v.getParent();
                    String viewTag = (String) outerView.getTag();
                    IXoneObject object = ((IXoneView) outerView).getDataObject();
                    object = object instanceof XoneBaseView
                            ? ((XoneBaseView) object).getDataObject()
                            : object;
                    final XoneBaseActivity xoneBaseActivity = getBaseActivity();
                    final IXoneObject baseObject = object;

                    AsyncTaskRunner.AsyncCallback callback = new AsyncTaskRunner.AsyncCallback() {
                        @Override
                        public void onError(Exception e) {
                            ErrorReporter.report(xoneBaseActivity.getHandler(),
                                    "",
                                    e,
                                    xoneApp.getAppData());
                        }

                        @Override
                        public void onRun() {
                            // The caption's key-link view is selected first so the link action
                            // runs with that row's field selected.
                            View keyLink = Utils.findViewByIdRecursive(v, ResIds.keyLink);
                            if (keyLink == null) {
                                return;
                            }

                            setViewActivated(keyLink, false);

                            int scrollX = ((View) parentView).getScrollX();
                            int scrollY = ((View) parentView).getScrollY();

                            xoneBaseActivity.saveScrollPosition(scrollX, scrollY);
                            xoneBaseActivity.executeLinkAction(viewTag, baseObject);
                        }

                        @Override
                        public void onResult() throws InterruptedException, ParseException {
                            xoneBaseActivity.refreshContents();
                        }

                        @Override
                        public void onDone() {
                            ActionCallbacks.defaultOnDone(this);
                        }
                    };
                    new AsyncTaskRunner(callback)
                            .start();
                } else {
                    if (!adapter.isExpanded()) {
                        return;
                    }

                    if (actionHandler != null) {
                        int scrollX = ((View) parentView).getScrollX();
                        int scrollY = ((View) parentView).getScrollY();

                        actionHandler.dispatchRowEvent(
                                dataObject,
                                this,
                                contentsProp,
                                v,
                                scrollX,
                                scrollY);
                    }
                }
            }
        } catch (Exception e) {
            reportError(e);
        }
    }

    /**
     * Tracks in-row editing. A row text editor gaining focus selects its field, optionally clears
     * its text, and switches to edit style. Losing focus captures the text on the UI thread and
     * writes it in the runner's onResult, saving only when isCancelled (autoSave) is true, and the
     * wrapped object too. A row edit field only changes selection and style. Nothing happens while
     * the activity is closing or the adapter is not expanded.
     */
    @Override
    public void onFocusChange(final View v, boolean hasFocus) {
        try {
            if (parentView.getXoneActivity().isClosing()) {
                return;
            }

            if (!adapter.isExpanded()) {
                return;
            }

            int scrollX = ((View) parentView).getScrollX();
            int scrollY = ((View) parentView).getScrollY();

            final XoneBaseActivity activity = getBaseActivity();
            IXoneObject xoneObject = XoneBaseActivity.getViewDataObject(v);
            if (xoneObject == null) {
                Utils.log("SamplePerformanceTests", "No data object in EditInPelmeVio.onFocusChange()");
                return;
            }

            if (v.getId() == ResIds.rowEditText) {
                final String fieldName = EditInPelmeVio.getContainerTag(v);

                FieldStyle fieldStyle = new FieldStyle(xoneObject,
                        fieldName,
                        1);

                if (hasFocus) {
                    // Only the string "true" in any case turns this on; the listener is detached
                    // so the cleared text is not handled as a focus change.
                    if (Boolean.parseBoolean(xoneObject.FieldPropertyValue(fieldName, "clear-on-edit"))) {
                        EditText editText = (EditText) v;
                        editText.setOnFocusChangeListener(null);
                        editText.setText("");
                        editText.setOnFocusChangeListener(this);
                    }

                    activity.setSelectedProperty(fieldName);
                    activity.setSelectedView(null);
                    activity.saveScrollPosition(scrollX, scrollY);

                    AttributeUtils.applyEditState(getContext(), (EditText) v, fieldStyle, true);
                } else {
                    // The text is read before the runner starts, so later edits in the field do
                    // not change the value written.
                    final String enteredText = ((EditText) v).getText().toString();
                    final IXoneObject value = xoneObject;

                    AttributeUtils.applyEditState(getContext(), (EditText) v, fieldStyle, false);

                    AsyncTaskRunner.AsyncCallback callback = new AsyncTaskRunner.AsyncCallback() {
                        @Override
                        public void onRun() {
                            ActionCallbacks.defaultOnRun(this);
                        }

                        @Override
                        public void onResult() {
                            IXoneObject baseObject = value instanceof XoneBaseView
                                    ? ((XoneBaseView) value).getDataObject() : null;

                            activity.applyFieldValue(value,
                                    fieldName,
                                    new String[]{enteredText},
                                    false);

                            if (XOneMultiLevelExpandView.this.isCancelled()) {
                                value.Save();
                                if (baseObject != null) {
                                    activity.applyFieldValue(baseObject,
                                            fieldName,
                                            new String[]{enteredText},
                                            false);
                                    baseObject.Save();
                                }
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            activity.handleError(e);
                        }

                        @Override
                        public void onDone() {
                            ActionCallbacks.defaultOnDone(this);
                        }
                    };

                    new AsyncTaskRunner(callback)
                            .runSeriallyAsyncTask();

                }
            } else {
                if (v.getId() == ResIds.rowEditField) {
                    String tag = (String) v.getTag();
                    FieldStyle fieldStyle = new FieldStyle(xoneObject,
                            tag,
                            1);

                    if (hasFocus) {
                        activity.setSelectedProperty(tag);
                        activity.setSelectedView(null);
                        activity.saveScrollPosition(scrollX, scrollY);

                        AttributeUtils.applyEditState(getContext(), (EditText) v, fieldStyle, true);
                    } else {
                        AttributeUtils.applyEditState(getContext(), (EditText) v, fieldStyle, false);
                    }
                }
            }
        } catch (Exception e) {
            reportError(e);
        }
    }

    /**
     * Handles long presses on buttons only, running their "onlongclick" event in the background
     * and returning true once the runner starts; every other view, or a failure, returns false.
     * Clearing the focused view first makes an active editor lose focus before the event runs.
     */
    @Override
    public boolean onLongClick(final View v) {
        try {
            if (v instanceof XOneButton) {
                if (!adapter.isExpanded()) {
                    return false;

                }

                setSelectedTreeNode(v);

                if (actionHandler == null) {
                    return false;
                }

                final XOneButton onButton = (XOneButton) v;
                IXoneObject obj = onButton.getDataObject();
                obj = obj instanceof XoneBaseView ? ((XoneBaseView) obj).getDataObject() : obj;

                final int scrollX = ((View) parentView).getScrollX();
                final int scrollY = ((View) parentView).getScrollY();
                final IXoneObject internalObject = obj;
                final XoneBaseActivity xoneBaseActivity = getBaseActivity();
                final String tag = (String) onButton.getTag();

                View rootView = onButton.getRootView();
                if (rootView != null) {
                    View currentView = rootView.findFocus();
                    if (currentView != null) {
                        currentView.clearFocus();
                    }
                }

                // The button is re-enabled here when no event runs and in onError; a running event's
                // task re-enables it when it ends.
                onButton.setClickable(false); //Evitamos dobles clicks hasta teminar de procesar

                AsyncTaskRunner.AsyncCallback callback = new AsyncTaskRunner.AsyncCallback() {
                    @Override
                    public void onResult() throws InterruptedException, ParseException {
                        xoneBaseActivity.refreshContents();
                    }

                    @Override
                    public void onRun() {

                        // A button without a field tag or data object has no event to run, so it
                        // is made clickable again and the long press ends.
                        if (StringUtils.isEmpty(tag)) {
                            onButton.setClickable(true);
                            return;
                        }

                        if (internalObject == null) {
                            Utils.log("SampleAndroidFramework", "EditInPelmeVio onClick(): Empty data object");
                            onButton.setClickable(true);
                            return;
                        }

                        if (xoneBaseActivity.getSelectedView() != null) {
                            // Soft-input flags are applied to the view the activity had selected
                            // before this button takes over the selection.
                            PageContainerView.applySoftInputFlags(xoneBaseActivity.getSelectedView(),
                                    internalObject,
                                    tag);
                        }

                        xoneBaseActivity.setSelectedProperty(tag);
                        xoneBaseActivity.setSelectedView(v);
                        xoneBaseActivity.saveScrollPosition(scrollX, scrollY);

                        SoundManager2.playFile(onButton.getSound());

                        // Ejecutamos el evento
                        BindingList eventListener = internalObject.getEventCallback("onlongclick", tag);
                        if (eventListener == null) {
                            onButton.setClickable(true);
                            return;
                        }

                        // The event reaches the script as a single named argument "e".
                        EventOnClick event = new EventOnClick(internalObject.getOwnerApp(), internalObject, tag);
                        Object[] params = new Object[]{new KeyValue("e", event)};

                        EventCallbackAsyncTask task = new EventCallbackAsyncTask(xoneBaseActivity,
                                internalObject,
                                xoneBaseActivity.getHandler(),
                                eventListener,
                                params,
                                onButton,
                                null);

                        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    }

                    @Override
                    public void onError(Exception e) {
                        //Restauramos el boton
                        onButton.setClickable(true);
                        ErrorReporter.report(xoneBaseActivity.getHandler(),
                                "",
                                e,
                                xoneApp.getAppData());
                    }

                    @Override
                    public void onDone() {
                        ActionCallbacks.defaultOnDone(this);
                    }
                };

                new AsyncTaskRunner(callback)
                        .start();
                return true;
            }
        } catch (Exception e) {
            reportError(e);
        }

        return false;
    }

    /**
     * Consumes the fling once the last row is fully visible; with 10 rows, a last fully visible
     * position of 9 returns true. Otherwise the default handling runs, and without a recycler or
     * linear layout manager the fling is not consumed.
     */
    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        if (recyclerView == null) {
            return false;
        }

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (!(layoutManager instanceof LinearLayoutManager)) {
            return false;
        }

        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        if (recyclerView.getAdapter() != null &&
                recyclerView.getChildCount() >= 0 &&
                linearLayoutManager.findLastCompletelyVisibleItemPosition() == recyclerView.getAdapter().getItemCount() - 1) {
            return true;
        }

        return super.onNestedFling(target, velocityX, velocityY, consumed);
    }

    @Override
    public void openXoneObjectInBackground(Context context, View v, IXoneObject selectedObject, String directLink, boolean isShowDialog, int nInstance) {
        parentView.openXoneObjectInBackground(context, v, selectedObject, directLink, isShowDialog, nInstance);
    }

    /**
     * Posts the full rebind to the UI thread because it ends with notifyDataSetChanged.
     */
    @ScriptAllowed
    @Keep
    public void refreshAllItems() {
        post(this::refreshTree);
    }

    /**
     * Rebinds one row chosen by a path of child indexes, walked from the root, and posts an
     * adapter update for its position. An index past the end of a level ends the call silently. A
     * negative position skips the adapter update, but the data stays rebound.
     */
    @ScriptAllowed
    @Keep
    public void refreshItem(Object... path) {
        Utils.checkNotNullArguments("RefreshItem", path);
        Utils.checkArgumentsCount("RefreshItem", path, 1, -1);

        int[] paths = new int[path.length];
        for (int x = 0; x < path.length; x++) {
            paths[x] = NumberUtils.parseInt(path[x].toString());
        }

        ExpandItem node = adapter.getRoot();
        for (int p : paths) {
            List<ExpandItem> children = node.getChildren();
            if (p >= children.size()) {
                return;
            }

            node = children.get(p);

        }

        if (node == null) {
            return;
        }

        CachedListItem data = (CachedListItem) node.getData();
        if (data == null) {
            return;
        }

        IXoneObject object = data.getDataObject();
        try {
            data.rebind(object);
        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e);
        }

        int position = node.getPosition();
        if (position < 0) {
            return;
        }

        post(() -> refreshPositionsAt(position));
    }

    @Override
    public void setExternalEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                super.setNestedScrollingEnabled(true);
            } else {
                nestedScrollHelper.setNestedScrollingEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the selection to the tree node holding the view's object; if either is missing, the
     * previous selection is kept.
     */
    public void setSelectedTreeNode(View nodeView) {
        IXoneObject selectedObject = XoneBaseActivity.getViewDataObject(nodeView);

        if (selectedObject == null) {
            return;
        }

        ExpandItem foundItem = adapter.getNodeForObject(selectedObject);
        if (foundItem != null) {
            selectedNode = foundItem;
        }
    }

    @Override
    public void setSelectedView(View selectedView) {
        setViewActivated(selectedView, true);
    }

    /**
     * Nested scroll start and stop go to the framework on Lollipop and above, and to the helper
     * below it.
     */
    @Override
    public boolean startNestedScroll(int axes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return super.startNestedScroll(axes);
        }

        return nestedScrollHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.stopNestedScroll();
            return;
        }

        nestedScrollHelper.stopNestedScroll();
    }

    /**
     * Rebinds every row, then redraws all of them; failures are reported.
     */
    public void refreshTree() {
        try {
            refreshNodeTree(adapter.getRoot());
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            reportError(e);
        }
    }

    @Override
    public List<WebView> getWebViewVideoPlayers() {
        return null;
    }

    /**
     * The optional argument defaults to false here, unlike expandSelected. A collapsed node
     * expands directly, or through ViewSyncTask when a reload is asked for or it has no children.
     * An expanded node is rebound and collapsed.
     */
    @ScriptAllowed
    public void toggleSelected(Object... data) {

        Utils.checkArgumentsCount("ToggleSelected", data, 0, 1);

        boolean isRedraw = Utils.getBooleanArgument(data, 0, false);
        if (selectedNode == null) {
            return;
        }

        if (!selectedNode.isExpanded()) {
            isRedraw = (isRedraw) || (selectedNode.getChildCount() == 0);

            if (isRedraw) {
                new ViewSyncTask(this).runSeriallyAsyncTask();
            } else {
                adapter.expandNode(selectedNode);
            }
        } else {
            CachedListItem selectedItem = (CachedListItem) selectedNode.getData();
            if (selectedItem != null) {
                selectedItem.rebind(selectedItem.getDataObject());
            }

            adapter.collapseNode(selectedNode);
        }
    }

    /**
     * Unwraps an XoneBaseView, finds the first node holding an equal object, rebinds it, and posts
     * an update for its row; objects not in the tree are ignored.
     */
    public void refreshObject(IXoneObject value) {

        if (value instanceof XoneBaseView) {
            value = ((XoneBaseView) value).getDataObject();
        }

        ExpandItem node = findNodeByObject(adapter.getRoot(), value);

        if (node == null) {
            return;
        }

        CachedListItem internalItem = (CachedListItem) node.getData();

        if (internalItem == null) {
            return;
        }

        internalItem.rebind(value);

        int position = node.getPosition();

        post(() -> refreshPositionsAt(position));
    }

    /**
     * Returns true only when the node's object defines the named script node and its task has been
     * started; callers then skip their own expand or collapse.
     */
    public final boolean runNodeEvent(ExpandItem node, String nodeName) {
        CachedListItem data = (CachedListItem) node.getData();
        IXoneObject object = data.getDataObject();
        if (object.GetNode(nodeName) != null) {
            XoneBaseActivity xoneBaseActivity = getBaseActivity();

            new ExecuteNodeTask.Builder2()
                    .setPage(xoneBaseActivity)
                    .setXoneObject(object)
                    .setHandler(xoneBaseActivity.getHandler())
                    .setMethodName(nodeName)
                    .build().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            return true;
        }

        return false;
    }

    /**
     * Pre-order search by equals, returning the first match; value must be non-null, and the
     * root's null data is skipped.
     */
    public ExpandItem findNodeByObject(ExpandItem root, IXoneObject value) {
        if (root == null) {
            return null;
        }

        CachedListItem cachedItem = (CachedListItem) root.getData();
        if ((cachedItem != null) && (value.equals(cachedItem.getDataObject()))) {
            return root;
        }

        for (ExpandItem item : root.getChildren()) {
            ExpandItem foundItem = findNodeByObject(item, value);
            if (foundItem != null) {
                return foundItem;
            }
        }

        return null;
    }

    /** Scripts run on this view through invokeMethod and invokeFunction only. */
    @Override
    public void executeScript(String script, String callLocation, boolean sensitive) {
    }

    /**
     * Works like invokeFunction, except that the event name is the selected field's name; the
     * local propName shadows the field of the same name.
     */
    @Override
    public synchronized void invokeMethod(final Object[] args, boolean eval) {
        try {
            final String propName = getSelectedProperty();
            final IXoneObject value = getSelectedObject();

            if (value == null) {
                return;
            }

            new AsyncTaskRunner(new AsyncTaskRunner.AsyncCallback() {
                @Override
                public void onError(Exception e) {
                    reportError(e);
                }

                @Override
                public void onRun() {
                    try {
                        refreshObject(value);
                    } catch (Exception e) {
                        reportError(e);
                    }
                }

                @Override
                public void onResult() {
                    runCallback(value, propName, args);
                }

                @Override
                public void onDone() {
                    ActionCallbacks.defaultOnDone(this);
                }
            }).start();
        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * Takes an array of index paths, drops repeats (e.g. [[0], [0], [1, 2]] keeps two), and
     * rebinds each row it finds. Paths that run past a level, and rows without data or position,
     * are skipped, not fatal. All found positions are refreshed in one posted update.
     */
    @ScriptAllowed
    @Keep
    public void refreshItem(NativeArray array) {
        List<int[]> paths = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            NativeArray jsArray = (NativeArray) array.get(i);
            int[] path = new int[jsArray.size()];
            for (int x = 0; x < jsArray.size(); x++) {
                path[x] = NumberUtils.parseInt(jsArray.get(x).toString());
            }

            if (!containsPath(paths, path)) {
                paths.add(path);
            }
        }

        List<Integer> positions = new ArrayList<>();
        for (int[] path : paths) {
            ExpandItem node = adapter.getRoot();
            for (int p : path) {
                List<ExpandItem> children = node.getChildren();
                if (p >= children.size()) {
                    node = null;
                    break;
                }

                node = children.get(p);

            }

            if (node == null) {
                continue;
            }

            CachedListItem data = (CachedListItem) node.getData();
            if (data == null) {
                continue;
            }

            IXoneObject object = data.getDataObject();
            try {
                data.rebind(object);
            } catch (Exception e) {
                throw ExceptionWrapper.wrap(e);
            }

            int position = node.getPosition();
            if (position < 0) {
                continue;
            }

            positions.add(position);
        }

        post(() -> refreshPositions(positions));

    }
}
