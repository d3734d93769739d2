/*
 * Shows the rows of a data object's contents collection as a list, with an optional toolbar header
 * (add and refresh buttons) and a footer that shows loading, no-data or more-rows state.
 * createView reads the property and collection attributes once, builds the toolbar, footer and
 * PageListAdapter, then calls loadRecords; later Refresh calls re-read sizes and masks and reload
 * through refreshState. Loading runs in a ContentLoader whose Future is kept in loadTask, so
 * deferLoadIfBusy can cancel or re-post a reload and onDetachedFromWindow can stop it. Taps, long
 * presses and row widgets run script callbacks, contents nodes or the item editor on background
 * tasks. Row positions from the ListView include the toolbar header, so headerOffset is subtracted
 * before any collection index is used.
 */
package com.pelvera.android.framework.views;

import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;

import app.data.PageListAdapter;
import app.events.BindingList;
import app.pelmevio.EditInPelmeVio;
import app.data.KeyValue;
import app.task.ViewUtils;
import app.list.CachedListItem;
import app.list.ColumnMaps;
import app.list.ContentPropertyUtils;
import collections.CollectionHelper;
import dialogs.DialogFactory;
import activitysupport.ErrorReporter;
import errors.ExceptionWrapper;
import helpers.BitmapLoader;
import utils.NumberUtils;
import utils.StringUtils;
import app.fields.FieldHelper;
import app.task.ContentLoader;
import app.task.ExecuteNodeTask;
import app.data.AttributeUtils;
import app.data.BoxStyle;
import app.callbacks.DragDropListener;
import dragdrop.DropHandler;
import layout.LayoutNode;
import layout.ViewLayout;
import config.ConfigSource;
import tasks.ActionCallbacks;
import tasks.AsyncTaskRunner;
import threading.UiThreadRunner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.pelvera.android.framework.AppStrings;
import com.pelvera.android.framework.ResDrawables;
import com.pelvera.android.framework.ResIds;
import com.pelvera.android.framework.ResLayouts;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventOnContentItemClick;
import com.pelvera.android.script.events.EventOnDrop;
import com.pelvera.android.script.events.EventParamObject;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Future;

import activitysupport.Cancelable;
import activitysupport.ObjectListView;
import activitysupport.PropertyDescriptor;
import activitysupport.Ready;
import activitysupport.ScreenController;
import activitysupport.WebInteractionListener;
import activitysupport.XmlNode;
import activitysupport.XoneBaseView;
import activitysupport.AppContext;
import activitysupport.ListItemUtils;

import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;

/**
 * List view that shows the contents collection of a property, with an optional
 * toolbar header and a loading / no data footer.
 */
@ScriptAllowed
public final class XOneContentNormalView extends ListView implements AdapterView.OnItemClickListener,
        View.OnClickListener, DropHandler, AdapterView.OnItemLongClickListener, ObjectListView, Cancelable,
        IXoneView, WebInteractionListener, NestedScrollingChild,
        AbsListView.OnScrollListener, Ready {
    /**
     * Set through setRecordsEof; refreshState(boolean) reads it to choose between hiding the
     * footer (no more pages) and leaving it visible for a further page.
     */
    public boolean recordsEof;
    /**
     * True if we are loading the list
     */
    public boolean listViewRefreshing;
    public WebInteractionListener host;
    /**
     * Macro names from the contents node's "macros" attribute, split on ';'; loadRecords applies
     * them to the contents collection before each load. Null when the attribute is empty or
     * unreadable.
     */
    public String[] macros;
    /**
     * Key of the row last long-pressed: the row view's tag when it has one, otherwise the Integer
     * position minus headerOffset. The menu actions and confirmDeleteItem read it, and a delete
     * sets it back to null.
     */
    public Object pendingKey;
    /**
     * Page size passed to every ContentLoader; createView reads it from "records-limit" with 20 as
     * the default.
     */
    public int recordsLimit;
    /**
     * Bit set for the long-press menu: 0x200 adds Open, 2 adds Edit, 4 adds Delete. 255 is used
     * whenever no mask is given or it is not an integer.
     */
    public int editMask;
    public Handler uiHandler;
    public XoneBaseActivity activity;
    public String mask;
    /**
     * Set only at the very end of createView, so a createView that returns early (hidden control)
     * or throws leaves it false and the next Refresh runs createView again.
     */
    public boolean created;
    public PropertyDescriptor cssItem;
    public LayoutNode displayProp;
    public boolean showNoData;
    public String noDataText;
    public boolean showLoading;
    public String loadingText;
    public Typeface loadingTypeface;
    public String loadingAlign;
    public String cellBackgroundImage;
    public boolean fixedBottom;
    /**
     * Reload posted to uiHandler by deferLoadIfBusy while an earlier load is still running;
     * removed again when a newer reload replaces it or the earlier load has finished.
     */
    public DeferredLoadTask deferredLoad;
    public View toolbar;
    public IXoneCollection collection;
    public int cellWidth;
    public int cellHeight;
    public int parentWidth;
    public int parentHeight;
    public int noDataFontSize;
    public Typeface noDataTypeface;
    public String noDataAlign;
    public boolean autoSave;
    /**
     * Last scroll state from the OnScrollListener; 0 is the platform's idle state, which
     * isScrollInProgress tests for.
     */
    public int scrollState;
    public EditInPelmeVio actionHandler;
    public IXoneObject dataObject;
    public String contentsName;
    public String propName;
    /**
     * Bit 1 allows adding rows, bit 2 allows viewing them; Refresh and createView build it from
     * read-only and "allow-view", and isEditDisabled and the toolbar add button test it.
     */
    public int maskEdit;
    public PageListAdapter listAdapter;
    /**
     * Index of the selected row in the contents collection, without the header row; restoreScroll
     * adds headerOffset back to get the list position. -1 means no selection.
     */
    public int selectedIndex;
    public boolean showSelectedItem;
    /**
     * From "rebuild-layout-on-refresh"; when true each Refresh rebuilds the collection layout and
     * deferLoadIfBusy cancels a running load instead of deferring a new one.
     */
    public boolean rebuildLayoutOnRefresh;
    /**
     * Row view the user last worked with (set through selectView); handleIntent, invokeFunction,
     * setDateTime and the getSelected methods act on it, delegating to it when it is itself an
     * ObjectListView.
     */
    public View selectedView;
    /**
     * 1 when the toolbar was added as a list header, else 0; subtracted from ListView positions to
     * get collection indexes.
     */
    public int headerOffset;
    /**
     * Future of the current ContentLoader run, set by loadRecords and getMoreRecords;
     * deferLoadIfBusy inspects it and onDetachedFromWindow cancels it.
     */
    public Future loadTask;
    public LinearLayout footerView;
    /**
     * Row count reported through setLastIndexObjectView; 0 makes refreshState(boolean) show the
     * no-data footer.
     */
    public int lastIndex;
    /**
     * From "load-async"; chooses executeAsync over runSeriallyAsyncTask for every ContentLoader
     * this view starts.
     */
    public boolean loadAsync = false;
    /**
     * Performs nested scrolling below API 21, where ListView lacks the platform support; the
     * nested scroll methods below switch on the SDK level.
     */
    public final NestedScrollingChildHelper nestedScrollHelper = new NestedScrollingChildHelper(this);

    public XOneContentNormalView(Context context) {
        super(context);
    }

    /**
     * Gives the toolbar a top-to-bottom gradient background with a stroked border and sets its
     * child gravity from the collection's toolbar-* attributes. Returns at once when there is no
     * toolbar.
     */
    private static void styleToolbar(IXoneCollection coll, View mToolbar) {
        AppContext app = xoneApp.getInstance();
        if (mToolbar == null)
            return;

        String start = coll.CollPropertyValue("toolbar-bgcolor");
        String stop = coll.CollPropertyValue("toolbar-forecolor");
        String align = AttributeUtils.valueOrDefault(coll.CollPropertyValue("toolbar-align"), "left");
        int borderWidth = Utils.parseIntOrDefault(coll.CollPropertyValue("toolbar-border-width"), 2);

        // Colour list: "toolbar-bgcolor" split on commas when set; otherwise plain white, or the
        // app's gradient string split on commas. For example "#FF0000,#0000FF" gives a red-to-blue
        // gradient.
        String[] colors = TextUtils.isEmpty(start) ? (app.usePlainToolbar() ? new String[]{"#FFFFFF"} : app.getToolbarGradient().split(",")) : start.split(",");
        // Border colour defaults to the app's toolbar border colour and is replaced by
        // "toolbar-forecolor" when that is set.
        int colorTo = app.getToolbarBorderColor();

        if (!TextUtils.isEmpty(stop))
            colorTo = Color.parseColor(stop);

        List<Integer> colorGrads = new ArrayList<>();
        try {
            for (String color : colors) {
                colorGrads.add(Color.parseColor(color));
            }
        } catch (Exception ignored) {
            colorGrads.add(Color.WHITE);
        }

        // A colour string of only commas, such as ",,", splits into no entries; white keeps the
        // gradient from being empty.
        if (colorGrads.isEmpty()) {
            colorGrads.add(Color.WHITE);
        }

        // A single colour is paired with the app's gradient end colour, or with itself for a flat
        // fill, so the gradient always has two or more colours.
        if (colorGrads.size() == 1) {
            if (TextUtils.isEmpty(app.getToolbarGradientEnd())) {
                colorGrads.add(colorGrads.get(0));
            } else {
                colorGrads.add(Color.parseColor(app.getToolbarGradientEnd()));
            }
        }

        int[] gradColors = new int[colorGrads.size()];
        for (int idx = 0; idx < colorGrads.size(); idx++) {
            gradColors[idx] = colorGrads.get(idx);
        }

        // The cast requires the toolbar to be a LinearLayout; any alignment other than "center" or
        // "right" falls back to start.
        if (TextUtils.equals(align, "center")) {
            ((LinearLayout) mToolbar).setGravity(Gravity.CENTER);
        } else if (TextUtils.equals(align, "right")) {
            ((LinearLayout) mToolbar).setGravity(Gravity.END);
        } else {
            ((LinearLayout) mToolbar).setGravity(Gravity.START);
        }

        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradColors);
        gd.setCornerRadii(new float[]{4, 4, 4, 4, 4, 4, 4, 4});
        gd.setCornerRadius(4);
        gd.setShape(GradientDrawable.RECTANGLE);
        // The stroke width also becomes the toolbar padding below, so the buttons sit inside the
        // border. With no "toolbar-border-width" both are 2 px.
        gd.setStroke(borderWidth, colorTo);

        mToolbar.setBackground(gd);
        mToolbar.setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
    }

    /**
     * Looks up the property's "contents" attribute, then the "macros" attribute of that contents
     * node in the owner collection, and splits it on ';' ("a;b" gives ["a","b"]). Returns null for
     * null input, an empty attribute or any exception, which is printed.
     */
    private static String[] getMacros(IXoneObject dataObject, String propertyName) {
        if (dataObject == null || propertyName == null)
            return null;

        try {
            String objContents = dataObject.FieldPropertyValue(propertyName, "contents");
            String strMacros = dataObject.getOwnerCollection().NodePropertyValue("contents", objContents, "macros");

            if (TextUtils.isEmpty(strMacros))
                return null;

            return strMacros.split(";");
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Climbs the parents of a view until one is a ListView and returns the row's position in it.
     * This position counts header rows, so callers subtract headerOffset. Returns -1 when no
     * ListView ancestor exists.
     */
    public static int findItemPosition(View v) {
        ViewParent parent = v.getParent();

        if (parent instanceof ListView) {
            return ((ListView) parent).getPositionForView(v);
        }

        if (v.getParent() != null)
            return findItemPosition((View) v.getParent());

        return -1;
    }

    /**
     * Returns the view itself or its nearest ancestor that implements IXoneView, or null when none
     * is found or the view is null.
     */
    public static IXoneView findXoneView(View v) {
        if (v == null)
            return null;

        if (v instanceof IXoneView)
            return (IXoneView) v;

        ViewParent parent = v.getParent();

        if (parent instanceof View) {
            return findXoneView((View) parent);
        }

        return null;
    }

    /**
     * Looks a row up by its id; any exception from the collection becomes null.
     */
    public static IXoneObject getObject(IXoneCollection coll, String ivObjid) {
        try {
            return coll.get(ivObjid);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Fetches a named contents collection; any exception becomes null, which callers treat as a
     * missing collection.
     */
    public static IXoneCollection getContents(IXoneObject dataObject, String strContentsName) {
        try {
            return dataObject.Contents(strContentsName);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Reads a string resource through the view's context.
     */
    private String getResString(int resId) {
        return getContext().getString(resId);
    }

    /**
     * Casts the application context; the application object must implement AppContext.
     */
    private AppContext getApp() {
        return (AppContext) getContext().getApplicationContext();
    }

    private XoneBaseActivity getBaseActivity() {
        return (XoneBaseActivity) getActivity();
    }

    /**
     * Reads the property's "contents" attribute, the name of the collection listed here; null
     * until dataObject and propName are both set.
     */
    private String getContentsNameFromProperty() {
        if (dataObject == null || propName == null)
            return null;

        return dataObject.FieldPropertyValue(propName, "contents");
    }


    @Override
    public void registerView(View v) {

    }

    /**
     * Uses the divider image when one loads, else the divider colour, else no drawable; the height
     * is in dp with 4 as the default, so "2" gives 2 dp converted to pixels.
     */
    private void applyDivider() {
        final int divHeight = NumberUtils.toIntOrDefault(dataObject.FieldPropertyValue(propName, "divider-height"), 4);
        final Drawable dividerImage = getDividerBackgroundImage();

        setDivider(dividerImage == null ? getDividerBackgroundColor() : dividerImage);
        setDividerHeight((int) Utils.dpToPx(getContext(), divHeight));
    }

    /**
     * Empty "divider-color" gives null; a colour that fails to parse falls back to 0, which is
     * fully transparent.
     */
    private Drawable getDividerBackgroundColor() {
        final String color = dataObject.FieldPropertyValue(propName, "divider-color");

        if (TextUtils.isEmpty(color))
            return null;

        return new ColorDrawable(StringUtils.parseColor(color, 0));
    }

    /**
     * Resolves "divider-background" against the app's path and decodes it at full size; returns
     * null when the path is empty, cannot be resolved or the bitmap does not decode.
     */
    private Drawable getDividerBackgroundImage() {
        final String filePath = dataObject.FieldPropertyValue(propName, "divider-background");

        if (TextUtils.isEmpty(filePath))
            return null;

        final xoneApp app = xoneApp.getInstance();
        String attachedImage = Utils.buildPathInternal(app.getAppPath(), app.getAppName(), filePath, false, 2);

        if (TextUtils.isEmpty(attachedImage)) {
            return null;
        }

        final Bitmap bm = BitmapLoader.loadBitmap(attachedImage, 0, 0, false);

        if (bm == null) {
            return null;
        }

        return new BitmapDrawable(getResources(), bm);
    }

    /**
     * Returns -1 when the collection has no selected-item node or show-selected-item is off;
     * otherwise "selected-item-start-index", default 0. Collection errors are rethrown wrapped.
     */
    private int getSelectedItemStartIndex() {
        if (!hasCollectionSelection()) {
            return -1;
        }

        try {
            String start = collection.CollPropertyValue("selected-item-start-index");
            return NumberUtils.toIntOrDefault(start, 0);
        } catch (Exception ex) {
            throw ExceptionWrapper.wrap(ex);
        }
    }

    /**
     * Asks the user to confirm deleting the pending item
     */
    private void showDeleteDialog() {
        // The dialog builder is tied to the current session id; the positive button deletes
        // pendingKey through confirmDeleteItem and the negative button only dismisses.
        final String appTag = xoneApp.getInstance().getSessionId();
        final AlertDialog.Builder builder = DialogFactory.createDialogBuilder(getContext(), appTag);

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(AppStrings.delete_item);
        builder.setMessage(AppStrings.delete_confirm);
        builder.setPositiveButton(AppStrings.yes,
                (dialog, which) -> confirmDeleteItem(dialog, which));
        builder.setNegativeButton(AppStrings.no, Utils::dismissDialog);

        AlertDialog alert = builder.create();
        final XoneBaseActivity baseActivity = getBaseActivity();
        alert.setOwnerActivity(baseActivity);
        alert.show();

        // The message view may not exist, hence the null check before the activity's dialog
        // typeface is applied.
        final TextView message = (TextView) alert.findViewById(android.R.id.message);
        if (message != null) {
            message.setTypeface(baseActivity.getDialogTypeface());
        }
    }

    /**
     * Row long presses are handled by onItemLongClick, not here.
     */
    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    /**
     * Inflates the footer, keeps it in footerView for getFooterView, and makes it non-clickable so
     * a tap on it does not act like a row tap.
     */
    private LinearLayout createFooter() {
        footerView = (LinearLayout) View.inflate(getContext(), ResLayouts.list_footer, null);
        footerView.setClickable(false);
        footerView.setFocusableInTouchMode(false);

        return footerView;
    }

    /**
     * Returns true if a reload was posted because the previous one is still running
     */
    public final boolean deferLoadIfBusy(String filter) {
        // Returns true only when an unfinished load was cancelled and a DeferredLoadTask was
        // posted; loadRecords then stops, and the posted task calls loadRecords again with the
        // same filter. If the earlier load is still not done then, the cycle repeats until it
        // finishes.
        try {
            // Nothing is loading
            if (loadTask == null) {
                return false;
            }

            // Layout is rebuilt on every refresh,
            // so just cancel
            if (rebuildLayoutOnRefresh) {
                // cancel(false) does not interrupt a load that is already running; with layout
                // rebuilding the new load starts at once.
                loadTask.cancel(false);
                return false;
            }

            if (!loadTask.isDone()) {
                loadTask.cancel(false);

                if (deferredLoad != null) {
                    // Only the newest deferred reload is kept; the older one is removed before the
                    // 100 ms pause on the calling thread.
                    uiHandler.removeCallbacks(deferredLoad);
                    Thread.sleep(100);
                }

                deferredLoad = new DeferredLoadTask(this, filter);
                uiHandler.post(deferredLoad);
                return true;
            }

            // The earlier load has finished, so any queued reload is dropped and the caller loads
            // directly.
            if (deferredLoad != null) {
                uiHandler.removeCallbacks(deferredLoad);
            }

            this.deferredLoad = null;

            // See if it's refreshing after the
            // last check
            if (!loadTask.isDone()) {
                Thread.sleep(100);
                loadTask.cancel(false);
            }

            return false;
        } catch (Throwable throwable) {
            // Rethrows checked exceptions such as InterruptedException from Thread.sleep without
            // wrapping them.
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public void reset() {
        if (listAdapter == null)
            return;

        // The adapter keeps each pushed position as a string; each one is parsed back to an int,
        // so a non-numeric entry throws NumberFormatException.
        Iterator<String> positionHistory = ((List<String>) listAdapter.getPositionHistory()).iterator();

        while (positionHistory.hasNext()) {
            final int position = Integer.parseInt(positionHistory.next());

            // Negative entries are the -1 markers pushed to clear a selection and name no row.
            if (position >= 0) {
                refreshItem(position);
            }
        }

        // The history is cleared before the current selection is redrawn, so that row is refreshed
        // once more even if it was also in the history.
        listAdapter.clearPositionHistory();

        if (listAdapter.getSelectedPosition() != -1) {
            refreshItem(listAdapter.getSelectedPosition());
        }
    }

    @Override
    public void handleIntent(Intent data) {
        // Only results that carry an "ID" extra are handled; any other result is ignored.
        final String ID = data.getStringExtra("ID");
        if (TextUtils.isEmpty(ID)) {
            return;
        }

        // Three cases: a nested list view handles the result itself and the list is refreshed; an
        // IXoneView row field gets the linked value; any other view uses its nearest IXoneView
        // ancestor.
        View view = selectedView;
        if (view instanceof ObjectListView) {
            try {
                ((ObjectListView) view).handleIntent(data);
                updateList();
            } catch (Exception ex) {
                ErrorReporter.reportException(uiHandler, "", ex, dataObject.getOwnerApp());
            }

            return;
        }

        if (view instanceof IXoneView) {
            applyLinkedValue((IXoneView) view, ID);
            return;
        }

        if (view != null) {
            IXoneView xoneView = findXoneView(view);

            if (xoneView != null) {
                applyLinkedValue(xoneView, ID);
            }
        }
    }

    /**
     * A non-empty maskEditMask that is not an integer sets editMask to 255, as createView does; an
     * empty one keeps editMask. The "selecteditem" variable is consumed here (set back to null), so it applies to
     * one refresh only. "refreshindex" becomes the filter of the reload. collection and
     * listAdapter must already exist.
     */
    public void refreshState(int maskEdit, String maskEditMask) {
        setMaskEdit(maskEdit);

        if (!TextUtils.isEmpty(maskEditMask)) {
            try {
                editMask = Integer.parseInt(maskEditMask);
            } catch (NumberFormatException ex) {
                editMask = 255;
            }
        }

        if (dataObject == null) {
            return;
        }

        // The variable may hold text or a number; text that does not parse leaves selectedIndex
        // unchanged, but the position is still pushed below.
        final Object intSelectedIndex = collection.getVariables("selecteditem");
        final boolean hasItemIndex = intSelectedIndex != null;
        if (hasItemIndex) {
            if (intSelectedIndex instanceof CharSequence) {
                try {
                    selectedIndex = Integer.parseInt(intSelectedIndex.toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                selectedIndex = NumberUtils.toInt(intSelectedIndex);
            }

            collection.setVariables("selecteditem", null);
            listAdapter.pushPosition(selectedIndex);
        }

        // The "refreshindex" variable, or null, is passed to loadRecords as the ContentLoader's
        // filter.
        loadRecords(StringUtils.valueOrNull(collection.getVariables("refreshindex")));
    }

    @Override
    public String getPropName() {
        return propName;
    }

    @Override
    public void scrollToIndex(int index) {
        // Sends code 405 with the row index in arg2 and the property name in the bundle; the
        // host's handler performs the scroll.
        final Message message = uiHandler.obtainMessage();
        message.arg1 = 405;
        message.arg2 = index;
        final Bundle b = new Bundle();
        b.putString("prop", propName);
        message.setData(b);
        uiHandler.sendMessage(message);
    }

    /**
     * Errors go to the hosting activity when there is one, else they are only printed.
     */
    public void handleError(Throwable Ex) {
        XoneBaseActivity baseActivity = getBaseActivity();

        if (baseActivity != null) {
            baseActivity.handleError(Ex);
        } else {
            Ex.printStackTrace();
        }
    }

    @Override
    public synchronized void invokeMethod(Object[] args, boolean refresh) {
        // Uses the selected row field's property name as the function to invoke.
        invokeFunction(this.getSelectedProperty(), args, refresh);
    }

    /**
     * Asks the UI thread to update the list after inserting or editing an item
     */
    public void updateList() {
        // Sends code 404 with the property name; the host's handler does the refresh on the UI
        // thread, so this may be called from any thread.
        final Message message = uiHandler.obtainMessage();
        message.arg1 = 404;
        final Bundle b = new Bundle();
        b.putString("prop", propName);
        message.setData(b);
        uiHandler.sendMessage(message);
    }

    /**
     * Copies a picked ID into the field named by the view property's "linkedto", when both
     * "linkedfield" and "linkedto" are set. The field's "mapcol" collection decides the key type:
     * unless its "stringkey" is true the ID is converted with Integer.valueOf, so a non-numeric ID
     * throws and is rethrown wrapped.
     */
    public final void applyLinkedValue(IXoneView xoneView, String ID) {
        try {
            IXoneObject ParentdataObject = xoneView.getDataObject();
            final String linkedPropertyName = xoneView.getPropName();
            String linkedCollectionName = ParentdataObject.FieldPropertyValue(linkedPropertyName,
                    "linkedfield");
            String fieldName = ParentdataObject.FieldPropertyValue(linkedPropertyName, "linkedto");
            if (!StringUtils.isBlank(linkedCollectionName) && !StringUtils.isBlank(fieldName)) {
                String mapCollectionName = ParentdataObject.FieldPropertyValue(fieldName, "mapcol");
                String stringKey = ParentdataObject.getOwnerCollection().getOwnerApp().GetCollection(mapCollectionName).CollPropertyValue("stringkey");
                boolean isStringKey = StringUtils.toBoolean(stringKey, false);
                Object[] tmpValue = !isStringKey ? new Object[]{Integer.valueOf(ID)} : new Object[]{ID};
                FieldHelper.setFieldValues(getContext(), ParentdataObject, fieldName, tmpValue);

                // A cached row also writes the value into its source object, so the cached copy
                // and the stored record agree before reset redraws the rows.
                if (ParentdataObject instanceof CachedListItem) {
                    IXoneObject tmpXoneObject = ((CachedListItem) ParentdataObject).getSourceObject();
                    FieldHelper.setFieldValues(getContext(), tmpXoneObject, fieldName, tmpValue);
                }

                reset();
            }
        } catch (Exception ex) {
            throw ExceptionWrapper.wrap(ex);
        }
    }

    @SuppressWarnings("unchecked")
    public final Map createMenuItem(int resId, int value) {
        String key = "title";
        String str = getResString(resId);
        Map map = new HashMap();
        map.put(key, str);
        map.put("mask", value);
        return map;
    }

    @SuppressWarnings("unchecked")
    private List buildMenuItems() {
        List mFillMaps = new ArrayList();

        // Checks maskEdit (bits 1 and 2), not editMask, so a view without add or view rights shows
        // no menu at all.
        if (isEditDisabled())
            return mFillMaps;

        // 0x200 is 512. With editMask 255 this bit is clear, so the menu has Edit and Delete only;
        // 518 (512 + 4 + 2) gives Open, Edit and Delete.
        if ((editMask & 0x200) > 0)
            mFillMaps.add(createMenuItem(AppStrings.open_item, 512));

        if ((editMask & 2) > 0)
            mFillMaps.add(createMenuItem(AppStrings.edit_item, 2));

        if ((editMask & 4) > 0)
            mFillMaps.add(createMenuItem(AppStrings.delete_item, 4));

        return mFillMaps;
    }

    @Override
    public synchronized void invokeFunction(String methodName, Object[] args, boolean refresh) {
        // A nested list view runs the function itself and the list is refreshed; otherwise the
        // function runs on the selected row in a background task.
        View view = selectedView;
        if (view instanceof ObjectListView) {
            try {
                ((ObjectListView) view).invokeFunction(methodName, args, refresh);
                updateList();
            } catch (Exception ex) {
                ErrorReporter.reportException(uiHandler, "", ex, dataObject.getOwnerApp());
            }
            return;
        }

        final SelectedObjectAction task = new SelectedObjectAction(methodName, args, refresh);
        new AsyncTaskRunner(task).execute();
    }


    public void handleMenuItem(SimpleAdapter adapter, int which) {
        // The map comes from buildMenuItems; an entry without a mask does nothing.
        Map map = (Map) adapter.getItem(which);

        Integer intMask = (Integer) map.get("mask");

        if (intMask == null)
            return;

        switch (intMask) {
            case 2:
                // Edit (2) and Open (512) both open the row editor for pendingKey; Delete (4) asks
                // for confirmation first.
                openItemEditor(pendingKey);
                break;
            case 4:
                showDeleteDialog();
                break;
            case 512:
                openItemEditor(pendingKey);
                break;
        }
    }

    /**
     * A String key goes to the editor as "ID"; any other key must be an Integer and goes as
     * "index". Throws when the contents name is empty or the collection cannot be found.
     */
    private void openItemEditor(Object position) {
        // Nothing to do if we cannot edit objects
        if (isEditDisabled())
            return;

        // The activity records this list and property as the selection before the editor starts,
        // so the result can be routed back here.
        final XoneBaseActivity activity = (XoneBaseActivity) getActivity();
        activity.setSelectedView(this);
        activity.setSelectedProperty(propName);

        if (TextUtils.isEmpty(contentsName)) {
            throw new IllegalArgumentException("Empty contents name");
        }

        IXoneCollection content = getContents(dataObject, contentsName);
        if (content == null) {
            throw new NullPointerException("Cannot obtain content collection " + contentsName);
        }

        Intent i = XoneBaseActivity.createContentIntent(content);

        i.putExtra("contentName", contentsName);
        i.putExtra("parentID", host.getXoneActivity().getPendingResult());
        i.putExtra("saveandquit", true);
        i.putExtra("maskedit", getMaskEdit());

        if (position instanceof String) {
            i.putExtra("ID", (String) position);
        } else
            i.putExtra("index", (Integer) position);

        // Request code 503 is also used by the toolbar add button and by ItemCallback.
        activity.startActivityForResult(i, 503);
    }

    /**
     * Used when a tap has no selection callback or node and editing is off. The collection index
     * is position minus headerOffset; with the toolbar, position 3 is row 2.
     */
    public void selectRow(int position, Object guidItem) {
        if (this.showSelectedItem) {
            this.selectedIndex = position - this.headerOffset;
            this.listAdapter.pushPosition(this.selectedIndex);
        } else
            this.listAdapter.pushPosition(-1);

        IXoneCollection contents = this.dataObject.Contents(this.contentsName);
        if (contents == null) {
            return;
        }

        IXoneObject o = null;

        // A non-empty String key is looked up by id, any other non-null key must be an Integer
        // index; a null or empty key falls back to the position.
        if (guidItem != null) {
            boolean isString = guidItem instanceof String;
            if (!isString || !TextUtils.isEmpty((String) guidItem)) {
                if (isString) {
                    o = contents.get((String) guidItem);
                } else
                    o = contents.get((int) guidItem);
            } else
                o = contents.get(position - this.headerOffset);

        } else
            o = contents.get(position - this.headerOffset);
        if (o == null) {
            return;
        }
        // The first property marked row-selected="true" acts as a radio flag: when its
        // row-selected attribute is true, the chosen row is set to 1 and all others to 0, so
        // picking the second of three rows gives 0, 1, 0.
        XmlNode rowSelectProp =
                contents.getProperties().findChild("prop", "row-selected", "true");

        if (rowSelectProp != null) {
            String rowPropName = rowSelectProp.getAttribute("name");
            String rowSelected = contents.FieldPropertyValue(rowPropName, "row-selected");
            boolean checkRow = StringUtils.toBoolean(rowSelected, false);
            // Clear the row-selected flag on every row except this one
            if (checkRow) {
                for (int i = 0; i < contents.getCount(); i++) {
                    if (contents.get(i) != o) {
                        contents.get(i).put(rowPropName, 0L);
                    }
                }

                o.put(rowPropName, 1L);
            }
        }
        updateList();
    }


    @Override
    public void Refresh(Context context, AppContext app, WebInteractionListener host, IXoneObject dataObject, LayoutNode layoutPage, Boolean readOnly, PropertyDescriptor parentCssContainer, int cellWidth, int cellHeight, int parentWidth, int parentHeight, int controlIndex, List controlList, int widthPercent, int heightPercent) {
        // The first call builds the view with add, modify and delete all false; the view may not
        // be created yet if an earlier createView returned or threw.
        if (!this.created) {
            createView(context, app, host, dataObject, layoutPage, false, false, false,
                    readOnly, parentCssContainer, cellWidth, cellHeight, parentWidth,
                    parentHeight, controlIndex, controlList, widthPercent, heightPercent);
            return;
        }

        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.parentWidth = parentWidth;
        this.parentHeight = parentHeight;

        boolean shouldHideControl = ViewUtils.shouldHide(dataObject, layoutPage, this.propName);
        // A hidden control keeps its last data object and is not reloaded.
        if (shouldHideControl) {
            setVisibility(View.GONE);
            return;
        }
        setVisibility(View.VISIBLE);

        if (this.rebuildLayoutOnRefresh) {
            collection.RebuildLayout();
        }

        // A cached list item stands for an object of its owner collection
        if (dataObject instanceof CachedListItem) {
            final Object guidItem = ((CachedListItem) dataObject).getKey();
            if (guidItem instanceof String) {
                dataObject = dataObject.getOwnerCollection().get((String) guidItem);
            } else if (guidItem instanceof Integer) {
                dataObject = dataObject.getOwnerCollection().get((int) guidItem);
            } else if (guidItem instanceof Long) {
                dataObject = dataObject.getOwnerCollection().get((long) guidItem);
            }
        }

        this.dataObject = dataObject;
        this.selectedView = null;

        ConfigSource mListPageCollectionProp = layoutPage.getProperty();
        final String propName = mListPageCollectionProp.getName();

        // A caller's read-only flag cannot be cleared here, only set from the property's own
        // rules.
        if (!readOnly) {
            readOnly = ViewUtils.isReadOnly(dataObject, layoutPage, propName);
        }

        ViewUtils.applyMargins(this, dataObject, propName, cellWidth, cellHeight, parentWidth, parentHeight, widthPercent, heightPercent);

        boolean allow = StringUtils.toBoolean(dataObject.FieldPropertyValue(propName, "allow-view"),
                false);

        // Bit 1 is editable and bit 2 is allow-view: not read-only with allow-view true gives 3,
        // read-only without it gives 0.
        int iViewProp = (allow ? 2 : 0) | (!readOnly ? 1 : 0);

        BoxStyle style = new BoxStyle(dataObject, mListPageCollectionProp);

        AttributeUtils.applyStyle(app.getAppFilesPath(), app.getAppName(), this, style);

        boolean shouldEditInRow = !readOnly && StringUtils.toBoolean(dataObject.FieldPropertyValue(this.propName, "edit-inrow"), false);

        listAdapter.setEditInRow(shouldEditInRow);

        String fieldProps = dataObject.FieldPropertyValue(propName, "mask");

        // Sets the masks and reloads the rows with the current filter, so each Refresh reloads the
        // list.
        this.refreshState(iViewProp, fieldProps);

        updateLayoutParams(cellWidth, cellHeight, parentWidth, parentHeight,
                widthPercent, heightPercent, propName);
    }

    @ScriptAllowed
    @Keep
    public void clearSelectedItem() {
        if (this.listAdapter == null) {
            return;
        }

        // The adapter's current position is an adapter index, with no header offset applied.
        int currPosition = this.listAdapter.getCurrentPosition();

        if (currPosition < 0) {
            return;
        }

        if (this.listAdapter.getItem(currPosition) == null) {
            return;
        }

        // Invalidate the last position pushed to the stack
        this.listAdapter.pushPosition(-1);

        this.refreshItem(currPosition);
    }

    @Override
    public void showPopup(Context context, View displayView, String gestureName) {

    }

    @Override
    public void createView(Context context, AppContext app, WebInteractionListener host, IXoneObject dataObject, LayoutNode layoutPage, Boolean allowAdd, Boolean allowModify, Boolean allowDelete, Boolean readOnly, PropertyDescriptor parentCssContainer, int cellWidth, int cellHeight, int parentWidth, int parentHeight, int controlIndex, List controlList, int widthPercent, int heightPercent) {
        // The selector set here is replaced at the end of createView according to
        // show-selected-item.
        setBackgroundColor(Color.TRANSPARENT);

        setSelector(ResDrawables.list_selector);
        setTextFilterEnabled(false);
        setOnItemClickListener(this);
        setOnItemLongClickListener(this);
        setCacheColorHint(0);
        setClickable(false);
        setFocusable(false);
        setFocusableInTouchMode(false);
        setNestedScrollingEnabled(true);
        ConfigSource listPageCollectionProp =
                layoutPage.getProperty();

        String propName = listPageCollectionProp.getName();

        this.propName = propName;

        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.parentWidth = parentWidth;
        this.parentHeight = parentHeight;

        // Returning here leaves created false and the collection unset, so each later Refresh
        // retries createView.
        boolean shouldHideControl = ViewUtils.shouldHide(dataObject, layoutPage, propName);
        if (shouldHideControl) {
            this.setVisibility(View.GONE);
            return;
        }
        this.setVisibility(View.VISIBLE);

        // A cached list item stands for an object of its owner collection
        if (dataObject instanceof CachedListItem) {
            final Object guidItem = ((CachedListItem) dataObject).getKey();
            if (guidItem instanceof String) {
                dataObject = dataObject.getOwnerCollection().get((String) guidItem);
            } else if (guidItem instanceof Integer) {
                dataObject = dataObject.getOwnerCollection().get((int) guidItem);
            } else if (guidItem instanceof Long) {
                dataObject = dataObject.getOwnerCollection().get((long) guidItem);
            }
        }

        this.dataObject = dataObject;

        this.contentsName = getContentsNameFromProperty();

        // The property must name a contents collection, and that collection must exist; both are
        // checked before any list state is built.
        if (TextUtils.isEmpty(this.contentsName))
            throw new IllegalArgumentException("Missing contents attribute for type Z property " + this.propName);

        this.collection = dataObject.Contents(this.contentsName);

        if (this.collection == null)
            throw new NullPointerException("Cannot obtain content collection " + this.contentsName + ". Have you declared the <contents> node correctly?");


        this.rebuildLayoutOnRefresh = StringUtils.toBoolean(dataObject.FieldPropertyValue(this.propName, "rebuild-layout-on-refresh"), false);

        if (this.rebuildLayoutOnRefresh) {
            this.collection.RebuildLayout();
        }

        // Registers with the host before the load starts.
        host.registerView(this);

        // Boolean.parseBoolean gives true only for "true" in any case; every other value, and
        // null, loads serially.
        this.loadAsync = Boolean.parseBoolean(dataObject.FieldPropertyValue(this.propName, "load-async"));
        this.selectedView = null;

        Boolean isReadOnly = readOnly;
        if (!isReadOnly) {
            isReadOnly = ViewUtils.isReadOnly(dataObject, layoutPage, this.propName);
        }

        this.applyDivider();

        ViewUtils.applyMargins(this, dataObject, this.propName, cellWidth, cellHeight, parentWidth, parentHeight, widthPercent, heightPercent);

        String tmpWidth = dataObject.FieldPropertyValue(this.propName, "width");
        String tmpHeight = dataObject.FieldPropertyValue(this.propName, "height");

        tmpWidth = AttributeUtils.valueOrDefault(tmpWidth, "100%");
        tmpHeight = AttributeUtils.valueOrDefault(tmpHeight, "100%");

        // Width and height default to "100%" and are resolved against the screen, cell and parent
        // sizes; a width that resolves to 0 or less is recomputed as 100% of the parent width.
        int realWidth = Utils.getDimensionPxWithBaseAll(getContext(), tmpWidth,
                app.getScreenWidth(), cellWidth, parentWidth);

        int realHeight = Utils.getDimensionPxWithBaseAll(getContext(), tmpHeight,
                app.getScreenHeight(), cellHeight, parentHeight);

        if (realWidth <= 0)
            realWidth = Utils.getDimensionPxWithBaseAll(getContext(), "100%",
                    app.getScreenWidth(), parentWidth, parentWidth);


        String strFixedBottom = dataObject.FieldPropertyValue(this.propName, "fixedbottom");
        fixedBottom = StringUtils.toBoolean(strFixedBottom, false);

        // Same bit layout as in Refresh: 1 when editable, 2 when "allow-view" is true.
        int iViewProp = !isReadOnly ? 1 : 0;
        boolean allow =
                StringUtils.toBoolean(dataObject.FieldPropertyValue(this.propName, "allow-view"), false);

        iViewProp = iViewProp | (allow ? 2 : 0);
        ViewGroup.LayoutParams params = this.getLayoutParams();

        // A view not yet attached has no layout params, so margin params of the percentage sizes
        // are created.
        if (params == null) {
            params = new ViewGroup.MarginLayoutParams(Utils.percentOf(realWidth, widthPercent),
                    Utils.percentOf(realHeight, heightPercent));
        } else {
            params.width = Utils.percentOf(realWidth, widthPercent);
            params.height = Utils.percentOf(realHeight, heightPercent);
        }

        this.setLayoutParams(params);
        this.setTag(this.propName);
        // The host supplies the UI handler and activity that messages, tasks and editors use from
        // here on.
        this.uiHandler = host.getUiHandler();
        this.activity = (XoneBaseActivity) host.getXoneActivity();
        this.host = host;
        this.macros = getMacros(dataObject, this.propName);
        this.setMaskEdit(iViewProp);

        this.mask = dataObject.FieldPropertyValue(this.propName, "mask");

        this.actionHandler = new EditInPelmeVio(this.activity, this.uiHandler);

        // Footer attributes are looked up for the property and collection together; show-no-data
        // and show-loading default to true.
        final String showAttr = CollectionHelper.getAttribute(this.propName, "show-no-data", dataObject, this.collection);
        this.showNoData = StringUtils.toBoolean(showAttr, true);
        this.noDataText = CollectionHelper.getAttribute(this.propName, "no-data-text", dataObject, this.collection);
        final String strNdFontSize = CollectionHelper.getAttribute(this.propName, "no-data-fontsize", dataObject, this.collection);
        this.noDataFontSize = NumberUtils.toIntOrDefault(strNdFontSize, 0);
        String fontName = CollectionHelper.getAttribute(this.propName, "no-data-fontname", dataObject, this.collection);
        fontName = StringUtils.orDefault(fontName, null);
        if (!TextUtils.isEmpty(fontName))
            this.noDataTypeface = AttributeUtils.loadTypeface(app.getAppFilesPath(), app.getAppName(), fontName);

        this.noDataAlign = CollectionHelper.getAttribute(this.propName, "no-data-align", dataObject, this.collection);
        this.noDataAlign = StringUtils.orDefault(this.noDataAlign, null);

        final String showLoading = CollectionHelper.getAttribute(this.propName, "show-loading", dataObject, this.collection);
        this.showLoading = StringUtils.toBoolean(showLoading, true);
        this.loadingText = CollectionHelper.getAttribute(this.propName, "loading-text", dataObject, this.collection);

        fontName = CollectionHelper.getAttribute(this.propName, "loading-fontname", dataObject, this.collection);
        if (!TextUtils.isEmpty(fontName))
            this.loadingTypeface = AttributeUtils.loadTypeface(app.getAppFilesPath(), app.getAppName(), fontName);

        this.loadingAlign = CollectionHelper.getAttribute(this.propName, "loading-align", dataObject, this.collection);

        this.cellBackgroundImage = CollectionHelper.getAttribute(this.propName, "cell-imgbk", dataObject, this.collection);

        this.showSelectedItem = StringUtils.toBoolean(this.collection.CollPropertyValue("show-selected-item"),
                true);

        // Mask resolution: a property mask that is not an integer gives 255; with no property mask
        // the collection's "editmask" is used, so "6" gives editMask 6 and mask "6"; when both are
        // blank editMask is 255. A non-numeric "editmask" throws.
        if (TextUtils.isEmpty(this.mask)) {
            String fieldProps = this.collection.CollPropertyValue("editmask");
            if (StringUtils.isBlank(fieldProps)) {
                this.editMask = 255;
            } else {
                this.mask = fieldProps;
                this.editMask = Integer.parseInt(fieldProps);
            }
        } else {
            try {
                this.editMask = Integer.parseInt(this.mask);
            } catch (NumberFormatException ex) {
                this.editMask = 255;
            }
        }

        boolean stackBottom = StringUtils.toBoolean(this.collection.CollPropertyValue("start-from-bottom"), false);

        // Start-from-bottom stacks rows from the bottom and keeps the list scrolled to the end as
        // rows are added.
        if (stackBottom) {
            setStackFromBottom(true);
            setTranscriptMode(TRANSCRIPT_MODE_ALWAYS_SCROLL);
        }

        this.selectedIndex = getSelectedItemStartIndex();

        // Records-limit falls back to 20 when missing or not numeric.
        this.recordsLimit = Utils.parseIntOrDefault(this.collection.CollPropertyValue("records-limit"), 20);

        // The toolbar header and the footer are added before setAdapter below, which older
        // platform versions require of a ListView.
        setupToolbar();

        if (this.toolbar != null) {
            this.headerOffset = 1;
        } else {
            this.headerOffset = 0;
        }

        String value = this.collection.CollPropertyValue("show-footer");
        boolean showFooter = StringUtils.toBoolean(value, true);
        if (showFooter) {
            addFooterView(createFooter(), null, false);
        }

        ViewLayout viewPortLayout = this.collection.getViewLayout();

        if (viewPortLayout == null) {
            throw new NullPointerException("View layout data not found for collection " + this.collection.getName());
        }

        // Child layout 4 supplies the visible property list; only its first visible property is
        // shown, and a missing view layout or an empty list throws.
        ViewLayout tmpViewLayout = viewPortLayout.getChildLayout(4);

        List properties =
                tmpViewLayout.getPropertyList().getVisibleNames();

        // Only the first visible property is displayed
        if (properties.isEmpty()) {
            throw new IllegalArgumentException("Error, content " + this.propName + " does not have visible properties");
        }

        LayoutNode tmpField = tmpViewLayout.getPropertyList().getProperty((String) properties.get(0));
        // The resolved display property replaces the first one only when it is itself visible.
        LayoutNode resolvedProp = ViewLayout.resolveDisplayProperty(tmpField);
        if (resolvedProp.isVisible()) {
            tmpField = resolvedProp;
        }

        this.displayProp = tmpField;
        boolean editInRow = false;

        if (!isReadOnly) {
            editInRow = StringUtils.toBoolean(
                    dataObject.FieldPropertyValue(this.propName, "edit-inrow"), false);
        }

        String strReload = dataObject.FieldPropertyValue(this.propName, "autosave");
        this.autoSave = StringUtils.toBoolean(strReload, false);

        // The adapter gets the collection, display property, in-row editing flag, start selection
        // and resolved sizes; this view is passed as its listener.
        this.listAdapter = new PageListAdapter(getContext(), this.collection, tmpField,
                this, editInRow, this.selectedIndex,
                realWidth, realHeight, parentWidth, parentHeight, widthPercent, heightPercent, 0, false);

        setAdapter(this.listAdapter);

        BoxStyle style;
        // A BoxStyle from the parent container is reused; otherwise one is built from the data
        // object and the page property.
        if (parentCssContainer instanceof BoxStyle) {
            style = (BoxStyle) parentCssContainer;
        } else {
            style = new BoxStyle(dataObject, layoutPage.getProperty());
        }
        this.cssItem = style;

        AttributeUtils.applyStyle(app.getAppFilesPath(), app.getAppName(), this, style);

        String autoCreateFill = this.collection.CollPropertyValue("autocreatefill");
        boolean fillView = StringUtils.toBoolean(autoCreateFill, true);

        // With "autocreatefill" false nothing is loaded now and the footer stays hidden until a
        // refresh loads rows.
        if (fillView) {
            loadRecords(null);
        } else {
            View footer = getFooterView();
            if (footer != null) {
                footer.setVisibility(View.GONE);
            }
        }

        // With show-selected-item on, single-choice mode lets restoreScroll check the selected
        // row; the empty StateListDrawable draws no press highlight. Otherwise the selector is
        // transparent.
        if (this.showSelectedItem) {
            setSelector(new StateListDrawable());
            setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        } else {
            setSelector(new ColorDrawable(Color.TRANSPARENT));
        }

        this.setOnScrollListener(this);

        // The drag listener is attached only when an "ondrop" callback exists for this property.
        if (hasDropCallback())
            this.setOnDragListener(new DragDropListener(this));

        this.created = true;
    }

    /**
     * Starts a fresh load of the first page with an optional filter. If deferLoadIfBusy posted a
     * retry, nothing more happens now.
     */
    public void loadRecords(String ID) {

        if (deferLoadIfBusy(ID)) {
            return;
        }

        IXoneCollection contents = this.dataObject.Contents(this.contentsName);

        // Macros are applied to the contents collection before the loader reads it, and the footer
        // switches to the loading state.
        CollectionHelper.applyMacros(this.dataObject, contents, this.macros);
        setLoadingState(0, false);

        final ContentLoader contentLoader = new ContentLoader(this, contents,
                this.displayProp,
                this.listAdapter, true, ID,
                recordsLimit, false);

        // The Future is kept so a later reload can cancel or defer against it.
        loadTask = loadAsync ? contentLoader.executeAsync() : contentLoader
                .runSeriallyAsyncTask();
    }

    public void setLoadingState(int mode, boolean requery) {
        try {
            // Mode 0 starts loading, mode 2 does nothing, and any other mode finishes loading;
            // errors go to handleError.
            switch (mode) {
                case 0:
                    showLoadingFooter();
                    break;
                case 2:
                    break;
                default:
                    refreshState(requery);
                    break;
            }
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    /**
     * Makes the list as tall as all its rows
     */
    public final void sizeFooterForList() {
        // The adapter returned by a ListView with a header or footer wraps the rows, so the count
        // includes those views too. For three 50 px rows and a 4 px divider the height is 150 + 4
        // × 2 plus 4 dp.
        android.widget.Adapter adapter = getAdapter();

        // No items shrink the list to zero height.
        if (adapter.getCount() == 0) {
            ViewGroup.LayoutParams params = getLayoutParams();
            params.height = 0;
            this.setLayoutParams(params);
            this.requestLayout();
            return;
        }

        int totalHeight = 0;
        int adapterCount = adapter.getCount();

        for (int i = 0; i < adapterCount; i++) {
            View view = adapter.getView(i, null, this);

            // Gone views add nothing; a fixed positive layout height is preferred over the
            // measured height.
            if (view.getVisibility() == View.GONE)
                continue;

            view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec
                    .makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            int height = view.getLayoutParams().height > 0
                    ? view.getLayoutParams().height : view.getMeasuredHeight();

            totalHeight += height;
        }

        adapter.getView(adapterCount - 1, null, this);

        totalHeight += getDividerHeight() * (adapterCount - 1);
        totalHeight += (int) Utils.dpToPx(getContext(), 4);

        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = totalHeight;
        this.setLayoutParams(params);
        this.requestLayout();
    }

    @Override
    public void getMoreRecords() {
        // Loads the next page and appends it to the adapter, with no filter.
        IXoneCollection contents = dataObject.Contents(contentsName);

        final ContentLoader contentLoader = new ContentLoader(this, contents,
                displayProp,
                listAdapter, false, null,
                recordsLimit, true);

        loadTask = loadAsync ? contentLoader.executeAsync() : contentLoader
                .runSeriallyAsyncTask();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisible, int visibleItem, int totalItem) {

    }

    @Override
    public PropertyDescriptor getCssItem() {
        return this.cssItem;
    }

    /**
     * Re-enables a row disabled by dispatchSelectItem when the selecteditem node fails.
     */
    public final void onSelectError(int position, Exception ex) {
        listAdapter.enableItem(position);
    }

    /**
     * ListView throws IllegalStateException when the adapter's data changed without a
     * notification; that case is answered by notifying again instead of crashing. Any other
     * IllegalStateException, or one with no message, is rethrown.
     */
    @Override
    public void layoutChildren() {
        try {
            super.layoutChildren();
        } catch (IllegalStateException ex) {
            String message = ex.getMessage();
            if (TextUtils.isEmpty(message)) {
                ex.printStackTrace();
                throw ex;
            }

            if (message.contains("the adapter has changed")) {
                Utils.logMessage("XOneAndroidFramework", "Hack: IllegalStateException thrown on layoutChildren(). Notifying the dataset again");
                notifyDataChanged();
            } else {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    /**
     * Both open methods pass straight to the host.
     */
    @Override
    public void openXoneObject(Context context, View parentView, IXoneObject dataObject, String propertyName, boolean alternate, int backgroundColor) {
        host.openXoneObject(context, parentView, dataObject, propertyName, alternate, backgroundColor);
    }

    @Override
    public void openXoneObjectInBackground(Context context, View parentView, IXoneObject dataObject, String propertyName, boolean alternate, int backgroundColor) {
        host.openXoneObjectInBackground(context, parentView, dataObject, propertyName, alternate, backgroundColor);
    }

    @ScriptAllowed
    @Keep
    public void scrollTo(Object... args) {
        Utils.checkArgCount("ScrollTo", args, 1);
        final int position = NumberUtils.toIntOrDefault(args[0], -1);

        if (position < 0)
            return;

        if (!Utils.isMainThread()) {
            post(() -> scrollToSafe(position));
        } else {
            smoothScrollToPositionFromTop(position, 0, 0);
        }
    }

    @ScriptAllowed
    @Keep
    public View addToDataset(Object... args) throws InterruptedException {
        Utils.checkArgsNotNull("AddToDataset", args);
        Utils.checkArgCount("AddToDataset", args, 1);

        final Object newObj = args[0];
        if (this.listAdapter == null) {
            return null;
        }

        if (newObj == null) {
            throw new NullPointerException("AddToDataset" + "(): Argument cannot be null");
        }

        if (newObj instanceof XoneDataObject) {
            final XoneDataObject collItem = (XoneDataObject) newObj;
            final XoneDataCollection newCollection = collItem.getOwnerCollection();

            // Columns come from the object's own collection, so it may belong to a collection
            // other than the contents shown here.
            ColumnMaps columnMaps = new ColumnMaps(newCollection, displayProp, 2, false);
            CachedListItem listItem = new CachedListItem(columnMaps.getKeys(), columnMaps.getValues(), collItem, displayProp, null);
            // The adapter is changed on the UI thread and the caller waits for the new index.
            final Integer index = UiThreadRunner.runAndWait(() -> addDatasetItem(listItem));
            View child = getChildAt(index);

            // getChildAt counts only views on screen, so this polls every 100 ms until the row
            // view exists at that index.
            while (child == null) {
                Thread.sleep(100);
                child = getChildAt(index);
            }

            return child;
        }

        throw new IllegalArgumentException("AddToDataset" + "(): Invalid argument of type " + newObj.getClass().getSimpleName());
    }

    @Override
    public synchronized void setDateTime(String dateValue, String timeValue, boolean refresh) {
        // A nested list view handles the value itself and the list is refreshed; otherwise an
        // event runs on the selected row in a background task.
        View view = selectedView;

        if (view instanceof ObjectListView) {
            try {
                ((ObjectListView) view).setDateTime(dateValue, timeValue, refresh);
                updateList();
            } catch (Exception ex) {
                ErrorReporter.reportException(uiHandler, "", ex, dataObject.getOwnerApp());
            }
            return;
        }

        // The property and row view are captured before the task starts, so later selection
        // changes do not affect it.
        final String propertyName = getSelectedProperty();
        final View selectedView = getSelectedView();
        final XoneBaseActivity baseActivity = (XoneBaseActivity) host.getXoneActivity();
        final AsyncTaskRunner.AsyncCallback callback = new AsyncTaskRunner.AsyncCallback() {
            @Override
            public void doInBackground() {
                try {
                    IXoneObject xoneCachedItem = XOneContentNormalView.this.getSelectedObject();
                    String tmpTime = timeValue;
                    String tmpDate = dateValue;
                    if ((xoneCachedItem != null) && !TextUtils.isEmpty(propertyName)) {
                        // Date and time both given: the event receives both values and nothing is
                        // read from the row.
                        if ((!TextUtils.isEmpty(tmpDate)) && !TextUtils.isEmpty(tmpTime)) {
                            baseActivity.startEventThreadWithFlags(xoneCachedItem,
                                    propertyName,
                                    new String[]{tmpDate, tmpTime},
                                    false, true);
                            return;
                        }

                        String strType = xoneCachedItem.FieldPropertyValue(propertyName, "type");

                        // A time field with mask "Hh#:#Mm" gets one value: the given time, or when
                        // that is empty the text of the row's edittime view.
                        if (strType.startsWith("T") && StringUtils.matchesPattern("Hh#:#Mm", xoneCachedItem.FieldPropertyValue(propertyName, "mask"))) {
                            String value = TextUtils.isEmpty(tmpTime) ? String.valueOf((((TextView)
                                    ((LinearLayout) selectedView.getParent())
                                            .findViewById(ResIds.edittime)).getText())) : tmpTime;
                            baseActivity.startEventThreadWithFlags(xoneCachedItem,
                                    propertyName,
                                    new String[]{value},
                                    false, true);
                        } else {
                            // Fill the missing part from the row views
                            if ((!TextUtils.isEmpty(tmpDate)) && TextUtils.isEmpty(tmpTime)) {
                                // A date alone gets the time "00:00:00"; a time alone takes its
                                // date from the row's editstart view. With both empty the event
                                // still runs with two empty values.
                                tmpTime = "00:00:00";
                            } else if (TextUtils.isEmpty(tmpDate) && !TextUtils.isEmpty(tmpTime)) {
                                tmpDate = String.valueOf((((TextView)
                                        ((LinearLayout) selectedView.getParent())
                                                .findViewById(ResIds.editstart)).getText()));
                            }
                            baseActivity.startEventThreadWithFlags(xoneCachedItem,
                                    propertyName,
                                    new String[]{tmpDate, tmpTime},
                                    false, true);
                        }
                    }
                } catch (Exception ex) {
                    baseActivity.handleError(ex);
                }
            }

            @Override
            public void onError(Exception e) {
                ErrorReporter.reportException(baseActivity.getHandler(), "", e, xoneApp.getCurrentApp());
            }

            @Override
            public void onPostExecute() {
                // When refresh is true the rows are redrawn after the event, and errors from that
                // redraw are only printed.
                if (refresh) {
                    try {
                        XOneContentNormalView.this.reset();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onCancelled() {
                ActionCallbacks.onCancelled(this);
            }
        };
        new AsyncTaskRunner(callback).execute();
    }

    @Override
    public void setRecordsEof(boolean isEnd) {
        this.recordsEof = isEnd;
    }

    @Override
    public void setSelectedView(View xOneContentNormalView) {
        // A selection from outside also refreshes the activity's last focused view.
        selectView(xOneContentNormalView, true);
    }

    /**
     * Set the view as the selectedView
     */
    public void selectView(View xOneContentNormalView, boolean notifyMinimizeView) {
        // The field keeps the row view, while the activity records this list and its property as
        // the selected view.
        selectedView = xOneContentNormalView;
        final XoneBaseActivity ac = getBaseActivity();

        if (notifyMinimizeView) {
            ac.updateLastFocusedView2();
        }

        ac.setSelectedView(this);
        ac.setSelectedProperty(propName);
    }


    /**
     * The argument is an adapter position with no header offset; a missing, non-numeric or
     * negative position, or one with no item, does nothing.
     */
    @ScriptAllowed
    @Keep
    public void setSelectedItem(Object... args) {
        Utils.checkArgsNotNull("SetSelectedItem", args);
        Utils.checkArgCount("SetSelectedItem", args, 1);

        if (this.listAdapter == null) {
            return;
        }

        int position = NumberUtils.toIntOrDefault(args[0], -1);

        if (position < 0) {
            return;
        }

        if (position > listAdapter.getCount()) {
            return;
        }

        if (listAdapter.getItem(position) == null) {
            return;
        }

        listAdapter.pushPosition(position);
        refreshItem(position);
    }

    @ScriptAllowed
    @Keep
    public View addItem(Object... args) throws InterruptedException {
        Utils.checkArgsNotNull("AddItem", args);
        Utils.checkArgCount("AddItem", args, 1);

        final Object newObj = args[0];
        if (this.listAdapter == null) {
            return null;
        }

        if (newObj == null) {
            throw new NullPointerException("AddItem" + "(): Argument cannot be null");
        }

        if (newObj instanceof XoneDataObject) {

            final XoneDataObject collItem = (XoneDataObject) newObj;
            // The contents collection must be an XoneDataCollection for the cast to succeed.
            final XoneDataCollection oldCollection = (XoneDataCollection) this.dataObject.Contents(contentsName);
            oldCollection.AddItem(collItem);

            ColumnMaps columnMaps = new ColumnMaps(oldCollection, displayProp, 2, false);
            CachedListItem listItem = new CachedListItem(columnMaps.getKeys(), columnMaps.getValues(), collItem, displayProp, null);
            final Integer index = UiThreadRunner.runAndWait(() -> addListItem(listItem));
            View child = getChildAt(index);

            // getChildAt counts only views on screen, so this polls every 100 ms until the row
            // view exists at that index.
            while (child == null) {
                Thread.sleep(100);
                child = getChildAt(index);
            }

            return child;
        }

        throw new IllegalArgumentException("AddItem" + "(): Invalid argument of type " + newObj.getClass().getSimpleName());
    }

    /**
     * addListItem and addDatasetItem both insert through ListItemUtils and return the index it
     * reports.
     */
    public final Integer addListItem(CachedListItem listItem) {
        return ListItemUtils.addItem(listAdapter, listItem);
    }

    public final Integer addDatasetItem(CachedListItem listItem) {
        return ListItemUtils.addItem(listAdapter, listItem);
    }

    /**
     * Tells createView whether to attach the drag listener.
     */
    public boolean hasDropCallback() {
        if (dataObject == null)
            return false;

        if (TextUtils.isEmpty(propName))
            return false;

        return dataObject.getEventCallback("ondrop", propName) != null;
    }


    /**
     * Runs the "ondrop" script with the drop wrapped in an event passed as "e", on the serial
     * executor; returns true once it is started and false when there is no callback or it fails.
     * The context must be a ScreenController.
     */
    @Override
    public boolean onDrop(View tmpView, DragEvent dragEvent) {
        if ((dataObject == null) || TextUtils.isEmpty(propName))
            return false;

        try {
            BindingList bindingList = dataObject.getEventCallback("ondrop", propName);

            if (bindingList == null)
                return false;

            final ScreenController context = (ScreenController) getContext();
            EventOnDrop event = new EventOnDrop(dataObject.getOwnerApp(), dataObject, propName, dragEvent);
            final Object[] args = new Object[]{new KeyValue("e", event)};
            final EventCallbackAsyncTask callback = new EventCallbackAsyncTask(context, dataObject,
                    context.getHandler(), bindingList, args,
                    null, null);
            callback.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            return true;
        } catch (Exception ex) {
            handleError(ex);
        }

        return false;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With show-selected-item on, the tapped row becomes the selection (position minus
        // headerOffset) and the list redraws to highlight it.
        if (this.showSelectedItem) {
            this.selectedIndex = position - this.headerOffset;
            this.listAdapter.pushPosition(this.selectedIndex);
            notifyDataChanged();
        } else if (selectedIndex >= 0)
            selectedIndex = position;

        final XoneBaseActivity baseActivity = getBaseActivity();
        View selectedView = baseActivity.getSelectedView();

        // Close the keyboard (if open)
        if (selectedView instanceof EditText)
            selectedView.clearFocus();

        // The row tag, its key, goes to ItemCallback with the raw list position.
        Object tagObject = view.getTag();
        new AsyncTaskRunner(new ItemCallback(this, tagObject, position)).execute();

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // Returns true on every path, so the long press is consumed and no item click follows.
            getBaseActivity().updateLastFocusedView2();

            Object tagObject = view.getTag();
            // A missing or empty tag stores the Integer index instead; with the toolbar, a long
            // press at position 3 stores 2.
            if ((tagObject == null) || (tagObject instanceof CharSequence) && TextUtils.isEmpty(((CharSequence) tagObject)))
                pendingKey = position - this.headerOffset;
            else
                pendingKey = tagObject;


            // A long-press callback or node takes over; otherwise the Open, Edit and Delete menu
            // is shown.
            if (handleLongPress(position, tagObject))
                return true;

            showItemChooser();
            return true;
        } catch (Exception ex) {
            handleError(ex);
        }

        return true;
    }

    @Override
    public void onClick(View view) {

        try {
            // The add button opens the editor for a new object only when maskEdit bit 1 is set;
            // request code 503 matches the other editor calls.
            if (view.getId() == ResIds.toolbar_add) {
                final XoneBaseActivity activity = (XoneBaseActivity) getActivity();
                activity.updateLastFocusedView2();

                if ((this.getMaskEdit() & 1) > 0) {
                    activity.setSelectedView(this);
                    activity.setSelectedProperty(this.propName);
                    IXoneCollection collection = getContents(dataObject, this.contentsName);
                    if (collection == null) {
                        throw new NullPointerException("Cannot find content collection " + this.contentsName);
                    }

                    Intent i = XoneBaseActivity.createContentIntent(collection);
                    i.putExtra("contentName", this.contentsName);
                    i.putExtra("parentID", activity.getPendingResult());
                    i.putExtra("newobject", true);
                    i.putExtra("saveandquit", true);
                    activity.startActivityForResult(i, 503);
                }

                return;
            }

            // Typed text is committed before the reload so a value still in an edit field is saved
            // first. With in-row editing the refresh button takes focus first.
            if (view.getId() == ResIds.toolbar_refresh) {
                if (listAdapter.isEditInRow())
                    view.requestFocusFromTouch();

                ((XoneBaseActivity) getContext()).commitFocusedText();
                this.refreshState(this.getMaskEdit(), this.mask);

                return;
            }

            // Row widgets act only with in-row editing. The row index is the widget's list
            // position minus headerOffset, and the host's scroll offsets go with the event, so the
            // host must be a View.
            if ((view instanceof XOneButton) || (view instanceof XOneEditInline)) {
                if (!this.listAdapter.isEditInRow()) {
                    return;
                }

                this.selectedIndex = XOneContentNormalView.findItemPosition(view) - this.headerOffset;
                this.listAdapter.setSelectedPosition(this.selectedIndex);

                if (this.actionHandler != null) {
                    int x = ((View) this.host).getScrollX();
                    int y = ((View) this.host).getScrollY();
                    this.actionHandler.dispatchRowEvent(this.dataObject, this, this.contentsName, view, x, y);
                }
                return;
            }

            // A field view runs its "method" attribute with the row key stored on it, using its
            // tag as the property name.
            if (view instanceof IXoneView) {
                if (!this.listAdapter.isEditInRow()) {
                    return;
                }

                this.selectedIndex = XOneContentNormalView.findItemPosition(view) - this.headerOffset;
                this.listAdapter.setSelectedPosition(this.selectedIndex);

                final Object objRef = XoneBaseActivity.getViewData(view);
                if (objRef != null) {
                    executeFieldMethod(objRef, (String) view.getTag(), view);
                }

                return;
            }

            // Any other clicked view is dispatched as a row event in the same way as buttons.
            if (!this.listAdapter.isEditInRow()) {
                return;
            }

            this.selectedIndex = XOneContentNormalView.findItemPosition(view) - this.headerOffset;
            this.listAdapter.setSelectedPosition(this.selectedIndex);

            if (this.actionHandler != null) {
                int x = ((View) this.host).getScrollX();
                int y = ((View) this.host).getScrollY();
                this.actionHandler.dispatchRowEvent(this.dataObject, this, this.contentsName, view, x, y);
            }

        } catch (Exception ex) {
            handleError(ex);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // Checkbox changes count only with in-row editing; the row is selected before the handler
        // runs.
        if (!this.listAdapter.isEditInRow()) {
            return;
        }

        this.selectedIndex = XOneContentNormalView.findItemPosition(button) - this.headerOffset;
        this.listAdapter.setSelectedPosition(this.selectedIndex);

        EditInPelmeVio handler = this.actionHandler;
        if (handler != null) {
            handler.onCheckedChanged(button, isChecked, this);
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Focus changes are ignored without a host, activity, adapter or in-row editing, and while
        // the activity is being destroyed.
        try {
            WebInteractionListener container = this.host;
            if (container == null) {
                return;
            }

            ScreenController xoneActivity = container.getXoneActivity();
            if (xoneActivity == null) {
                return;
            }

            if (xoneActivity.isDestroying()) {
                return;
            }

            PageListAdapter adapter = this.listAdapter;
            if (adapter == null) {
                return;
            }

            if (!adapter.isEditInRow()) {
                return;
            }

            actionHandler.handleFocusChange(getContext(), dataObject, this, this.listAdapter, contentsName, view,
                    ((View) this.host).getScrollX(), ((View) this.host).getScrollY(), hasFocus);
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Unlike deferLoadIfBusy, cancel(true) also interrupts a load that is already running.
        Future task = this.loadTask;
        if (task != null) {
            task.cancel(true);
            this.loadTask = null;
        }
    }

    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        // When the last adapter item is visible the fling is reported as consumed here.
        if ((getAdapter() != null) && (getChildCount() >= 0) && (getLastVisiblePosition() == (getAdapter().getCount() - 1))) {
            return true;
        }

        return super.onNestedFling(target, velocityX, velocityY, consumed);
    }

    /**
     * Runs the executenode(...) or fireevent(...) method declared on a row field
     */
    public final void executeFieldMethod(Object guidItem, String fieldPropName, View view) {
        // The row key is an id String or an Integer index; the row's "method" attribute is trimmed
        // and matched without regard to case.
        IXoneCollection contents = getContents(dataObject, this.contentsName);
        if (contents == null) {
            return;
        }

        IXoneObject o = null;

        if (guidItem instanceof String)
            o = getObject(contents, ((String) guidItem));
        else
            o = contents.get((int) guidItem);

        // Item not found
        if (o == null) {
            return;
        }

        try {

            if (StringUtils.isBlank(fieldPropName))
                return;

            String method = o.FieldPropertyValue(fieldPropName, "method");

            if (StringUtils.isBlank(method))
                return;
            method = method.trim();

            String methodLw = method.toLowerCase(Locale.US);

            if (methodLw.startsWith("executenode")) {

                // "executenode" has 11 letters, so '(' must be at index 11 or later:
                // "executenode(save)" has '(' at 11 and ')' at 16 and gives the node name "save".
                // lastIndexOf keeps inner parentheses in the name.
                int max = 10;
                int startPattern = method.indexOf("(");
                int endPattern = method.lastIndexOf(")");

                if (startPattern <= max || startPattern >= endPattern) {
                    return;
                }

                startPattern += 1;

                String nodeName = method.substring(startPattern, endPattern);

                if (StringUtils.isBlank(nodeName))
                    return;

                // The node must exist under the contents; otherwise an IllegalArgumentException is
                // raised and reported below.
                if (ContentPropertyUtils.getNode(dataObject, contentsName, nodeName) == null) {
                    throw new IllegalArgumentException("Error, node " + nodeName + " not found");
                }

                // A button gets its own task with the activity's handler and the button itself;
                // any other view uses the view's UI handler.
                if (view instanceof XOneButton) {

                    if (StringUtils.isBlank(nodeName))
                        return;

                    new ExecuteNodeTask.Builder()
                            .setActivity(activity)
                            .setDataObject(o)
                            .setHandler(activity.getHandler())
                            .setNodeName(nodeName)
                            .setButton((Button) view)
                            .build()
                            .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    return;
                }

                new ExecuteNodeTask.Builder()
                        .setActivity(activity)
                        .setDataObject(o)
                        .setHandler(uiHandler)
                        .setNodeName(nodeName)
                        .build()
                        .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } else if (methodLw.startsWith("fireevent")) {
                // "fireevent" has 9 letters, so '(' must be at index 9 or later:
                // "fireevent(onTap)" gives "onTap".
                int max = 8;
                int startPattern = method.indexOf("(");
                int endPattern = method.lastIndexOf(")");

                if (startPattern <= max || startPattern >= endPattern) {
                    return;
                }

                startPattern += 1;

                method = method.substring(startPattern, endPattern);

                if (StringUtils.isBlank(method))
                    return;

                // Unlike executenode, the event runs on the parent data object, not on the row.
                new ExecuteNodeTask.Builder()
                        .setActivity(host.getXoneActivity())
                        .setDataObject(dataObject)
                        .setHandler(host.getUiHandler())
                        .setNodeName(method)
                        .build()
                        .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }

        } catch (Exception ex) {
            ErrorReporter.reportException(uiHandler, "", ex, dataObject.getOwnerApp());
        }

    }

    /**
     * Updates the footer once loading has finished
     */
    public final void refreshState(boolean requery) {
        // Re-enables the list that showLoadingFooter disabled; then the footer follows one of
        // three states.
        setEnabled(true);
        View footer = getFooterView();

        // No rows: the footer stays visible with its spinner stopped and hidden, and shows the
        // no-data text when show-no-data is on.
        if (this.getLastIndexObjectView() == 0) {
            if (footer != null) {
                footer.setVisibility(View.VISIBLE);

                ImageView img = (ImageView) footer.findViewById(ResIds.footer_image);

                if (img != null) {
                    if (img.getAnimation() != null) {
                        img.getAnimation().setDuration(0);
                        img.setAnimation(null);
                    }
                    img.setVisibility(View.GONE);
                }

                TextView msgs = (TextView) footer.findViewById(ResIds.footer_text);

                if (msgs != null) {
                    if (this.showNoData) {
                        msgs.setVisibility(View.VISIBLE);

                        if (!TextUtils.isEmpty(this.noDataText))
                            msgs.setText(this.noDataText);
                        else
                            msgs.setText(AppStrings.no_data);

                        if (this.noDataFontSize > 0) {
                            AttributeUtils.setTextSize(msgs, this.noDataFontSize, false);
                        }

                        if (this.noDataTypeface != null)
                            msgs.setTypeface(noDataTypeface);

                        if (!TextUtils.isEmpty(noDataAlign)) {
                            ViewUtils.applyAlign(footer, this.noDataAlign);
                        }

                    } else {
                        msgs.setVisibility(View.GONE);
                    }
                }
            }
        } else if (this.getRecordsEof()) {
            if (footer != null) {
                footer.setVisibility(View.GONE);
                ViewGroup.LayoutParams params = footer.getLayoutParams();

                if (params != null) {
                    params.height = 5;
                    footer.setLayoutParams(params);
                }

                ImageView img = (ImageView) footer.findViewById(ResIds.footer_image);

                if ((img != null) && (img.getAnimation() != null)) {
                    img.getAnimation().setDuration(0);
                    img.setAnimation(null);
                }
            }

            if (this.fixedBottom) {
                sizeFooterForList();
            }

        } else {
            // More pages remain: the footer stays visible at its natural height.
            if (footer != null) {
                footer.setVisibility(View.VISIBLE);

                ViewGroup.LayoutParams params = footer.getLayoutParams();

                if (params != null) {
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    footer.setLayoutParams(params);
                }
            }
        }

        // After a plain load the selected row is restored; the scroll is posted so it runs after
        // the new rows are laid out.
        if (!requery) {
            if ((this.selectedIndex >= 0) && this.showSelectedItem) {
                post(this::restoreScroll);
            }
        }
    }

    public final void restoreScroll() {
        // The header row is added back: selectedIndex 2 with the toolbar is list position 3.
        final int position = this.selectedIndex + this.headerOffset;
        setSelection(position);
        setItemChecked(position, true);
        smoothScrollToPositionFromTop(position, 0, 0);
    }

    @Override
    public void setLastIndexObjectView(int lastIndexObject) {
        this.lastIndex = lastIndexObject;
    }

    public int getMaskEdit() {
        return maskEdit;
    }

    public void setMaskEdit(int maskEdit) {
        this.maskEdit = maskEdit;
    }

    @Override
    public int getLastIndexObjectView() {
        return this.lastIndex;
    }

    public String getContentsName() {
        return this.contentsName;
    }

    public PageListAdapter getListAdapter() {
        return this.listAdapter;
    }

    public final void notifyDataChanged() {
        // The adapter is always notified on the UI thread; other threads post the call.
        if (!Utils.isMainThread()) {
            post(this.listAdapter::notifyDataSetChanged);
        } else {
            this.listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public String getCellBackgroundImage() {
        return this.cellBackgroundImage;
    }

    @Override
    public <T extends View> T getFooterView() {
        return (T) footerView;
    }

    @Override
    public IXoneObject getDataObject() {
        return this.dataObject;
    }

    /**
     * Redraws one row from its stored object; calls off the main thread are posted through
     * refreshItemSafe, which reports errors.
     */
    public void refreshItem(int position) {
        if (!Utils.isMainThread()) {
            post(() -> refreshItemSafe(position));
            return;
        }

        if (!this.listAdapter.hasItemAt(position))
            return;

        final XoneBaseView xoneView = this.listAdapter.getItem(position);

        if (!(xoneView instanceof CachedListItem))
            return;

        final CachedListItem tmpItem = (CachedListItem) xoneView;
        final Object guidItem = tmpItem.getKey();
        final IXoneObject o;

        // Text keys are ids and must not be empty; Long is checked before Number so long keys use
        // the long lookup; other numbers become int indexes. Any other key throws.
        if (guidItem instanceof CharSequence) {
            final String objID = guidItem.toString();

            if (TextUtils.isEmpty(objID))
                throw new NullPointerException("refreshItem(): Error, cannot get object id");

            o = dataObject.Contents(contentsName).get(objID);

        } else if (guidItem instanceof Long) {
            o = dataObject.Contents(contentsName).get((long) guidItem);
        } else if (guidItem instanceof Number) {
            o = dataObject.Contents(contentsName).get(((Number) guidItem).intValue());
        } else
            throw new NullPointerException("refreshItem(): Error, cannot get object");

        tmpItem.rebind(o);

        // The row view is found by its tag name, or by its index when the tag name is blank; only
        // a ContentFramePage row is rebound in place.
        final Object identifier = StringUtils.isBlank(xoneView.getTagName()) ? Integer.valueOf(xoneView.getIndex()) : xoneView.getTagName();
        final View childView = Utils.findChildByTag(this, identifier);
        if (childView instanceof ContentFramePage)
            this.listAdapter.rebindView(position, childView);
    }

    public final void refreshItemSafe(int position) {
        try {
            refreshItem(position);
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    /**
     * Disabling also removes both item listeners, so taps and long presses do nothing until
     * re-enabled.
     */
    @Override
    public void setExternalEnabled(boolean enabled) {
        if (enabled) {
            this.setEnabled(true);
            this.setOnItemClickListener(this);
            this.setOnItemLongClickListener(this);
        } else {
            this.setEnabled(false);
            this.setOnItemClickListener(null);
            this.setOnItemLongClickListener(null);
        }
    }

    /**
     * True when neither bit 1 nor bit 2 of the edit mask is set
     */
    public final boolean isEditDisabled() {
        boolean maskAll = (getMaskEdit() & 1) > 0;
        boolean maskEdit = (getMaskEdit() & 2) > 0;

        return !maskAll && !maskEdit;
    }

    /**
     * These five methods pass straight to the host.
     */
    @Override
    public Handler getUiHandler() {
        return host.getUiHandler();
    }

    @Override
    public ScreenController getXoneActivity() {
        return host.getXoneActivity();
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
    public WebView getWebView() {
        return host.getWebView();
    }

    public <T extends Activity> T getParentActivity() {
        return getActivity();
    }

    /**
     * Unchecked cast of the context; a wrong target type fails with ClassCastException at the
     * caller.
     */
    public <T extends Activity> T getActivity() {
        return ((T) getContext());
    }

    @Override
    public boolean getIsListViewRefreshing() {
        return this.listViewRefreshing;
    }

    @Override
    public void setIsListViewRefreshing(boolean ListViewRefreshing) {
        this.listViewRefreshing = ListViewRefreshing;
    }

    @Override
    public boolean getRecordsEof() {
        return this.recordsEof;
    }

    @Override
    public IXoneObject getSelectedObject() {
        // A nested list view answers for itself; otherwise the row key stored on the selected view
        // finds the item in the contents collection.
        View view = selectedView;

        if (view instanceof ObjectListView) {
            return ((ObjectListView) view).getSelectedObject();
        }

        if (view != null) {
            Object rowKey = EditInPelmeVio.getRowId(view);
            return EditInPelmeVio.getCollectionItem(dataObject, this.contentsName, rowKey);
        }

        return null;
    }

    @Override
    public String getSelectedProperty() {
        View view = selectedView;

        if (view instanceof ObjectListView) {
            try {
                return ((ObjectListView) view).getSelectedProperty();
            } catch (Exception ex) {
                ErrorReporter.reportException(uiHandler, "", ex, dataObject.getOwnerApp());
                return null;
            }
        }

        // A field view's tag is its property name; for any other view the parent's tag is used.
        if (view != null) {
            if (view instanceof IXoneView) {
                return (String) view.getTag();
            }

            return (String) ((View) view.getParent()).getTag();
        }

        return null;
    }

    @ScriptAllowed
    @Keep
    public View getView(Object... args) {
        Utils.checkArgCount("GetView", args, 1);
        int position = NumberUtils.toIntOrDefault(args[0], -1);

        if (position == -1)
            return null;

        return getChildAt(position);
    }

    public boolean isScrollInProgress() {
        return scrollState != 0;
    }

    public void onStateChanged(boolean first, boolean second) {

    }

    @Override
    public boolean isCreated() {
        return this.created;
    }

    /**
     * Platform nested scrolling exists from API 21. Below that, NestedScrollingChildHelper does the work
     * and this always reports true.
     */
    @Override
    public boolean isNestedScrollingEnabled() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }

        return super.isNestedScrollingEnabled();
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        // Errors while enabling are printed and swallowed.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                super.setNestedScrollingEnabled(true);
            } else {
                nestedScrollHelper.setNestedScrollingEnabled(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void stopNestedScroll() {
        // The SDK level chooses between the platform and the helper, as for the other nested
        // scroll methods.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.stopNestedScroll();
        } else {
            nestedScrollHelper.stopNestedScroll();
        }
    }

    @Override
    public boolean startNestedScroll(int axes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return super.startNestedScroll(axes);
        } else {
            return nestedScrollHelper.startNestedScroll(axes);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getContext() == null) {
            return super.onTouchEvent(event);
        }

        boolean result = false;

        int eventType = event.getActionMasked();

        result = super.onTouchEvent(event);

        // From API 21 the platform handles nested scrolling, so only older versions run the cases
        // below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return result;
        }

        switch (eventType) {
            case MotionEvent.ACTION_DOWN:
                // On touch down a nested scroll starts only while rows remain below the last
                // visible one.
                if ((getAdapter() != null) && (getChildCount() >= 0) && (getLastVisiblePosition() < (getAdapter().getCount() - 1))) {
                    startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                }

                break;
            // Lifting the finger marks this list and its property as the activity's selection; the
            // context must be a XoneBaseActivity.
            case MotionEvent.ACTION_UP:
                ((XoneBaseActivity) getContext()).setSelectedView(this);
                ((XoneBaseActivity) getContext()).setSelectedProperty(this.propName);
                break;
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                break;
        }

        return result;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // Disable horizontal scrolling
        return false;
    }

    public final void showLoadingFooter() {
        // Disables the list until refreshState(boolean) re-enables it and shows the footer at its
        // natural height.
        setEnabled(false);
        View footer = getFooterView();

        if (footer == null)
            return;

        footer.setVisibility(View.VISIBLE);

        ViewGroup.LayoutParams params = footer.getLayoutParams();
        if (params != null) {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            footer.setLayoutParams(params);
        }

        ImageView img = (ImageView) footer.findViewById(ResIds.footer_image);
        TextView msgs = (TextView) footer.findViewById(ResIds.footer_text);


        if (img != null) {
            // The footer image slides from 36 px above into place every 1000 ms and repeats until
            // refreshState stops it by setting the duration to 0 and removing the animation.
            if (showLoading) {
                img.setVisibility(View.VISIBLE);

                TranslateAnimation animation = new TranslateAnimation(
                        0, 0, -36f, 0f);
                animation.setRepeatCount(Animation.INFINITE);
                animation.setDuration(1000);
                img.setAnimation(animation);
            } else {
                img.setVisibility(View.GONE);
            }
        }

        if (msgs != null) {
            if (showLoading) {
                msgs.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(this.loadingText))
                    msgs.setText(this.loadingText);
                else
                    msgs.setText(AppStrings.loading);

                if (this.loadingTypeface != null)
                    msgs.setTypeface(this.loadingTypeface);

                if (!TextUtils.isEmpty(loadingAlign)) {
                    ViewUtils.applyAlign(footer, this.loadingAlign);
                }

            } else {
                msgs.setVisibility(View.GONE);
            }
        }

        // The adapter is told of the change so the list lays out the new footer content.
        notifyDataChanged();
    }

    /**
     * Posted form of a scroll, where errors are reported instead of thrown on the UI thread.
     */
    public final void scrollToSafe(int position) {
        try {
            smoothScrollToPositionFromTop(position, 0, 0);
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    /**
     * Order: an "onselecteditem" script callback first, then a selecteditem node in the contents.
     * False means neither exists and ItemCallback opens the editor or selects the row.
     */
    public boolean handleSelect(int arg, Object guidItem) {
        BindingList callback =
                dataObject.getEventCallback("onselecteditem", this.propName);

        if (callback != null) {
            fireItemClickEvent(arg, guidItem, callback);
            return true;
        }

        if (ContentPropertyUtils.getSelectedItemNode(dataObject, contentsName) == null)
            return false;

        IXoneCollection contents = getContents(dataObject, contentsName);

        if (contents == null)
            return false;

        dispatchSelectItem(contents, arg, guidItem);

        return true;
    }

    public final void dispatchSelectItem(IXoneCollection contents,
                                         final int arg,
                                         final Object guidItem) {

        // A non-empty String key is looked up by id, any other key must be an Integer index, and a
        // null or empty key uses arg minus headerOffset.
        IXoneObject o = null;

        if (guidItem != null) {
            boolean isString = guidItem instanceof String;
            if (!isString || !TextUtils.isEmpty((String) guidItem)) {
                if (isString) {
                    o = getObject(contents, ((String) guidItem));
                } else
                    o = contents.get((int) guidItem);
            } else
                o = contents.get(arg - this.headerOffset);
        } else
            o = contents.get(arg - this.headerOffset);

        if (o == null) {
            return;
        }

        if (this.showSelectedItem) {
            this.selectedIndex = arg - this.headerOffset;
            this.listAdapter.pushPosition(this.selectedIndex);
        } else
            this.listAdapter.pushPosition(-1);

        // arg is converted to an index among the visible children, and the child is passed only
        // if its class is annotated @ScriptAllowed.
        View view = getScriptableChild(arg - getFirstVisiblePosition());
        // The row is disabled while the node runs and re-enabled by onSelectError if it fails. The
        // child index is relative to the first visible row: position 7 with position 5 first on
        // screen gives child 2.
        listAdapter.disableItem(arg);
        new ExecuteNodeTask.Builder()
                .setActivity(activity)
                .setDataObject(o)
                .setHandler(uiHandler)
                .setNodeName("selecteditem")
                .setView(view)
                .setOnError((e) -> onSelectError(arg, e))
                .build()
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Returns null when there is no child at the index or its class lacks the ScriptAllowed
     * annotation.
     */
    public final View getScriptableChild(int index) {

        View view = getChildAtIndex(index);

        if (view == null)
            return null;

        ScriptAllowed allowed = view.getClass().getAnnotation(ScriptAllowed.class);
        if (allowed == null)
            return null;

        return view;
    }


    public final View getChildAtIndex(int arg) {
        return getChildAt(arg);
    }

    /**
     * Both tap and long-press callbacks run with an EventOnContentItemClick passed as "e", on the
     * serial executor.
     */
    public final void fireItemClickEvent(int arg, Object guidItem, BindingList callback) {
        final IXoneApp app = dataObject.getOwnerApp();
        final IXoneObject tmpDataObject = findObject(arg, guidItem);
        XoneBaseActivity ac = getBaseActivity();
        final EventParamObject event = new EventOnContentItemClick(app, tmpDataObject, this.propName, arg);
        final Object[] args = new Object[]{new KeyValue("e", event)};
        final EventCallbackAsyncTask asyncTask = new EventCallbackAsyncTask(ac, event.objItem,
                ac.getHandler(), callback, args, null, null);
        asyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Returns null when the contents are missing; a non-empty String key is looked up by id, any
     * other key as an Integer index, and a null or empty key by arg minus headerOffset.
     */
    public final IXoneObject findObject(int arg, Object guidItem) {
        IXoneCollection contents = getContents(dataObject, contentsName);
        if (contents == null) {
            return null;
        }

        boolean isString = guidItem != null;

        if (isString) {
            isString = guidItem instanceof String;

            if (!isString || !TextUtils.isEmpty((String) guidItem)) {
                if (isString) {
                    return getObject(contents, ((String) guidItem));

                } else {
                    return contents.get((int) guidItem);
                }
            }
        }

        return contents.get(arg - this.headerOffset);
    }

    /**
     * An "onlongpressitem" callback wins over a longpressitem node; false means neither exists or
     * the row is not found, and the caller shows the item menu.
     */
    private boolean handleLongPress(int arg, Object guidItem) {
        BindingList callback =
                dataObject.getEventCallback("onlongpressitem", this.propName);

        if (callback != null) {
            fireItemClickEvent(arg, guidItem, callback);
            return true;
        }

        if (ContentPropertyUtils.getLongPressNode(dataObject, contentsName) == null)
            return false;

        IXoneObject o = findObject(arg, guidItem);

        if (o == null) {
            return false;
        }

        showLongPressMenu(o, arg);
        return true;
    }

    public final void showLongPressMenu(IXoneObject o, int arg) {
        // Updates the selection as a tap does, then runs the longpressitem node with the row
        // disabled until it finishes or fails.
        if (this.showSelectedItem) {
            this.selectedIndex = arg - this.headerOffset;
            this.listAdapter.pushPosition(this.selectedIndex);
        } else
            this.listAdapter.pushPosition(-1);

        listAdapter.disableItem(arg);
        new ExecuteNodeTask.Builder()
                .setActivity(activity)
                .setDataObject(o)
                .setHandler(uiHandler)
                .setNodeName("longpressitem")
                .setOnError(error -> onLongPressError(arg, error))
                .build()
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

    }

    /**
     * Re-enables the row disabled by showLongPressMenu when its node fails.
     */
    public final void onLongPressError(int position, Exception ex) {
        listAdapter.enableItem(position);
    }

    public boolean isAutoSave() {
        return this.autoSave;
    }

    /**
     * Recomputes the width and height from the property's attributes, defaulting to "100%", as
     * createView does, and creates margin params when none exist.
     */
    public final void updateLayoutParams(int cellWidth, int cellHeight,
                                         int parentWidth, int parentHeight,
                                         int widthPercent, int heightPercent,
                                         String fieldPropName) {

        final AppContext ac = getApp();
        final Context context = getContext();

        final int screenWidth = ac.getScreenWidth();
        final int screenHeight = ac.getScreenHeight();

        final String strWidth = dataObject.FieldPropertyValue(fieldPropName, "width");
        final String strHeight = dataObject.FieldPropertyValue(fieldPropName, "height");
        String propertyWidth = AttributeUtils.valueOrDefault(strWidth, "100%");
        String propertyHeight = AttributeUtils.valueOrDefault(strHeight, "100%");
        int realWidth = Utils.getDimensionPxWithBaseAll(context, propertyWidth,
                screenWidth, cellWidth, parentWidth);
        int realHeight = Utils.getDimensionPxWithBaseAll(context, propertyHeight,
                screenHeight, cellHeight, parentHeight);

        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        int width = Utils.percentOf(realWidth, widthPercent);
        int height = Utils.percentOf(realHeight, heightPercent);

        if (layoutParams == null) {
            setLayoutParams(new ViewGroup.MarginLayoutParams(width, height));
            return;
        }

        layoutParams.width = width;
        layoutParams.height = height;
        setLayoutParams(layoutParams);
    }

    public final void setupToolbar() {
        if (this.collection == null)
            return;

        String value = this.collection.CollPropertyValue("show-toolbar");
        boolean showToolbar = StringUtils.toBoolean(value, true);

        if (!showToolbar)
            return;

        // Reuses a toolbar already present as a child, otherwise inflates one; either way it
        // becomes the list header, which sets headerOffset to 1.
        this.toolbar = findViewById(ResIds.list_toolbar);

        if (this.toolbar == null) {
            this.toolbar = View
                    .inflate(getContext(), ResLayouts.list_toolbar, null);
        }

        styleToolbar(this.collection, this.toolbar);
        ImageButton toolBarAdd = (ImageButton) toolbar.findViewById(ResIds.toolbar_add);
        ImageButton refreshList = (ImageButton) toolbar.findViewById(ResIds.toolbar_refresh);

        setupNewButton(toolBarAdd);
        setupRefreshButton(refreshList);

        addHeaderView(this.toolbar);
    }

    public final void showItemChooser() {
        // An empty menu, when editing is off or no mask bits match, shows no dialog.
        List mFillMaps = buildMenuItems();

        if (mFillMaps.isEmpty()) {
            return;
        }

        final AlertDialog.Builder builder = DialogFactory.createDialogBuilder(getContext(), xoneApp.getInstance().getSessionId());
        builder.setTitle(AppStrings.options);

        SimpleAdapter mSimpleAdapter = new SimpleAdapter(getContext(), mFillMaps,
                ResLayouts.single_choice_item, new String[]{"title"},
                new int[]{android.R.id.text1});

        // No entry starts checked (-1); picking one runs handleMenuItem and closes the dialog.
        builder.setSingleChoiceItems(mSimpleAdapter, -1, (dialog, which) -> onMenuItemClick(dialog, which));
        builder.setOnCancelListener(DialogInterface::dismiss);

        AlertDialog alert = builder.create();
        final XoneBaseActivity baseActivity = getBaseActivity();
        alert.setOwnerActivity(baseActivity);
        alert.show();

        final TextView message = (TextView) alert.findViewById(android.R.id.message);
        if (message != null) {
            message.setTypeface(baseActivity.getDialogTypeface());
        }
    }

    public final void onMenuItemClick(DialogInterface dialog, int which) {
        try {
            AlertDialog alert = (AlertDialog) dialog;

            // The adapter is read back from the dialog's list to map the picked index to its mask.
            SimpleAdapter adapter = (SimpleAdapter) alert.getListView()
                    .getAdapter();
            handleMenuItem(adapter, which);
            dialog.dismiss();
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    public final void confirmDeleteItem(DialogInterface dialog, int which) {
        try {
            // A String key deletes by id and any other key must be an Integer index; the list is
            // then reloaded. The dialog is dismissed in every case.
            if (pendingKey != null) {
                IXoneCollection oldCollection = dataObject.Contents(contentsName);
                Object key = pendingKey;
                if (key instanceof String) {
                    oldCollection.DeleteItem((String) key);
                } else
                    oldCollection.RemoveItem((int) key);
                pendingKey = null;
                refreshState(getMaskEdit(), mask);
            }
        } catch (Exception ex) {
            handleError(ex);
        } finally {
            dialog.dismiss();
        }
    }

    /**
     * True only with a selecteditem node and show-selected-item on.
     */
    public final boolean hasCollectionSelection() {
        if (ContentPropertyUtils.getSelectedItemNode(dataObject, contentsName) == null)
            return false;

        return this.showSelectedItem;
    }

    public final void setupNewButton(ImageButton toolBarAdd) {
        String value = this.collection.CollPropertyValue("show-toolbar-icon-new");
        boolean enabled = StringUtils.toBoolean(value, true);
        sizeToolbarButton(
                getContext(),
                dataObject,
                this.propName,
                toolBarAdd,
                "img-toolbar-new",
                cellWidth,
                cellHeight,
                parentWidth,
                parentHeight
        );

        toolBarAdd.setOnClickListener(this);


        // The add button needs maskEdit bit 1; a blank mask then defers to
        // "show-toolbar-icon-new", while a set mask needs flag 1 in it.
        if ((getMaskEdit() & 1) > 0) {
            String fieldMask = this.mask;

            if (StringUtils.isBlank(fieldMask)) {
                if (enabled) {
                    toolBarAdd.setVisibility(View.VISIBLE);
                } else {
                    toolBarAdd.setVisibility(View.GONE);
                }
            } else {
                if (Utils.isFlagSet(fieldMask, 1)) {
                    toolBarAdd.setVisibility(View.VISIBLE);
                } else {
                    toolBarAdd.setVisibility(View.GONE);
                }
            }
        } else {
            toolBarAdd.setVisibility(View.GONE);
        }
    }

    public final void setupRefreshButton(ImageButton imgBtn) {
        // Refresh is shown unless "show-toolbar-icon-refresh" is false, with no mask check.
        String value = this.collection.CollPropertyValue("show-toolbar-icon-refresh");
        boolean enabled = StringUtils.toBoolean(value, true);

        sizeToolbarButton(
                getContext(),
                dataObject,
                this.propName,
                imgBtn,
                "img-toolbar-refresh",
                cellWidth,
                cellHeight,
                parentWidth,
                parentHeight
        );

        imgBtn.setOnClickListener(this);
        if (enabled) {
            imgBtn.setVisibility(View.VISIBLE);
        } else {
            imgBtn.setVisibility(View.GONE);
        }
    }

    public final void sizeToolbarButton(
            Context context,
            IXoneObject dataObj,
            String fieldPropName,
            ImageButton imgBtn,
            String imgPropName,
            int currentWidth,
            int currentHeight,
            int parentWidth,
            int parentHeight
    ) {
        final AppContext app = (AppContext) getContext().getApplicationContext();
        String strWidth = dataObj.FieldPropertyValue(fieldPropName, "img-width");
        String strHeight = dataObj.FieldPropertyValue(fieldPropName, "img-height");

        int realWidth;
        int realHeight;

        // With neither size set the button is 48 dp square; if only one resolves to a positive
        // size, the other copies it.
        if (TextUtils.isEmpty(strWidth) && TextUtils.isEmpty(strHeight)) {
            realWidth = (int) Utils.dpToPx(context, 48f);
            realHeight = realWidth;
        } else {
            final Resources res = context.getResources();
            realWidth = Utils.parseDimensionNoScale(
                    res, strWidth, app.getScreenWidth(), currentWidth, parentWidth, -1);

            realHeight = Utils.parseDimensionNoScale(
                    res, strHeight, app.getScreenHeight(), currentHeight, parentHeight, -1);

            if (realWidth <= 0)
                realWidth = realHeight;

            if (realHeight <= 0)
                realHeight = realWidth;

        }

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imgBtn.getLayoutParams();
        if (params != null) {
            params.width = realWidth;
            params.height = realHeight;
        } else {
            params = new LinearLayout.LayoutParams(realWidth, realHeight);
        }

        imgBtn.setLayoutParams(params);

        final String imgFileName = dataObj.FieldPropertyValue(fieldPropName, imgPropName);
        // The image is loaded only when its attribute is set, at the final button size.
        if (!StringUtils.isBlank(imgFileName)) {
            ViewUtils.loadButtonImage(
                    context,
                    dataObj,
                    fieldPropName,
                    imgPropName,
                    params.width,
                    params.height,
                    imgBtn
            );
        }

        params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
    }

    /**
     * These interface methods have no data here and return null.
     */
    @Override
    public String getFilter() {
        return null;
    }

    @Override
    public List<ConfigSource> getListPropData() {
        return null;
    }

    @Override
    public List<WebView> getWebViewVideoPlayers() {
        return null;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return false;
    }

    /**
     * Generic erasure lets a checked throwable leave without being declared or wrapped.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Handles a row tap off the UI thread. The view is held weakly, and every callback returns
     * when it has been collected.
     */
    public static class ItemCallback implements AsyncTaskRunner.AsyncCallback {
        public final WeakReference owner;
        public final Object item;
        public final int position;

        public ItemCallback(XOneContentNormalView host, Object item, int position) {
            this.owner = new WeakReference<>(host);
            this.item = item;
            this.position = position;
        }

        @Override
        public void doInBackground() {
            XOneContentNormalView owner = getOwner();

            if (owner == null)
                return;

            // Stores the tapped row, position minus headerOffset, in both the view and its
            // adapter.
            owner.getListAdapter().setSelectedPosition(owner.selectedIndex = this.position - owner.headerOffset);
            owner.setSelectedView(owner.getSelectedView());
        }

        @Override
        public void onPostExecute() {
            XOneContentNormalView owner = getOwner();

            if (owner == null)
                return;

            // Order: selection callback or node, then selectRow when neither add nor view bits are
            // set, else the row editor.
            if (owner.handleSelect(this.position, this.item))
                return;

            if ((owner.getMaskEdit() & 1) <= 0 && (owner.getMaskEdit() & 2) <= 0) {
                owner.selectRow(position, this.item);
                return;
            }

            String contentName = owner.getContentsName();
            if (TextUtils.isEmpty(contentName)) {
                throw new IllegalArgumentException("Empty contents name");
            }

            IXoneCollection content = XOneContentNormalView.getContents(owner.getDataObject(), contentName);
            if (content == null) {
                throw new NullPointerException("Cannot obtain content collection " + contentName);
            }

            Intent i = XoneBaseActivity.createContentIntent(content);
            i.putExtra("contentName", owner.getContentsName());
            // The host must be a PageContainerView here.
            i.putExtra("parentID", ((PageContainerView) owner.host).getBaseActivity().getPendingResult());
            i.putExtra("saveandquit", true);
            i.putExtra("maskedit", owner.getMaskEdit());

            // A non-empty String key goes as "ID", another key as an Integer "index", and a null
            // or empty key as position minus headerOffset.
            if (this.item != null && (!(this.item instanceof String) || !TextUtils.isEmpty((String) this.item))) {
                if (this.item instanceof String)
                    i.putExtra("ID", (String) this.item);
                else
                    i.putExtra("index", (Integer) this.item);
            } else {
                i.putExtra("index", position - owner.headerOffset);
            }

            owner.getActivity().startActivityForResult(i, 503);
        }

        @Override
        public void onError(Exception e) {
            XOneContentNormalView owner = getOwner();

            if (owner == null) {
                e.printStackTrace();
                return;
            }

            owner.handleError(e);
        }

        @Override
        public void onCancelled() {
            ActionCallbacks.onCancelled(this);
        }

        public final XOneContentNormalView getOwner() {
            return (XOneContentNormalView) owner.get();
        }
    }

    /**
     * Runs a named event on the selected row in the background and, when asked, redraws the rows
     * afterwards.
     */
    public class SelectedObjectAction implements AsyncTaskRunner.AsyncCallback {
        public final String action;
        public final Object[] args;
        public final boolean refresh;

        public SelectedObjectAction(String action, Object[] arguments, boolean refresh) {
            this.action = action;
            this.args = arguments;
            this.refresh = refresh;
        }

        @Override
        public void doInBackground() throws InterruptedException, ParseException {
            final XoneBaseActivity baseActivity = (XoneBaseActivity) XOneContentNormalView.this.getActivity();
            IXoneObject xoneCachedItem = XOneContentNormalView.this.getSelectedObject();
            if (xoneCachedItem != null) {
                // With no selected row nothing runs.
                baseActivity.dispatchEvent(xoneCachedItem, action, args, false, true);
            }
        }

        @Override
        public void onError(Exception e) {
            ErrorReporter.reportException(((XoneBaseActivity) XOneContentNormalView.this.getActivity()).getHandler(), "", e, xoneApp.getCurrentApp());
        }


        @Override
        public void onPostExecute() {
            if (refresh) {
                XOneContentNormalView.this.reset();
            }
        }

        @Override
        public void onCancelled() {
            ActionCallbacks.onCancelled(this);
        }
    }

    /**
     * Retry of a reload that deferLoadIfBusy postponed. It holds the view weakly and repeats
     * loadRecords with the same filter, sending errors to handleError.
     */
    public static class DeferredLoadTask implements Runnable {
        public final WeakReference ownerRef;
        public final String name;

        public DeferredLoadTask(XOneContentNormalView owner, String ID) {
            this.ownerRef = new WeakReference<>(owner);
            this.name = ID;
        }

        @Override
        public void run() {

            final XOneContentNormalView owner = (XOneContentNormalView) ownerRef.get();
            if (owner == null)
                return;

            try {
                owner.loadRecords(this.name);
            } catch (Exception ex) {
                owner.handleError(ex);
            }
        }
    }

    // The ObjectListView and WebInteractionListener methods, under the names the callers use

    @Override
    public void showError(Throwable caught) {
        handleError(caught);
    }

    @Override
    public void refreshView() {
        updateList();
    }

    /** Mode 0 shows the loading footer, mode 2 does nothing, others end the load (see setLoadingState). */
    @Override
    public void setRowVisible(int mode, boolean requery) {
        // Called with the modes of setLoadingState.
        setLoadingState(mode, requery);
    }

    @Override
    public void setViewActivated(View view, boolean notifyMinimizeView) {
        selectView(view, notifyMinimizeView);
    }

    @Override
    public void setFullScreenMode(boolean enableFullScreen, boolean smallBar) {
        // Goes to onStateChanged, which does nothing.
        onStateChanged(enableFullScreen, smallBar);
    }

    /** The date and time picked for the selected field, as setDateTime. */
    @Override
    public void executeScript(String dateValue, String timeValue, boolean refresh) {
        setDateTime(dateValue, timeValue, refresh);
    }

    /**
     * Takes a list position that counts the header row; negative positions are ignored, and other
     * threads post the scroll.
     */
    @Override
    public void scrollToPosition(int position) {
        if (position < 0)
            return;
        if (!Utils.isMainThread()) {
            post(() -> smoothScrollToPositionFromTop(position, 0, 0));
        } else {
            smoothScrollToPositionFromTop(position, 0, 0);
        }
    }

    @Override
    public void onViewTapped(View view) {
    }

    /** Cancelable, as the other content views: true when the list saves its rows by itself. */
    @Override
    public boolean isCancelled() {
        // Returns the "autosave" setting read in createView.
        return isAutoSave();
    }

    /**
     * Ready, for the list adapter: a row being rebound loses the focus of its edit field only
     * while the list scrolls, so typing in a row that stays in view is not interrupted.
     */
    @Override
    public boolean isReady() {
        // Returns isScrollInProgress: true while the list is not idle.
        return isScrollInProgress();
    }
}
