/*
 * Shows the rows of one "contents" collection of a data object in a RecyclerView hosted inside a
 * ConstraintLayout, and routes row clicks, swipes, drags and script calls back into the data
 * layer. A host first calls createView, which stores the sizing arguments, the data object and the
 * UI handler and then runs initView; initView reads the property attributes, builds the layout
 * manager and XOneRecyclerListAdapter, attaches touch helpers and starts a ContentLoader, and
 * later Refresh calls go to refreshView instead. The loader reports progress through
 * onLoadStateChanged, which drives the footer and notifies the adapter. Script-visible methods
 * add, remove, delete and select rows, changing the collection and then the adapter on the UI
 * thread, while row events resolve the row object and run script callbacks or nodes on the serial
 * AsyncTask executor. Most methods share dataObject, propName, contentsName, listAdapter,
 * selectedIndex and selectedView, so they assume initView has already run.
 */
package com.pelvera.android.framework.views;

import androidx.core.view.NestedScrollingChild;

import androidx.core.view.NestedScrollingChildHelper;

import app.data.XOneRecyclerListAdapter;

import holders.CellHolder;

import dragdrop.DropHandler;

import app.script.ScriptObjectUtils;

import tasks.AsyncTaskRunner;
import threading.UiThreadRunner;

import errors.ExceptionWrapper;
import helpers.BitmapLoader;

import app.task.ExecuteNodeTask;
import app.task.ContentLoader;

import app.data.BoxStyle;
import app.data.AttributeUtils;

import decor.DividerDecoration;
import decor.ReorderCallback;
import decor.SwipeCallback;
import decor.SwipeStyle;

import app.callbacks.DragDropListener;

import app.task.ViewUtils;

import activitysupport.ErrorReporter;

import app.fields.FieldHelper;

import dialogs.DialogFactory;

import collections.CollectionHelper;

import utils.NumberUtils;
import utils.StringUtils;

import app.data.KeyValue;

import app.pelmevio.EditInPelmeVio;

import app.events.BindingList;

import layout.LayoutNode;
import layout.ViewLayout;

import config.ConfigSource;

import app.list.ContentPropertyUtils;
import app.list.ColumnMaps;
import app.list.CachedListItem;

import activitysupport.WebInteractionListener;
import activitysupport.XoneBaseView;
import activitysupport.XmlNode;
import activitysupport.ScreenController;
import activitysupport.AppContext;
import activitysupport.PropertyDescriptor;
import activitysupport.Cancelable;
import activitysupport.ObjectListView;
import activitysupport.ListItemUtils;

import org.mozilla.javascript.NativeObject;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.wear.widget.WearableLinearLayoutManager;
import androidx.wear.widget.WearableRecyclerView;

import com.pelvera.android.framework.AppStrings;
import com.pelvera.android.framework.ResIds;
import com.pelvera.android.framework.ResLayouts;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventOnContentItemClick;
import com.pelvera.android.script.events.EventOnDismissItemClick;
import com.pelvera.android.script.events.EventOnDrop;
import com.pelvera.android.script.events.EventOnReorderItem;
import com.pelvera.android.script.events.EventParamObject;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneDataCommon;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import java.io.File;
import java.text.ParseException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;

import lombok.SneakyThrows;

import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;

@ScriptAllowed
public final class XOneContentRecyclerView extends ConstraintLayout implements View.OnClickListener, DropHandler,
        ObjectListView, Cancelable, IXoneView, WebInteractionListener, NestedScrollingChild {
    /**
     * Style applied to the box; initView keeps it only if it is already a BoxStyle and otherwise
     * replaces it with one built from the data object and the layout definition.
     */
    public PropertyDescriptor cssItem;
    /**
     * Footer alignment from "no-data-align", left null when unset; addFooterView passes it to
     * ViewUtils.setFooterText.
     */
    public String noDataAlign;
    /**
     * From "show-no-data", false by default; when true initView adds the footer, and a finished
     * load with no rows shows noDataText or the default no-data string in it.
     */
    public boolean showNoData;
    /**
     * From "show-loading", true by default; at load state 0 it decides whether the footer's
     * progress image and loading text are shown or hidden.
     */
    public boolean showLoading;
    public String noDataText;
    public Typeface noDataTypeface;
    /**
     * Zero, the value when "no-data-fontsize" is missing or unparsable, leaves the footer text
     * size untouched.
     */
    public int noDataFontSize;
    public String loadingText;
    /**
     * Read from "cell-imgbk" and handed out through getCellBackgroundImage.
     */
    public String cellBackgroundImage;

    /**
     * Name of the contents collection, read from the "contents" attribute; every collection lookup
     * goes through dataObject.Contents with this name, and initView throws when it is empty.
     */
    public String contentsName;
    public RecyclerView recyclerView;
    public boolean autoSave;
    /**
     * Adapter position of the selected row, or -1 for none; row clicks, selection calls and the
     * "selecteditem" variable update it, and a finished load scrolls to it unless told to keep the
     * position.
     */
    public int selectedIndex;
    /**
     * From the collection's "show-selected-item", true by default; when false, selection paths
     * push -1 to the adapter so no row is highlighted, and some of them also leave selectedIndex
     * unchanged.
     */
    public boolean showSelectedItem;
    /**
     * Created in initView; the script methods return early while it is null, which is the case
     * before initView or when the property is hidden.
     */
    public XOneRecyclerListAdapter listAdapter;

    public LayoutNode layoutItem;
    /**
     * Host that owns this view; web view, activity, screen size, UI handler and object opening are
     * delegated to it, and its scroll offsets are passed along with row events, so it must also be
     * a View.
     */
    public WebInteractionListener parentView;
    public String propName;
    public IXoneObject dataObject;
    public View footerView;
    public String[] macros;
    /**
     * Edit mask of the collection: the "mask" attribute, else the collection's "editmask", else
     * 255; isSwipeEnabled tests its 4 bit.
     */
    public int collMask;
    public EditInPelmeVio contentListener;
    /**
     * Row view last picked through selectView or setSelectedView; executeScript, invokeFunction,
     * handleIntent and the selected-object getters decide by its type whether to forward to a
     * nested list or act on a row.
     */
    public View selectedView;
    /**
     * From the collection's "records-limit", 20 by default, and passed to each ContentLoader.
     */
    public int recordsLimit;
    /**
     * Set through setLastIndexObjectView; when it is 0 at the end of a load, the footer switches
     * to the no-data state.
     */
    public int lastIndex;
    /**
     * Cell layout node found by getVisibleLayoutItem; the adapter, each ContentLoader and the
     * ColumnMaps of added items use it.
     */
    public LayoutNode visibleItem;
    /**
     * When true at the end of a load and lastIndex is not 0, the footer is hidden and shrunk to 5
     * pixels.
     */
    public boolean recordsEof;
    public boolean readOnly;
    public boolean refreshing;
    /**
     * Bit flags set by initViewMode: 1 allows adding rows through the add button, 2 marks viewing
     * allowed; isEditDisabled is true only when both are clear.
     */
    public int maskEdit;
    /**
     * Future of the running load; loadRecords and onDetachedFromWindow cancel it, while
     * getMoreRecords replaces it without cancelling.
     */
    public Future loadTask;
    /**
     * From "load-async"; picks runDefault over runSeriallyAsyncTask for every ContentLoader.
     */
    public boolean loadAsync;
    public String mask;
    /**
     * Taken from the host in createView; postRefresh and scrollToIndex send messages through it,
     * and node tasks and error reports use it.
     */
    public Handler uiHandler;
    /**
     * Sizes given by createView or Refresh; Utils.parseSize resolves width and height against
     * them, and the computed height is capped at boundHeight.
     */
    public int boundWidth;
    public int boundHeight;
    public int paddingWidth;
    public int paddingHeight;
    public int marginWidth;
    public int marginHeight;
    /**
     * Set at the very end of initView; Refresh goes through createView while it is false.
     */
    public boolean created;
    /**
     * Resolved swipe icon files, or null; the matching icon width and height are only read when
     * the icon exists and otherwise stay 0.
     */
    public File swipeLeftIcon;
    public File swipeRightIcon;
    /**
     * Raw swipe background colors, an empty string when unset, handed to SwipeStyle as they are.
     */
    public String swipeLeftBgColor;
    public String swipeRightBgColor;
    public int swipeLeftIconWidth;
    public int swipeLeftIconHeight;
    public int swipeRightIconWidth;
    public int swipeRightIconHeight;
    /**
     * True when "viewmode" is exactly "wearable"; initView then builds a WearableRecyclerView.
     */
    public boolean wearable;
    /**
     * Whether the screen is round; isCircularScrolling returns it, which enables the circular
     * gesture and the wearable layout manager.
     */
    public boolean roundScreen;

    /**
     * Nested scrolling support used by the overrides below on versions before Lollipop, where the
     * View methods are not available.
     */
    public final NestedScrollingChildHelper nestedScrollHelper = new NestedScrollingChildHelper(this);

    /**
     * Only builds the empty layout; no RecyclerView or adapter exists until createView runs
     * initView.
     */
    public XOneContentRecyclerView(final Context context) {
        super(context);
    }

    /**
     * Resolves a row object: a null or empty key selects by adapter position, a non-empty String
     * key looks the object up by key, and any other key must be an Integer index. Returns null
     * when the collection cannot be read or the key lookup fails. For example, position 3 with key
     * "" gives coll.get(3), while position 3 with key 7 gives coll.get(7).
     */
    private IXoneObject getObjectAt(final int addedPosition,
                                    final Object paramValue) {
        final IXoneCollection coll;

        coll = getCollection(dataObject, contentsName);

        if (coll == null) {
            return null;
        }

        if (paramValue == null
                || paramValue instanceof String && TextUtils.isEmpty((String) paramValue)) {
            return coll.get(addedPosition);
        } else if (paramValue instanceof String) {
            return getObjectByKey(coll, (String) paramValue);
        }

        return coll.get(((Integer) paramValue).intValue());
    }

    /**
     * Unlike getContentDataCollection, swallows any failure, logs it and returns null, so callers
     * must check for null.
     */
    private static IXoneCollection getCollection(final IXoneObject argumentAt,
                                                 final String contentsName) {
        try {
            return argumentAt.Contents(contentsName);
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads an attribute of this view's own property; both a lookup failure and a null value give
     * an empty string, so callers never see null.
     */
    private String getFieldValue(final String field) {
        String fieldValue;
        try {
            fieldValue = dataObject.FieldPropertyValue(propName, field);
        } catch (Exception e) {
            return "";
        }

        if (fieldValue == null) {
            fieldValue = "";
        }

        return fieldValue;
    }

    /**
     * A failing key lookup yields null instead of an exception.
     */
    private static IXoneObject getObjectByKey(IXoneCollection targetCollection,
                                              String paramValueStr) {
        try {
            return targetCollection.get(paramValueStr);
        } catch (final Exception e) {
            return null;
        }
    }

    private AppContext getApp() {
        return xoneApp.getInstance();
    }

    /**
     * Failures are rethrown wrapped by ExceptionWrapper, so callers need no null check but must
     * expect an unchecked exception.
     */
    private IXoneCollection getContentDataCollection() {
        try {
            return dataObject.Contents(contentsName);
        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * Rebinds the cached item at the given adapter position with fresh data from the collection.
     */
    @Override
    public void scrollToPosition(int adapterPosition) {
        try {
            final Object paramValue;
            final XoneBaseView itemAt;
            final View view;
            final String layoutType;
            final Object viewKey;

            itemAt = listAdapter.getItem(adapterPosition);

            if (!(itemAt instanceof CachedListItem)) {
                return;
            }

            paramValue = ((CachedListItem) itemAt).getKey();

            // The key type picks the collection lookup: text by key, where empty text is an error;
            // Long through the long overload; any other Number as an int index. Long is tested
            // before Number so a long key is not narrowed to int; a key of another type is an
            // error.
            if (paramValue instanceof CharSequence) {
                final String keyValue;
                keyValue = paramValue.toString();

                if (TextUtils.isEmpty(keyValue)) {
                    throw new NullPointerException("refreshItem(): Error, cannot get object id");
                }

                ((CachedListItem) itemAt).rebind(getContentDataCollection().get(keyValue));
            } else if (paramValue instanceof Long) {
                final long keyValue;
                keyValue = (Long) paramValue;

                ((CachedListItem) itemAt).rebind(getContentDataCollection().get(keyValue));
            } else if (paramValue instanceof Number) {
                final int keyValue;
                keyValue = ((Number) paramValue).intValue();

                ((CachedListItem) itemAt).rebind(getContentDataCollection().get(keyValue));
            } else {
                throw new NullPointerException("refreshItem(): Error, cannot get object");
            }

            // The child is found by tag: the item's layout type when it is not blank, otherwise
            // its padding boxed as an Integer. For example, a blank type with padding 4 looks for
            // the child tagged 4.
            layoutType = itemAt.getType();

            viewKey = StringUtils.isBlank(layoutType) ? Integer.valueOf(itemAt.getPadding()) : layoutType;

            view = Utils.findChildByTag(this.recyclerView, viewKey);
            // Only a ContentFramePage child is re-bound in place; for other views only the cached
            // item's data changes.
            if (view instanceof ContentFramePage) {
                listAdapter.rebindView(adapterPosition, view);
            }
        } catch (final Exception e) {
            // Every failure, including the key errors above, leaves as an unchecked
            // ExceptionWrapper exception.
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * Re-applies the property's attributes after Refresh has stored new arguments: visibility, the
     * live row object, read-only state, bounds, size, edit mode, box style, editability and edit
     * mask, and it reloads records through refreshFromVariables. Unlike initView it keeps the
     * existing RecyclerView, layout manager and adapter.
     */
    public void refreshView() {
        final String propName;
        final Context ctx;
        final AppContext app;
        final int baseWidth;
        final int baseHeight;
        final String widthValue;
        final String heightValue;

        // A hidden property returns right after setting GONE, so nothing else is updated.
        if (ViewUtils.isHiddenByLayout(dataObject, layoutItem, this.propName)) {
            setVisibility(View.GONE);
            return;
        }

        setVisibility(View.VISIBLE);

        // A cached row stands in for its data object; it is replaced by the live object looked up
        // in its owner collection by String, Integer or Long key, and any other key keeps the
        // cached item.
        if (dataObject instanceof CachedListItem) {
            final Object paramValue;

            paramValue = ((CachedListItem) dataObject).getKey();

            if (paramValue instanceof String) {
                dataObject = dataObject.getOwnerCollection().get((String) paramValue);
            } else if (paramValue instanceof Integer) {
                dataObject = dataObject.getOwnerCollection().get(((Integer) paramValue).intValue());
            } else if (paramValue instanceof Long) {
                dataObject = dataObject.getOwnerCollection().get(((Long) paramValue).longValue());
            }
        }

        selectedView = null;

        // The local propName shadows the field and comes from the current layoutItem; Refresh does
        // not change the field, and the "edit-inrow" lookup below uses the field.
        propName = layoutItem.getDefinition().getName();

        // Read-only only accumulates here: once readOnly is true for this call, the layout cannot
        // clear it.
        readOnly = readOnly || ViewUtils.isReadOnlyLayout(dataObject, layoutItem, propName);

        ViewUtils.applyBounds(this, dataObject, propName, boundWidth, boundHeight,
                paddingWidth, paddingHeight, marginWidth, marginHeight);

        app = this.getApp();
        ctx = getContext();
        baseWidth = app.getBaseWidth();
        baseHeight = app.getBaseHeight();

        // Both dimensions default to "100%" when the attribute is missing.
        widthValue = AttributeUtils.valueOrDefault(
                dataObject.FieldPropertyValue(propName, "width"), "100%");

        heightValue = AttributeUtils.valueOrDefault(
                dataObject.FieldPropertyValue(propName, "height"), "100%");

        int viewWidth = Utils.parseSize(ctx, widthValue, baseWidth, boundWidth, paddingWidth);
        int viewHeight = Utils.parseSize(ctx, heightValue, baseHeight, boundHeight, paddingHeight);

        // Height is capped at the bound height; width is not capped.
        if (viewHeight > boundHeight) {
            viewHeight = boundHeight;
        }

        // initViewMode reads readOnly, so it must follow the read-only computation above.
        initViewMode();

        final BoxStyle boxStyle = new BoxStyle(dataObject, layoutItem.getDefinition());
        AttributeUtils.applyBoxStyle(app.getAppFilesPath(), app.getAppName(), this, boxStyle);

        final boolean isEditable;
        // Editing rows in place needs "edit-inrow" and a writable view; a read-only view is never
        // editable.
        isEditable = readOnly ? false : StringUtils.getBooleanOrDefault(
                dataObject.FieldPropertyValue(this.propName, "edit-inrow"), false);

        listAdapter.setEditable(isEditable);

        // Applies the "mask" attribute and the "selecteditem" and "refreshindex" variables, and
        // starts a new load.
        refreshFromVariables(
                dataObject.FieldPropertyValue(propName, "mask")
        );

        ViewGroup.LayoutParams layoutParams = getLayoutParams();

        // Without existing params, MarginLayoutParams are created; in both cases width and height
        // are then set with the margins applied.
        if (layoutParams == null) {
            layoutParams = new ViewGroup.MarginLayoutParams(
                    Utils.applyMargin(viewWidth, marginWidth)
                    , Utils.applyMargin(viewHeight, marginHeight));
        }

        layoutParams.width = Utils.applyMargin(viewWidth, marginWidth);
        layoutParams.height = Utils.applyMargin(viewHeight, marginHeight);

        setLayoutParams(layoutParams);
    }

    /**
     * Grid and staggered grid layouts get no swipe decoration in initView.
     */
    private boolean isGridLayout() {
        final RecyclerView.LayoutManager layoutManager;
        layoutManager = recyclerView.getLayoutManager();

        return layoutManager instanceof GridLayoutManager
                || layoutManager instanceof StaggeredGridLayoutManager;
    }

    /**
     * Used after a picker returns a row id: when the picked view's property has both "linkedfield"
     * and "linkedto", the id is written into the "linkedto" field. The collection named by that
     * field's "mapcol" decides the value type: with "stringkey" false or unset the id is parsed as
     * an Integer, so "42" becomes 42 and a non-numeric id fails; with "stringkey" true the text is
     * kept.
     */
    private void handleLinkedField(IXoneView parentView, String rowIndex) {
        try {
            final IXoneObject targetObject;
            targetObject = parentView.getDataObject();
            final String field = parentView.getPropName();
            final String linkedField = targetObject.FieldPropertyValue(field, "linkedfield");
            final String linkedTo = targetObject.FieldPropertyValue(field, "linkedto");

            if (!StringUtils.isBlank(linkedField) && !StringUtils.isBlank(linkedTo)) {
                final boolean isStringKey;
                final String mapColName;
                final Object[] fieldValues;

                mapColName = targetObject.FieldPropertyValue(linkedTo, "mapcol");
                isStringKey = StringUtils.getBooleanOrDefault(targetObject.getOwnerCollection().getOwnerApp()
                        .GetCollection(mapColName).CollPropertyValue("stringkey"), false);

                if (isStringKey == false) {
                    final Integer rowId;
                    rowId = Integer.valueOf(rowIndex);

                    fieldValues = new Object[]{rowId};
                } else {
                    fieldValues = new Object[]{rowIndex};
                }

                FieldHelper.setFieldValues(getContext(), targetObject, linkedTo,
                        fieldValues);

                // A cached row also gets the value on its underlying data object, so both copies
                // agree.
                if (targetObject instanceof CachedListItem) {
                    final IXoneObject synchronizedObject;
                    synchronizedObject = ((CachedListItem) targetObject).getDataObject();

                    FieldHelper.setFieldValues(getContext(), synchronizedObject, linkedTo,
                            fieldValues);
                }

                // Rebinds the rows recorded in the adapter history and the selected row so the new
                // value shows.
                this.reset();
            }
        } catch (final Exception e) {
            // Failures leave wrapped as unchecked exceptions.
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * Runs the "method" attribute of a row field. Only the "executenode(name)" and
     * "fireevent(name)" forms do anything, matched case-insensitively after trimming; any other
     * text, a blank field or a missing row returns silently. A String row id looks the row up by
     * key, any other id must be an Integer index.
     */
    private void executeViewMethod(Object rowId, String field,
                                   View selectedView) {
        final XoneBaseActivity parentActivity;

        parentActivity = (XoneBaseActivity) getParentActivity();

        final IXoneCollection targetCollection;

        targetCollection = getCollection(dataObject, contentsName);

        if (targetCollection == null) {
            return;
        }

        final IXoneObject targetObject;

        if (rowId instanceof String) {
            targetObject = getObjectByKey(targetCollection, (String) rowId);
        } else {
            targetObject = targetCollection.get(((Integer) rowId).intValue());
        }

        if (targetObject == null) {
            return;
        }

        try {
            String methodName;
            String funcName;

            if (StringUtils.isBlank(field)) {
                return;
            }

            methodName = targetObject.FieldPropertyValue(field, "method");

            if (StringUtils.isBlank(methodName)) {
                return;
            }

            methodName = methodName.trim();

            // Locale.US keeps lower-casing independent of the device language.
            if (methodName.toLowerCase(Locale.US).startsWith("executenode")) {
                final int indexFirstBracket;
                final int indexLastBracket;

                indexFirstBracket = methodName.indexOf("(");
                indexLastBracket = methodName.lastIndexOf(")");

                // "executenode" has 11 characters, so the '(' must be at index 11 or later and
                // before the last ')'. For "executenode(save)" the '(' is at 11 and the ')' at 16,
                // giving the node name "save".
                if (indexFirstBracket <= 10 || indexFirstBracket >= indexLastBracket) {
                    return;
                }

                funcName = methodName.substring(indexFirstBracket + 1, indexLastBracket);

                if (StringUtils.isBlank(funcName)) {
                    return;
                }

                // Unlike fireevent, executenode checks that the node exists first; a missing node
                // throws, and the catch below reports it.
                if (ContentPropertyUtils.findNode(targetObject, contentsName, funcName) == null) {
                    throw new IllegalArgumentException("Error, node " + funcName + " not found");
                }

                // A button row passes the button and uses the activity's handler; other views use
                // this view's UI handler.
                if (selectedView instanceof XOneButton) {
                    if (!StringUtils.isBlank(funcName)) {
                        final ExecuteNodeTask task;

                        task = new ExecuteNodeTask.Builder()
                                .setParentActivity(parentActivity)
                                .setXoneObject(targetObject)
                                .setHandler(parentActivity.getHandler())
                                .setMethodName(funcName)
                                .setButton((Button) selectedView)
                                .build();

                        // The serial executor runs node tasks one after another in submission
                        // order.
                        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    }
                } else {
                    final ExecuteNodeTask task;

                    task = new ExecuteNodeTask.Builder()
                            .setParentActivity(parentActivity)
                            .setXoneObject(targetObject)
                            .setHandler(uiHandler)
                            .setMethodName(funcName)
                            .build();

                    task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                }
            } else if (methodName.toLowerCase(Locale.US).startsWith("fireevent")) {
                final int indexFirstBracket;
                final int indexLastBracket;

                indexFirstBracket = methodName.indexOf("(");
                indexLastBracket = methodName.lastIndexOf(")");

                // The '(' must sit at index 9 or later and before the last ')'. Otherwise nothing
                // runs. The text between the brackets becomes the node name.
                if (indexFirstBracket < "fireevent".length() || indexFirstBracket >=
                        indexLastBracket) {
                    return;
                }

                funcName = methodName.substring(indexFirstBracket + 1, indexLastBracket);

                if (StringUtils.isBlank(funcName)) {
                    return;
                }

                final ExecuteNodeTask task;

                // fireevent takes its activity and handler from the host rather than from this
                // view's context.
                task = new ExecuteNodeTask.Builder()
                        .setParentActivity(parentView.getXoneActivity())
                        .setXoneObject(targetObject)
                        .setHandler(parentView.getUiHandler())
                        .setMethodName(funcName)
                        .build();

                task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        } catch (Exception e) {
            // Any failure, including the missing-node error, is reported through the UI handler
            // instead of thrown.
            ErrorReporter.report(uiHandler, "",
                    e,
                    targetObject.getOwnerApp());
        }
    }

    /**
     * Walks up from a view through its parents and returns the first one that is an IXoneView, or
     * null when the chain ends without one.
     */
    private static IXoneView findContentView(final View selectedView) {
        if (selectedView == null) {
            return null;
        }

        if (selectedView instanceof IXoneView) {
            return (IXoneView) selectedView;
        }

        final ViewParent selectedParentView;

        selectedParentView = selectedView.getParent();

        if (selectedParentView instanceof View) {
            return findContentView((View) selectedParentView);
        }

        return null;
    }

    /**
     * Walks up the parents until one is a RecyclerView and returns the adapter position of the
     * child directly below it, which is the row view. Returns -1 when no RecyclerView is found;
     * RecyclerView also returns -1 (NO_POSITION) for a child without an adapter position. The view
     * must not be null.
     */
    public static int getItemPosition(final View selectedView) {
        final ViewParent selectedParentView;

        selectedParentView = selectedView.getParent();

        if (selectedParentView instanceof RecyclerView) {
            final int addedPosition;

            addedPosition = ((RecyclerView) selectedParentView).getChildAdapterPosition(selectedView);

            return addedPosition;
        } else if (selectedParentView instanceof View) {
            return getItemPosition((View) selectedParentView);
        }

        return -1;
    }

    /**
     * The parameter names an attribute and shadows the field; the attribute is resolved through
     * CollectionHelper from this view's property and the contents collection, then turned into an
     * absolute path. Returns null when either the attribute or the resolved path is empty, without
     * checking that the file exists.
     */
    public final File getIconFile(String propName) {
        final File targetFile;

        try {
            final String iconRelativePath;

            iconRelativePath = CollectionHelper.resolveProperty(this.propName, propName,
                    this.dataObject, getContentDataCollection());

            if (TextUtils.isEmpty(iconRelativePath)) {
                return null;
            }

            final AppContext app = getApp();
            final String iconAbsolutePath;

            iconAbsolutePath = Utils.resolveFilePath(app.getAppFilesPath(), app.getAppName(), iconRelativePath,
                    false, 2);

            if (TextUtils.isEmpty(iconAbsolutePath)) {
                return null;
            }

            targetFile = new File(iconAbsolutePath);

        } catch (final Exception e) {
            throw ExceptionWrapper.wrap(e);
        }

        return targetFile;
    }

    /**
     * Does nothing for this view; initView calls the host's version, not this one.
     */
    @Override
    public void onViewTapped(final View tappedView) {

    }

    /**
     * Reads an attribute of this view's property as a size against the app's base width and this
     * view's width bound and padding; a missing attribute gives 0.
     */
    public final int getWidthAttribute(final String propName) {
        final AppContext app;
        final String rawWidth;
        int result;

        app = getApp();

        try {
            rawWidth = this.dataObject.FieldPropertyValue(this.propName, propName);

            if (TextUtils.isEmpty(rawWidth)) {
                return 0;
            }

            result = Utils.parseSize(this.getContext(), rawWidth,
                    app.getBaseWidth(), this.boundWidth, this.paddingWidth);

        } catch (final Exception e) {
            throw ExceptionWrapper.wrap(e);
        }

        return result;
    }

    /**
     * Height counterpart of getWidthAttribute, measured against the base height, the height bound
     * and the vertical padding.
     */
    public final int getHeightAttribute(final String propName) {
        final AppContext app;
        final String rawHeight;
        int result;

        app = getApp();

        try {
            rawHeight = this.dataObject.FieldPropertyValue(this.propName, propName);

            if (TextUtils.isEmpty(rawHeight)) {
                return 0;
            }

            result = Utils.parseSize(this.getContext(), rawHeight,
                    app.getBaseHeight(), boundHeight, this.paddingHeight);

        } catch (final Exception e) {
            throw ExceptionWrapper.wrap(e);
        }
        return result;
    }

    /**
     * Needs dataObject and contentsName set, since icons are resolved through the contents
     * collection; sizes stay 0 for a missing icon.
     */
    private void getSwipeAttributes() {
        this.swipeLeftIcon = this.getIconFile("swipe-left-icon");
        this.swipeRightIcon = this.getIconFile("swipe-right-icon");
        this.swipeLeftBgColor = this.getFieldValue("swipe-left-bgcolor");
        this.swipeRightBgColor = this.getFieldValue("swipe-right-bgcolor");

        if (this.swipeLeftIcon != null) {
            this.swipeLeftIconWidth = this.getWidthAttribute("swipe-left-icon-width");
            this.swipeLeftIconHeight = this.getHeightAttribute("swipe-left-icon-height");
        }

        if (this.swipeRightIcon != null) {
            this.swipeRightIconWidth = this.getWidthAttribute("swipe-right-icon-width");
            this.swipeRightIconHeight = this.getHeightAttribute("swipe-right-icon-height");
        }
    }

    /**
     * Adds a divider only under a LinearLayoutManager, and only when "divider-height" is given or
     * a divider drawable exists. An image from "divider-background" is preferred over a color from
     * "divider-color", and a missing height is passed on as -1.
     */
    private void addDividerDecoration() {
        final int orientation;
        final RecyclerView.LayoutManager layoutManager;
        final int dividerHeight;
        Drawable dividerBackground;

        layoutManager = this.recyclerView.getLayoutManager();

        if (!(layoutManager instanceof LinearLayoutManager)) {
            return;
        }

        dividerHeight = NumberUtils.parseIntOrDefault(
                this.dataObject.FieldPropertyValue(this.propName, "divider-height")
                , -1);

        dividerBackground = this.getDividerBackgroundImage();

        if (dividerBackground == null) {
            dividerBackground = this.getDividerBackgroundColor();
        }

        if (dividerHeight > -1 || dividerBackground != null) {
            final Context context;
            final DividerItemDecoration dividerDecoration;

            context = this.getContext();

            orientation = ((LinearLayoutManager) layoutManager).getOrientation();

            dividerDecoration = new DividerDecoration(context, orientation, dividerHeight);

            if (dividerBackground != null) {
                dividerDecoration.setDrawable(dividerBackground);
            }

            this.recyclerView.addItemDecoration(dividerDecoration);
        }
    }

    /**
     * Each step that yields nothing ends with null: no attribute, no resolved path or no decoded
     * bitmap. The path is resolved against the app path, not the files path used for icons.
     */
    private Drawable getDividerBackgroundImage() {
        final String relImgPath;
        final Bitmap bitmap;
        final Resources resources;
        final Drawable result;

        relImgPath = this.dataObject.FieldPropertyValue(this.propName, "divider-background");

        if (TextUtils.isEmpty(relImgPath)) {
            return null;
        }

        final xoneApp app;

        app = xoneApp.getInstance();

        final String abImagePath;

        abImagePath = Utils.resolveFilePath(app.getAppPath(), app.getAppName(), relImgPath, false,
                2);

        if (TextUtils.isEmpty(abImagePath)) {
            return null;
        }

        bitmap = BitmapLoader.loadBitmap(abImagePath, 0, 0, false);

        if (bitmap == null) {
            return null;
        }

        resources = this.getResources();

        result = new BitmapDrawable(resources, bitmap);

        return result;
    }

    /**
     * An unparsable color falls back to 0, which as an ARGB value is fully transparent.
     */
    private Drawable getDividerBackgroundColor() {
        final String color;
        final int intColor;
        final Drawable result;

        color = this.dataObject.FieldPropertyValue(this.propName, "divider-color");

        if (TextUtils.isEmpty(color)) {
            return null;
        }

        intColor = StringUtils.parseColor(color, 0);

        result = new ColorDrawable(intColor);

        return result;
    }

    /**
     * The second parameter is a property name. Macros come from the "macros" attribute of that
     * property's contents node and are split at ';', so "a;b" gives ["a", "b"]. Returns null for
     * missing input, an empty value or any failure.
     */
    private static String[] getMacros(final IXoneObject targetObject,
                                      final String selectedView) {
        if (targetObject != null && selectedView != null) {
            try {
                final String field;
                final IXoneCollection targetCollection;
                final String macros;

                field = targetObject.FieldPropertyValue(selectedView, "contents");
                targetCollection = targetObject.getOwnerCollection();
                macros = targetCollection.NodePropertyValue("contents", field, "macros");

                return TextUtils.isEmpty(macros) ? null : macros.split(";");
            } catch (final Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Builds the whole view once from the stored createView arguments. Order matters because later
     * steps need earlier results: the RecyclerView and layout manager come first, then
     * contentsName, sizes and edit mode, then the collection-based attributes, the adapter and
     * touch helpers, and finally the first load and the footer.
     */
    private void initView() {
        final Context context;
        final XoneBaseActivity parentActivity;

        context = this.getContext();

        this.wearable = TextUtils.equals(this.dataObject.FieldPropertyValue(this.propName, "viewmode")
                , "wearable");
        this.roundScreen = Utils.isRoundScreen(context);

        // On a wearable the list centers edge items and fills the layout; otherwise the
        // RecyclerView is added with default layout params.
        if (this.isWearable()) {
            final WearableRecyclerView wearableRecyclerView;

            wearableRecyclerView = new WearableRecyclerView(context);
            wearableRecyclerView.setEdgeItemsCenteringEnabled(true);
            wearableRecyclerView.setCircularScrollingGestureEnabled(this.isCircularScrolling());
            wearableRecyclerView.setHasFixedSize(true);
            this.recyclerView = wearableRecyclerView;

            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT
                    , ViewGroup.LayoutParams.MATCH_PARENT);

            addView(this.recyclerView, params);
        } else {
            this.recyclerView = new RecyclerView(context);
            addView(this.recyclerView);
        }

        // The context must be an XoneBaseActivity; the cast fails otherwise.
        parentActivity = (XoneBaseActivity) this.getParentActivity();

        this.recyclerView.setBackgroundColor(Color.TRANSPARENT);
        this.recyclerView.setClickable(false);
        this.recyclerView.setFocusable(false);
        this.recyclerView.setFocusableInTouchMode(false);
        this.recyclerView.setNestedScrollingEnabled(true);
        this.setNestedScrollingEnabled(true);

        // A hidden property stops here: listAdapter stays null and created stays false, so script
        // calls return early and the next Refresh goes through createView again.
        if (ViewUtils.isHiddenByLayout(this.dataObject, this.layoutItem, this.propName)) {
            setVisibility(View.GONE);
            return;
        }

        setVisibility(View.VISIBLE);

        if (this.dataObject instanceof CachedListItem) {
            final Object paramValue;

            paramValue = ((CachedListItem) this.dataObject).getKey();

            if (paramValue instanceof String) {
                this.dataObject = this.dataObject.getOwnerCollection().get((String) paramValue);
            } else if (paramValue instanceof Integer) {
                this.dataObject = this.dataObject.getOwnerCollection().get(((Integer) paramValue).intValue());
            } else if (paramValue instanceof Long) {
                this.dataObject = this.dataObject.getOwnerCollection().get(((Long) paramValue).longValue());
            }
        }

        final int columns;

        // A missing or unparsable "gallery-columns" gives -1 and a linear list with optional
        // dividers; a number gives a grid, so "3" with "orientation" "horizontal" gives three
        // spans scrolling horizontally. Any other orientation text means vertical.
        columns = NumberUtils.parseIntOrDefault(this.dataObject.FieldPropertyValue(this.propName,
                "gallery-columns"), -1);

        if (columns == -1) {
            LinearLayoutManager linearLayoutManager;
            // The wearable layout manager is used only on a wearable with a round screen.
            if (this.isWearable() && this.isCircularScrolling()) {
                linearLayoutManager = new WearableLinearLayoutManager(context);
            } else {
                linearLayoutManager = new LinearLayoutManager(context);
            }
            this.recyclerView.setLayoutManager(linearLayoutManager);

            this.addDividerDecoration();
        } else {
            final int orientation;
            String orientationStr;

            orientationStr = XoneBaseActivity.getPropertyOrDefault(
                    this.dataObject, propName, "orientation", "vertical");

            orientation = (orientationStr.compareTo("horizontal") == 0) ? LinearLayoutManager.HORIZONTAL
                    : LinearLayoutManager.VERTICAL;

            this.recyclerView.setLayoutManager(new GridLayoutManager(context, columns, orientation,
                    false));
        }

        contentsName = this.dataObject.FieldPropertyValue(this.propName, "contents");

        // A property without "contents" cannot be shown and fails here.
        if (TextUtils.isEmpty(contentsName)) {
            throw new IllegalArgumentException("Missing contents attribute for type Z property " + this.propName);
        }

        this.parentView.onViewTapped(this);

        loadAsync = Boolean.parseBoolean(this.dataObject.FieldPropertyValue(this.propName, "load-async"));
        selectedView = null;

        this.readOnly = this.readOnly ||
                ViewUtils.isReadOnlyLayout(this.dataObject, this.layoutItem, this.propName);

        ViewUtils.applyBounds(this, this.dataObject, this.propName, this.boundWidth, this.boundHeight,
                this.paddingWidth, this.paddingHeight, this.marginWidth, this.marginHeight);

        AppContext app = this.getApp();
        int baseWidth = app.getBaseWidth();
        int baseHeight = app.getBaseHeight();

        final String widthValue;
        widthValue = AttributeUtils.valueOrDefault(
                this.dataObject.FieldPropertyValue(this.propName, "width"), "100%");

        final String heightValue;
        heightValue = AttributeUtils.valueOrDefault(
                this.dataObject.FieldPropertyValue(this.propName, "height"), "100%");

        int viewWidth = Utils.parseSize(context, widthValue, baseWidth, boundWidth, paddingWidth);
        int viewHeight = Utils.parseSize(context, heightValue, baseHeight, boundHeight, paddingHeight);

        if (viewHeight > boundHeight) {
            viewHeight = boundHeight;
        }

        // A non-positive width falls back to 100% of the base width.
        if (viewWidth <= 0) {
            viewWidth = Utils.parseSize(context, "100%",
                    baseWidth, paddingWidth, paddingWidth);
        }

        initViewMode();

        ViewGroup.LayoutParams lp = this.getLayoutParams();

        if (lp == null) {
            lp = new ViewGroup.MarginLayoutParams(
                    Utils.applyMargin(viewWidth, marginWidth)
                    , Utils.applyMargin(viewHeight, marginHeight));
        } else {
            lp.width = Utils.applyMargin(viewWidth, marginWidth);
            lp.height = Utils.applyMargin(viewHeight, marginHeight);
        }

        this.setLayoutParams(lp);
        this.setTag(propName);
        // Macros are read before the first load, which passes them to
        // CollectionHelper.prepareLayout.
        this.macros = getMacros(this.dataObject, this.propName);
        this.mask = this.dataObject.FieldPropertyValue(this.propName, "mask");

        // The listener receives the handler stored by createView, which is why createView sets
        // uiHandler before calling initView.
        this.contentListener = new EditInPelmeVio(parentActivity, uiHandler);

        final IXoneCollection contentDataCollection;

        contentDataCollection = this.getContentDataCollection();

        // These attributes go through CollectionHelper.resolveProperty with both this property and
        // the contents collection, unlike the attributes above that read only the data object.
        this.showNoData = StringUtils.getBooleanOrDefault(
                CollectionHelper.resolveProperty(this.propName, "show-no-data", this.dataObject
                        , contentDataCollection)
                , false);
        this.noDataText = CollectionHelper.resolveProperty(this.propName, "no-data-text"
                , this.dataObject, contentDataCollection);
        this.noDataFontSize = NumberUtils.parseIntOrDefault(
                CollectionHelper.resolveProperty(this.propName, "no-data-fontsize", this.dataObject,
                        contentDataCollection), 0);

        String fontName;

        fontName = CollectionHelper.resolveProperty(this.propName, "no-data-fontname",
                this.dataObject, contentDataCollection);

        fontName = StringUtils.getStringOrDefault(fontName, null);

        if (!TextUtils.isEmpty(fontName)) {
            this.noDataTypeface = AttributeUtils.loadTypeface(app.getAppFilesPath()
                    , app.getAppName(), fontName);
        }

        this.noDataAlign = CollectionHelper.resolveProperty(this.propName, "no-data-align"
                , this.dataObject, contentDataCollection);

        this.noDataAlign = StringUtils.getStringOrDefault(
                this.noDataAlign
                , null);

        this.showLoading = StringUtils.getBooleanOrDefault(
                CollectionHelper.resolveProperty(this.propName, "show-loading", this.dataObject
                        , contentDataCollection)
                , true);

        this.loadingText = CollectionHelper.resolveProperty(this.propName, "loading-text"
                , this.dataObject, contentDataCollection);

        this.cellBackgroundImage = CollectionHelper.resolveProperty(this.propName, "cell-imgbk"
                , this.dataObject, contentDataCollection);

        final String itemAddedAnim;
        itemAddedAnim = this.dataObject.FieldPropertyValue(this.propName, "item-added-animation");

        // Mask order: the "mask" attribute, else the collection's "editmask", else 255; an
        // unparsable "mask" also gives 255. For example, no "mask" and an "editmask" of "7" set
        // both mask and collMask to 7.
        if (TextUtils.isEmpty(this.mask)) {
            final String editMask;

            editMask = contentDataCollection.CollPropertyValue("editmask");

            if (StringUtils.isBlank(editMask)) {
                this.collMask = 255;
            } else {
                this.mask = editMask;
                this.collMask = Integer.parseInt(editMask);
            }
        } else {
            try {
                this.collMask = Integer.parseInt(this.mask);
            } catch (NumberFormatException nfe) {
                this.collMask = 255;
            }
        }

        this.showSelectedItem = StringUtils.getBooleanOrDefault(
                contentDataCollection.CollPropertyValue("show-selected-item"), true);

        // A starting selection is used only when the contents has a collection field and selection
        // display is on; it defaults to 0, otherwise selectedIndex is -1.
        if (ContentPropertyUtils.findCollectionField(this.dataObject, this.contentsName) != null
                && this.showSelectedItem) {
            this.selectedIndex = NumberUtils.parseIntOrDefault(
                    contentDataCollection.CollPropertyValue("selected-item-start-index"), 0);
        } else {
            this.selectedIndex = -1;
        }

        this.recordsLimit = Utils.toIntOrDefault(contentDataCollection.CollPropertyValue("records-limit"), 20);
        // Swipe icons and colors must be read before attachSwipeDecorations builds the swipe
        // styles below.
        this.getSwipeAttributes();

        this.visibleItem = getVisibleLayoutItem(contentDataCollection);

        final boolean isEditable;
        isEditable = this.readOnly ? false : StringUtils.getBooleanOrDefault(
                this.dataObject.FieldPropertyValue(this.propName, "edit-inrow"), false);

        this.autoSave = StringUtils.getBooleanOrDefault(
                this.dataObject.FieldPropertyValue(this.propName, "autosave"), false);

        // In a grid each cell gets an equal share of the width: 1080 across 3 columns gives 360.
        // For a linear list columns is -1 and the cell gets the full width.
        final int columnWidth = (columns > 0 ? viewWidth / columns : viewWidth);

        this.listAdapter = new XOneRecyclerListAdapter(getContext(),
                contentDataCollection, this.visibleItem, this, isEditable, this.selectedIndex,
                columnWidth, viewHeight,
                this.paddingWidth, this.paddingHeight, this.marginWidth, this.marginHeight,
                0, false, itemAddedAnim);

        this.recyclerView.setAdapter(this.listAdapter);

        // Swipe actions are attached only to linear lists; the reorder helper is attempted for
        // both kinds, and each helper checks its own callback.
        if (!this.isGridLayout()) {
            this.attachSwipeDecorations();
        }
        this.attachReorderHelper();

        final BoxStyle boxStyle;

        if (this.cssItem instanceof BoxStyle) {
            boxStyle = (BoxStyle) cssItem;
        } else {
            boxStyle = new BoxStyle(dataObject, this.layoutItem.getDefinition());
        }

        this.cssItem = boxStyle;

        AttributeUtils.applyBoxStyle(app.getAppFilesPath(), app.getAppName(), this, boxStyle);

        final String autoCreateFill;

        autoCreateFill = contentDataCollection.CollPropertyValue("autocreatefill");

        // "autocreatefill" defaults to true and starts the first load at once; when false the
        // footer is hidden and nothing loads until refreshFromVariables or loadRecords runs.
        if (StringUtils.getBooleanOrDefault(autoCreateFill, true)) {
            loadRecords(null);
        } else {
            final View footerView = this.getFooterView();

            if (footerView != null) {
                footerView.setVisibility(View.GONE);
            }
        }

        // The footer is created only when the no-data message is wanted.
        if (this.showNoData) {
            this.addFooterView();
        }

        // The drag listener is installed only when an "ondrop" script callback exists.
        if (this.hasDropCallback()) {
            this.setOnDragListener(new DragDropListener(this));
        }

        // Marks construction complete only after every step succeeded.
        this.created = true;
    }

    /**
     * Casts to whatever View type the caller expects; null when no footer was added.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T getFooterView() {
        return (T) this.footerView;
    }

    /**
     * Before Lollipop nested scrolling is reported as on without asking the framework.
     */
    @Override
    public boolean isNestedScrollingEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return super.isNestedScrollingEnabled();
        } else {
            return true;
        }
    }

    /**
     * A selected nested list handles the call itself and a refresh is posted. Otherwise the
     * selected property becomes the function name and SelectedItemCallback runs it in the
     * background; the local selectedView here comes from getSelectedView, not from the field.
     */
    @Override
    public synchronized void executeScript(final String dateValue,
                                           final String timeValue,
                                           boolean refresh) {
        if (selectedView instanceof ObjectListView) {
            ((ObjectListView) selectedView).executeScript(dateValue, timeValue, refresh);
            postRefresh();
        } else {
            final String functionName;

            functionName = getSelectedProperty();
            final View selectedView = getSelectedView();
            final XoneBaseActivity xoneActivity = (XoneBaseActivity) parentView.getXoneActivity();

            // dateValue becomes the date and timeValue the time.
            final SelectedItemCallback callback = new SelectedItemCallback(this, timeValue, dateValue,
                    functionName, xoneActivity, selectedView, refresh);

            new AsyncTaskRunner(callback).execute();
        }
    }

    /**
     * A non-empty mask replaces collMask and must be an integer. Without a data object nothing
     * else happens. The "selecteditem" variable is applied once, so "5" selects row 5 on this call
     * only; an unparsable text keeps the old index, which is still pushed. Ends with a full reload
     * starting at the "refreshindex" variable, which may be null.
     */
    public final void refreshFromVariables(final String mask) {
        IXoneDataCommon contentDataCollection;
        Object variableValue;

        if (!TextUtils.isEmpty(mask)) {
            collMask = Integer.parseInt(mask);
        }

        if (dataObject == null) {
            return;
        }

        contentDataCollection = getContentDataCollection();

        variableValue = contentDataCollection.getVariables("selecteditem");

        if (variableValue != null) {
            if (variableValue instanceof String) {
                try {
                    selectedIndex = Integer.parseInt((String) variableValue);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                selectedIndex = NumberUtils.toInt(variableValue);
            }

            // Cleared so the same selection is not applied again on the next refresh.
            contentDataCollection.setVariables("selecteditem", null);
            this.listAdapter.pushSelectedIndex(selectedIndex);
        }

        variableValue = contentDataCollection.getVariables("refreshindex");

        loadRecords(StringUtils.asString(variableValue));
    }

    public void notifyDataChanged() {
        final XOneRecyclerListAdapter adapter;

        adapter = listAdapter;

        if (adapter == null) {
            return;
        }

        // Posted so loader threads may call this; the adapter is notified on the UI thread.
        post(adapter::notifyDataSetChanged);
    }

    /**
     * Loads the next batch into the existing adapter. Unlike loadRecords it passes no start index,
     * does not cancel a running load, does not switch the footer to loading, and uses the opposite
     * values for the two boolean loader flags.
     */
    @Override
    public void getMoreRecords() {
        final IXoneCollection contentDataCollection;

        contentDataCollection = getContentDataCollection();

        final ContentLoader loadTask;

        loadTask = new ContentLoader(this, contentDataCollection, visibleItem,
                listAdapter, false, null, recordsLimit,
                true);

        if (loadAsync) {
            this.loadTask = loadTask.runDefault();
        } else {
            this.loadTask = loadTask.runSeriallyAsyncTask();
        }
    }

    /**
     * Maps "allow-view" and readOnly to maskEdit: viewable and writable gives 3, viewable and
     * read-only gives 2, writable only gives 1, neither gives 0. It must run after readOnly has
     * its final value.
     */
    public final void initViewMode() {
        final boolean canView;
        try {
            canView = StringUtils.getBooleanOrDefault(
                    dataObject.FieldPropertyValue(propName, "allow-view"), false);

            maskEdit = 0;

            if (canView) {
                if (readOnly) {
                    maskEdit = 2;
                } else {
                    maskEdit = 3;
                }
            } else {
                if (!readOnly) {
                    maskEdit = 1;
                }
            }
        } catch (final Exception e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * Updates the highlight, resolves the selected object with the same key rules as getObjectAt,
     * and when the collection marks a field as "row-selected", writes 1 into that field of the
     * selected object and 0 into every other row. Ends by posting a refresh; a missing collection
     * or object returns before that.
     */
    public void setRowSelected(final int selectedPosition, final Object paramValue) {
        final IXoneCollection targetCollection;
        final IXoneObject selectedObject;
        final XmlNode rowSelectedProp;

        if (this.showSelectedItem) {
            selectedIndex = selectedPosition;
            this.listAdapter.pushSelectedIndex(selectedPosition);
        } else {
            this.listAdapter.pushSelectedIndex(-1);
        }

        targetCollection = getContentDataCollection();

        if (targetCollection == null) {
            return;
        }

        if (paramValue == null
                || paramValue instanceof String && TextUtils.isEmpty((String) paramValue)) {
            selectedObject = targetCollection.get(selectedPosition);
        } else if (paramValue instanceof String) {
            selectedObject = targetCollection.get((String) paramValue);
        } else {
            selectedObject = targetCollection.get(((Integer) paramValue).intValue());
        }

        if (selectedObject == null) {
            return;
        }

        // The node found for "row-selected" gives the field name; that field's own "row-selected"
        // attribute must be true for the flags to be written.
        rowSelectedProp = targetCollection.getProperties().createElement("prop", "row-selected",
                true);

        if (rowSelectedProp != null) {
            final String rowSelectedField;
            final boolean useRowSelected;

            rowSelectedField = rowSelectedProp.getAttribute("name");
            useRowSelected = StringUtils.getBooleanOrDefault(
                    targetCollection.FieldPropertyValue(rowSelectedField, "row-selected")
                    , false);

            if (useRowSelected) {
                // Other rows are skipped by position while the selected object itself is written,
                // so with four rows and position 2, rows 0, 1 and 3 get 0 and the selected object
                // gets 1.
                for (int i = 0; i < targetCollection.getCount(); i++) {
                    if (i != selectedPosition) {
                        targetCollection.get(i).put(rowSelectedField, 0L);
                    }
                }

                selectedObject.put(rowSelectedField, 1L);
            }
        }

        postRefresh();
    }

    /**
     * Sends a date/time value of the selected row to its property; the date falls back to the
     * row's date text and the time to midnight or to the row's time text.
     */
    public static class SelectedItemCallback implements AsyncTaskRunner.AsyncCallback {
        public final XOneContentRecyclerView view;
        public final String time;
        public final String date;
        public final String functionName;
        public final XoneBaseActivity xoneActivity;
        public final View selectedView;
        /**
         * Holds the refresh argument; only when true does onFinished rebind the changed rows.
         */
        public final boolean flag;

        public SelectedItemCallback(final XOneContentRecyclerView view, final String time,
                                    final String date, final String functionName,
                                    final XoneBaseActivity xoneActivity,
                                    final View selectedView, final boolean flag) {
            this.view = view;
            this.time = time;
            this.date = date;
            this.functionName = functionName;
            this.xoneActivity = xoneActivity;
            this.selectedView = selectedView;
            this.flag = flag;
        }

        @Override
        public void onError(final Exception e) {
            this.view.showError(e);
        }

        @Override
        public void onFinished() {
            if (!this.flag) {
                return;
            }

            this.view.reset();
        }

        /**
         * Runs the selected property as a script function. Date and time both given are passed as
         * two arguments. A field whose type starts with "T" and whose mask matches "Hh#:#Mm" gets
         * only a time, from the argument or the time text view beside the selected view. Otherwise
         * a date without time gets "00:00:00", and a time without date reads the date text view.
         * Nothing runs without a selected object or function name.
         */
        @Override
        public void doInBackground() {
            final IXoneObject selectedObject;
            String time = this.time;
            String date = this.date;

            selectedObject = view.getSelectedObject();

            if (selectedObject == null) {
                return;
            }

            if (TextUtils.isEmpty(this.functionName)) {
                return;
            }

            if (!TextUtils.isEmpty(date) && !TextUtils.isEmpty(time)) {
                xoneActivity.executeObjectScript(selectedObject, functionName, new String[]{date, time},
                        false, true);
                return;
            }

            if (selectedObject.FieldPropertyValue(functionName, "type").startsWith("T")
                    && StringUtils.matchesMask("Hh#:#Mm",
                    selectedObject.FieldPropertyValue(functionName, "mask"))) {
                final String value;

                if (TextUtils.isEmpty(time)) {
                    final LinearLayout selectedViewParent;
                    final TextView timeView;

                    // The selected view's parent must be a LinearLayout holding the time text
                    // view.
                    selectedViewParent = (LinearLayout) selectedView.getParent();
                    timeView = selectedViewParent.findViewById(ResIds.timeText);

                    value = String.valueOf(timeView.getText());
                } else {
                    value = time;
                }

                xoneActivity.executeObjectScript(selectedObject, functionName, new String[]{value},
                        false, true);
            } else {
                if (!TextUtils.isEmpty(date) && TextUtils.isEmpty(time)) {
                    time = "00:00:00";
                } else if (TextUtils.isEmpty(date) && !TextUtils.isEmpty(time)) {
                    final LinearLayout selectedViewParent;
                    final TextView dateView;

                    selectedViewParent = (LinearLayout) selectedView.getParent();
                    dateView = selectedViewParent.findViewById(ResIds.dateText);

                    date = String.valueOf(dateView.getText());
                }

                xoneActivity.executeObjectScript(selectedObject, functionName,
                        new String[]{date, time}, false, true);
            }
        }
    }

    /**
     * A nested list answers for itself; otherwise the row id stored on the selected view picks the
     * object from the contents collection. Returns null when nothing is selected.
     */
    @Override
    public IXoneObject getSelectedObject() {
        if (selectedView instanceof ObjectListView) {
            return ((ObjectListView) selectedView).getSelectedObject();
        } else if (selectedView != null) {
            Object rowId = EditInPelmeVio.getRowId(selectedView);

            return EditInPelmeVio.getCollectionItem(dataObject, contentsName, rowId);
        }

        return null;
    }

    /**
     * A nested list answers for itself, reporting failures and returning null. Otherwise the
     * property name is the tag of the selected view when it is an IXoneView, else the tag of its
     * parent; the tag must be a String.
     */
    @Override
    public String getSelectedProperty() {
        if (selectedView instanceof ObjectListView) {
            try {
                return ((ObjectListView) selectedView).getSelectedProperty();
            } catch (Exception e) {
                ErrorReporter.report(uiHandler, "",
                        e,
                        dataObject.getOwnerApp());
                return null;
            }
        } else if (selectedView != null) {
            if (selectedView instanceof IXoneView) {
                return (String) selectedView.getTag();
            } else {
                return (String) ((View) selectedView.getParent()).getTag();
            }
        }

        return null;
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
    public void setExternalEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    @Override
    public synchronized void invokeFunction(final String fn, final Object[] args, final boolean refresh) {
        // A nested list handles the call directly on this thread. Otherwise the selected object's
        // function runs through AsyncTaskRunner, and rows are rebound afterwards when refresh is
        // true.
        if (selectedView instanceof ObjectListView) {
            try {
                ((ObjectListView) selectedView).invokeFunction(fn, args, refresh);
                postRefresh();
            } catch (Exception e) {
                ErrorReporter.report(uiHandler, "",
                        e,
                        dataObject.getOwnerApp());
            }
        } else {
            final AsyncTaskRunner.AsyncCallback callback = new AsyncTaskRunner.AsyncCallback() {
                @Override
                public void onError(Exception result) {
                    final Handler handler;

                    // Errors go through the activity's handler rather than this view's.
                    handler = ((XoneBaseActivity) getParentActivity()).getHandler();

                    ErrorReporter.report(handler, "",
                            result,
                            xoneApp.getCurrentApp());
                }

                @Override
                public void doInBackground() throws InterruptedException, ParseException {
                    final XoneBaseActivity context;
                    final IXoneObject obj;

                    context = (XoneBaseActivity) getParentActivity();
                    obj = getSelectedObject();

                    if (obj != null) {
                        context.invokeObjectFunction(obj, fn, args, false, true);
                    }
                }

                @Override
                public void onFinished() {
                    // Only a refresh request rebinds the changed rows.
                    if (refresh) {
                        reset();
                    }
                }
            };

            new AsyncTaskRunner(callback).execute();
        }
    }

    /**
     * Add and refresh buttons are handled first, and then the clicked view, buttons included, goes
     * through the row handling. Every row path needs an editable adapter, records the row's
     * position as the selection, and either runs the field's method or passes the row event to the
     * content listener with the host's scroll offsets. Any failure is shown to the user.
     */
    @Override
    public void onClick(View selectedView) {
        final int id;
        final IXoneCollection collection;
        final Intent intent;
        final Object rowId;

        id = selectedView.getId();

        try {
            if (id == ResIds.addButton) {
                final XoneBaseActivity parentActivity;

                parentActivity = (XoneBaseActivity) this.getParentActivity();
                parentActivity.updateLastFocusedView();
                // Adding needs the 1 bit of maskEdit; 503 is the request code used when the
                // new-object screen returns.
                if ((this.maskEdit & 1) > 0) {
                    parentActivity.setSelectedView(this);
                    parentActivity.setTitle(propName);

                    collection = getCollection(dataObject, contentsName);

                    if (collection == null) {
                        throw new NullPointerException("Cannot obtain target collection");
                    }

                    intent = XoneBaseActivity.createNewObjectIntent(collection);

                    intent.putExtra("contentName", contentsName);
                    intent.putExtra("parentID", parentActivity.getPendingResult());
                    intent.putExtra("newobject", true);
                    intent.putExtra("saveandquit", true);

                    parentActivity.startActivityForResult(intent, 503);
                }
            } else if (id == ResIds.refreshButton) {
                if (this.listAdapter.isEditable()) {
                    selectedView.requestFocusFromTouch();
                }

                ((XoneBaseActivity) getContext()).commitFocusedText();

                // The focused text is committed just before this, so an edit in progress is stored
                // before the reload.
                refreshFromVariables(mask);
            }

            // Plain row views take one of two paths: an IXoneView with a value runs the method of
            // the field named by its tag, and any other view becomes a row event.
            if (!(selectedView instanceof XOneButton) && !(selectedView instanceof XOneEditInline)) {
                if (selectedView instanceof IXoneView) {
                    if (!this.listAdapter.isEditable()) {
                        return;
                    }

                    this.selectedIndex = getItemPosition(selectedView);
                    this.listAdapter.setSelectedIndex(selectedIndex);

                    // A null value means no method runs, although the selection has already moved.
                    rowId = XoneBaseActivity.getViewValue(selectedView);

                    if (rowId != null) {
                        executeViewMethod(rowId, (String) selectedView.getTag(), selectedView);
                    }
                } else {
                    if (!this.listAdapter.isEditable()) {
                        return;
                    }

                    this.selectedIndex = getItemPosition(selectedView);
                    this.listAdapter.setSelectedIndex(selectedIndex);

                    if (contentListener != null) {
                        final int scrollX;
                        final int scrollY;

                        scrollX = ((View) parentView).getScrollX();
                        scrollY = ((View) parentView).getScrollY();

                        contentListener.dispatchRowEvent(dataObject, this, contentsName,
                                selectedView, scrollX, scrollY);
                    }
                }
            } else {
                if (!this.listAdapter.isEditable()) {
                    return;
                }

                this.selectedIndex = getItemPosition(selectedView);
                this.listAdapter.setSelectedIndex(selectedIndex);

                if (contentListener != null) {
                    final int scrollX;
                    final int scrollY;

                    scrollX = ((View) parentView).getScrollX();
                    scrollY = ((View) parentView).getScrollY();

                    contentListener.dispatchRowEvent(dataObject, this, contentsName,
                            selectedView, scrollX, scrollY);
                }
            }
        } catch (Exception e) {
            showError(e);
        }
    }

    @Override
    public int getScreenWidth() {
        return parentView.getScreenWidth();
    }

    @Override
    public int getScreenHeight() {
        return parentView.getScreenHeight();
    }

    @Override
    public Handler getUiHandler() {
        return parentView.getUiHandler();
    }

    /**
     * Same as selectView with focus tracking on.
     */
    @Override
    public void setSelectedView(View selectedView) {
        this.selectView(selectedView, true);
    }

    /**
     * Unchecked cast of the context to the caller's Activity type.
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T getParentActivity() {
        return (T) getContext();
    }

    @Override
    public boolean getIsListViewRefreshing() {
        return this.refreshing;
    }

    @Override
    public int getLastIndexObjectView() {
        return this.lastIndex;
    }

    /**
     * Takes node 4 of the collection's view layout, uses the first field name of its root and
     * returns that child resolved through ViewLayout.resolveLayout, or the unresolved child when
     * the result is not valid. Throws when the collection has no view layout or the root has no
     * fields.
     */
    public final LayoutNode getVisibleLayoutItem(final IXoneCollection collection) {
        final ViewLayout viewLayout;
        final List fieldNames;
        final LayoutNode root;
        final LayoutNode node;
        final LayoutNode resolved;

        viewLayout = collection.getViewLayout();

        if (viewLayout == null) {
            throw new NullPointerException("View layout data not found for collection "
                    + collection.getName());
        }

        root = viewLayout.getNode(4).getRoot();

        fieldNames = root.getFieldNames();

        if (fieldNames.isEmpty()) {
            throw new IllegalArgumentException("Error, content " + propName
                    + " does not have visible properties");
        }

        node = root.getChild((String) fieldNames.get(0));

        resolved = ViewLayout.resolveLayout(node);

        return resolved.isValid() ? resolved : node;
    }

    public String getContentsName() {
        return contentsName;
    }

    public WebInteractionListener getParentView() {
        return parentView;
    }

    @Override
    public void setLastIndexObjectView(final int lastIndex) {
        this.lastIndex = lastIndex;
    }

    @Override
    public void setIsListViewRefreshing(final boolean isRefreshing) {
        this.refreshing = isRefreshing;
    }

    @Override
    public boolean getRecordsEof() {
        return this.recordsEof;
    }

    @Override
    public void setRecordsEof(final boolean recordsEof) {
        this.recordsEof = recordsEof;
    }

    /**
     * Only queues a message on the UI handler, carrying this property's name under "prop"; nothing
     * is refreshed synchronously.
     */
    public void postRefresh() {
        final Message m;
        final Bundle data;

        m = uiHandler.obtainMessage();
        m.arg1 = 404;

        data = new Bundle();
        data.putString("prop", propName);

        m.setData(data);

        uiHandler.sendMessage(m);
    }

    /**
     * Like postRefresh but with arg1 405 and the target index in arg2.
     */
    @Override
    public void scrollToIndex(final int scrollIndex) {
        final Message m;
        final Bundle data;

        m = uiHandler.obtainMessage();
        m.arg1 = 405;
        m.arg2 = scrollIndex;

        data = new Bundle();
        data.putString("prop", propName);

        m.setData(data);

        uiHandler.sendMessage(m);
    }

    @Override
    public IXoneObject getDataObject() {
        return dataObject;
    }

    @Override
    public PropertyDescriptor getCssItem() {
        return cssItem;
    }

    /**
     * Records the view as selected and makes this list the activity's selected view and title;
     * focusView decides whether the activity's last focused view is updated first.
     */
    public void selectView(final View view, final boolean focusView) {
        final XoneBaseActivity parentActivity;

        parentActivity = (XoneBaseActivity) this.getParentActivity();

        selectedView = view;

        if (focusView) {
            parentActivity.updateLastFocusedView();
        }

        parentActivity.setSelectedView(this);
        parentActivity.setTitle(propName);
    }

    /**
     * Name used by the UI-thread lambda in setSelectedItem; rebinds the row through
     * scrollToPosition.
     */
    public final void refreshSelectedItem(final int adapterPosition) {
        scrollToPosition(adapterPosition);
    }

    /**
     * Script call taking a row index; returns the row's item view only while a view holder is
     * bound for that position, so rows far out of view give null, as do unparsable indexes.
     */
    @ScriptAllowed
    @Keep
    public View getView(Object... args) {
        final int selIndex;
        final RecyclerView.ViewHolder viewHolder;

        Utils.checkArgumentsLength("GetView", args, 1);

        selIndex = NumberUtils.parseIntOrDefault(args[0], -1);

        if (selIndex == -1) {
            return null;
        }

        if (this.recyclerView == null) {
            return null;
        }

        viewHolder = this.recyclerView.findViewHolderForAdapterPosition(selIndex);

        if (null == viewHolder) {
            return null;
        }

        return viewHolder.itemView;
    }

    /**
     * A result intent without an "ID" extra is ignored. A nested list forwards the intent and
     * posts a refresh; otherwise the id goes through handleLinkedField to the selected view or the
     * nearest IXoneView above it.
     */
    @Override
    public void handleIntent(final Intent data) {
        final String rowId;
        final IXoneView view;

        rowId = data.getStringExtra("ID");

        if (TextUtils.isEmpty(rowId)) {
            return;
        }

        if (this.selectedView instanceof ObjectListView) {
            try {
                final ObjectListView handler;
                handler = (ObjectListView) this.selectedView;
                handler.handleIntent(data);

                postRefresh();

            } catch (Exception e) {
                ErrorReporter.report(uiHandler, "",
                        e,
                        getDataObject().getOwnerApp());
            }
        } else if (this.selectedView instanceof IXoneView) {
            view = (IXoneView) this.selectedView;
            handleLinkedField(view, rowId);
        } else if (this.selectedView != null) {
            view = findContentView(this.selectedView);

            if (view != null) {
                handleLinkedField(view, rowId);
            }
        }
    }

    @Override
    public String getCellBackgroundImage() {
        return this.cellBackgroundImage;
    }

    public void setSelectedItemInternal(final int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    /**
     * Removes the highlight, then rebinds the previously selected row so it redraws: directly on
     * the main thread, otherwise posted to it. Does nothing when no row is selected or its item is
     * missing.
     */
    @ScriptAllowed
    @Keep
    public void clearSelectedItem() {
        final XOneRecyclerListAdapter adapter;
        final int selectedIndex;

        adapter = this.listAdapter;

        if (adapter == null) {
            return;
        }

        selectedIndex = adapter.getSelectedIndex();

        if (selectedIndex < 0) {
            return;
        }

        if (this.listAdapter.getItem(selectedIndex) == null) {
            return;
        }

        this.listAdapter.pushSelectedIndex(-1);

        if (Utils.isMainThread()) {
            scrollToPosition(selectedIndex);
        } else {
            UiThreadRunner.runOnUiThread(() -> refreshItemAt(selectedIndex));
        }
    }

    /**
     * Script call that appends a data object both to the contents collection and to the adapter.
     * The adapter insert runs on the UI thread and is waited for, so the new position is known
     * here; the result is the row's item view, or null when that row has no bound view holder yet.
     */
    @ScriptAllowed
    @Keep
    public View addItem(Object... args) {
        final Object argument;
        final XoneDataObject obj;
        final ColumnMaps colMaps;
        final CachedListItem listItem;
        final XoneDataCollection targetCollection;
        final int addedPosition;
        final RecyclerView.ViewHolder holder;

        Utils.checkNotNull("AddItem", args);
        Utils.checkArgumentsLength("AddItem", args, 1);

        argument = args[0];

        if (listAdapter == null) {
            return null;
        }

        if (argument == null) {
            throw new NullPointerException("AddItem" + "(): Argument cannot be null");
        }

        if (!(argument instanceof XoneDataObject)) {
            throw new IllegalArgumentException("AddItem(): Invalid argument of type "
                    + argument.getClass().getSimpleName());
        }

        obj = (XoneDataObject) argument;
        targetCollection = (XoneDataCollection) getContentDataCollection();
        // The collection is changed first, so it already holds the object when the adapter shows
        // it.
        targetCollection.AddItem(obj);

        colMaps = new ColumnMaps(targetCollection, visibleItem, 2,
                false);

        listItem = new CachedListItem(colMaps.getNames(), colMaps.getMappings(), obj, visibleItem, null);

        // runAndWait blocks the calling thread until the UI thread has inserted the item.
        addedPosition = UiThreadRunner.runAndWait(() -> getAddedPosition(listItem));

        holder = this.recyclerView.findViewHolderForAdapterPosition(addedPosition);

        if (holder == null) {
            return null;
        }

        return holder.itemView;
    }

    /**
     * Returns the position at which ListItemUtils placed the item.
     */
    public final Integer getAddedPosition(final CachedListItem listItem) {
        return ListItemUtils.addItemAndGetIndex(this.listAdapter, listItem);
    }

    /**
     * Like addItem, but only the adapter gains the row; the object's own owner collection, not the
     * contents collection, supplies the column maps.
     */
    @ScriptAllowed
    @Keep
    public View addToDataset(Object... args) {
        final Object argument;
        final ColumnMaps colMaps;
        final XoneDataCollection ownerCollection;
        final CachedListItem listItem;
        final int addedPosition;
        final XoneDataObject obj;
        final RecyclerView.ViewHolder holder;

        Utils.checkNotNull("AddToDataset", args);
        Utils.checkArgumentsLength("AddToDataset", args, 1);

        argument = args[0];

        if (listAdapter == null) {
            return null;
        }

        if (argument == null) {
            throw new NullPointerException("AddToDataset" + "(): Argument cannot be null");
        }

        if (!(argument instanceof XoneDataObject)) {
            throw new IllegalArgumentException("AddToDataset(): Invalid argument of type "
                    + argument.getClass().getSimpleName());
        }

        obj = (XoneDataObject) argument;
        ownerCollection = obj.getOwnerCollection();

        colMaps = new ColumnMaps(ownerCollection, visibleItem, 2,
                false);

        listItem = new CachedListItem(colMaps.getNames(), colMaps.getMappings(), obj, visibleItem, null);

        addedPosition = UiThreadRunner.runAndWait(() -> getInsertPosition(listItem));

        holder = this.recyclerView.findViewHolderForAdapterPosition(addedPosition);

        if (holder == null) {
            return null;
        }

        return holder.itemView;
    }

    public final Integer getInsertPosition(final CachedListItem listItem) {
        return ListItemUtils.addItemAndGetIndex(this.listAdapter, listItem);
    }

    /**
     * Script call selecting a row by index: negative or unparsable indexes, indexes beyond the
     * item count and missing items are ignored. The highlight is pushed, then the row is rebound
     * on the main thread.
     */
    @ScriptAllowed
    @Keep
    public void setSelectedItem(Object... args) {
        final int selectedIndex;

        Utils.checkNotNull("SetSelectedItem", args);
        Utils.checkArgumentsLength("SetSelectedItem", args, 1);

        if (listAdapter == null) {
            return;
        }

        selectedIndex = NumberUtils.parseIntOrDefault(args[0], -1);

        if (selectedIndex < 0) {
            return;
        }

        if (selectedIndex > this.listAdapter.getItemCount()) {
            return;
        }

        if (this.listAdapter.getItem(selectedIndex) == null) {
            return;
        }

        this.listAdapter.pushSelectedIndex(selectedIndex);

        if (Utils.isMainThread()) {
            scrollToPosition(selectedIndex);
        } else {
            UiThreadRunner.runOnUiThread(() -> refreshSelectedItem(selectedIndex));
        }
    }

    /**
     * Script call that smoothly scrolls to a position; off the main thread the scroll is posted. A
     * negative or unparsable position or a missing layout manager does nothing.
     */
    @ScriptAllowed
    @Keep
    public void scrollTo(Object... args) {
        final int viewPosition;
        final RecyclerView.LayoutManager layoutMan;

        Utils.checkArgumentsLength("ScrollTo", args, 1);

        viewPosition = NumberUtils.parseIntOrDefault(args[0], -1);

        if (viewPosition < 0) {
            return;
        }

        layoutMan = recyclerView.getLayoutManager();

        if (layoutMan == null) {
            return;
        }

        if (Utils.isMainThread()) {
            layoutMan.smoothScrollToPosition(recyclerView, new RecyclerView.State(), viewPosition);
        } else {
            post(() -> scrollLayoutTo(layoutMan, viewPosition));
        }
    }

    /**
     * Errors during the posted scroll are shown instead of thrown.
     */
    public final void scrollLayoutTo(RecyclerView.LayoutManager layman, final int i) {
        try {
            layman.smoothScrollToPosition(recyclerView, new RecyclerView.State(), i);
        } catch (final Exception e) {
            showError(e);
        }
    }

    /**
     * Each removal path pairs the adapter removal with decrementIndexesFrom from the same
     * position.
     */
    public final void notifyItemRemovedAt(int i) {
        this.listAdapter.removeAndRecount(i);
        this.listAdapter.decrementIndexesFrom(i);
    }

    /**
     * A -1 result means the object was not in the adapter, and nothing more is done.
     */
    public final void notifyObjectRemovedFromList(XoneDataObject obj) {
        final int removedIndex;

        removedIndex = this.listAdapter.removeByObject(obj);

        if (removedIndex == -1) {
            return;
        }

        this.listAdapter.decrementIndexesFrom(removedIndex);
    }

    public final void notifyItemRemoved(int i) {
        this.listAdapter.removeAndRecount(i);
        this.listAdapter.decrementIndexesFrom(i);
    }

    public final void notifyObjectRemoved(XoneDataObject obj) {
        final int removedIndex;

        removedIndex = this.listAdapter.removeByObject(obj);

        if (removedIndex == -1) {
            return;
        }

        this.listAdapter.decrementIndexesFrom(removedIndex);
    }

    /**
     * Script call removing a row from the contents collection and then, on the UI thread, from the
     * adapter. A data object is removed by its object index, a number by index, text by key. The
     * same text also gives the adapter position, so text that is not a number returns before
     * anything is removed.
     */
    @ScriptAllowed
    @Keep
    public void removeItem(Object... args) {
        final Number numberVal;
        final Object obj;
        final XoneDataCollection targetCollection;

        Utils.checkNotNull("RemoveItem", args);
        Utils.checkArgumentsLength("RemoveItem", args, 1);

        obj = args[0];

        if (listAdapter == null) {
            return;
        }

        if (obj == null) {
            throw new NullPointerException("RemoveItem" + "(): Argument cannot be null");
        }

        targetCollection = (XoneDataCollection) getContentDataCollection();

        if (obj instanceof XoneDataObject) {
            final XoneDataObject targetObject;

            targetObject = (XoneDataObject) obj;

            targetCollection.RemoveItem(targetObject.getObjectIndex());

            post(() -> notifyObjectRemovedFromList(targetObject));
        } else if (obj instanceof Number || obj instanceof CharSequence) {
            final int removedIndex;
            final boolean isNumber;

            isNumber = obj instanceof Number;

            removedIndex = NumberUtils.parseIntOrDefault(obj, -1);

            if (removedIndex < 0) {
                return;
            }

            if (isNumber) {
                numberVal = (Number) obj;
                targetCollection.RemoveItem(numberVal.intValue());
            } else {
                targetCollection.RemoveItem(obj.toString());
            }

            post(() -> notifyItemRemovedAt(removedIndex));
        } else {
            throw new IllegalArgumentException("RemoveItem(): Invalid argument of type "
                    + obj.getClass().getSimpleName());
        }
    }

    /**
     * Like removeItem but only the adapter changes; the collection keeps the object.
     */
    @ScriptAllowed
    @Keep
    public void removeFromDataset(Object... args) {
        final Object obj;

        Utils.checkNotNull("RemoveFromDataset", args);
        Utils.checkArgumentsLength("RemoveFromDataset", args, 1);

        obj = args[0];

        if (listAdapter == null) {
            return;
        }

        if (obj == null) {
            throw new NullPointerException("RemoveFromDataset" + "(): Argument cannot be null");
        }

        if (obj instanceof XoneDataObject) {
            final XoneDataObject targetObject;

            targetObject = (XoneDataObject) obj;

            post(() -> notifyObjectRemoved(targetObject));
        } else if (obj instanceof Number || obj instanceof CharSequence) {
            final int removedIndex;

            removedIndex = NumberUtils.parseIntOrDefault(obj, -1);

            if (removedIndex < 0) {
                return;
            }

            post(() -> notifyItemRemoved(removedIndex));
        } else {
            throw new IllegalArgumentException("RemoveFromDataset(): Invalid argument of type "
                    + obj.getClass().getSimpleName());
        }
    }

    /**
     * Like removeItem, but the collection entry goes through DeleteItem instead of RemoveItem; the
     * adapter side is the same.
     */
    @ScriptAllowed
    @Keep
    public void deleteItem(Object... args) {
        final XoneDataCollection targetCollection;
        final Object obj;

        Utils.checkNotNull("DeleteItem", args);
        Utils.checkArgumentsLength("DeleteItem", args, 1);

        obj = args[0];

        if (listAdapter == null) {
            return;
        }

        if (obj == null) {
            throw new NullPointerException("DeleteItem" + "(): Argument cannot be null");
        }

        targetCollection = (XoneDataCollection) getContentDataCollection();

        if (obj instanceof XoneDataObject) {
            final XoneDataObject targetObject;
            targetObject = (XoneDataObject) obj;

            targetCollection.DeleteItem(targetObject.getObjectIndex());
            post(() -> notifyObjectDeleted(targetObject));
        } else if (obj instanceof Number || obj instanceof CharSequence) {
            final int removedIndex;
            final boolean isNumber;
            final Number numberValue;

            isNumber = obj instanceof Number;

            removedIndex = NumberUtils.parseIntOrDefault(obj, -1);

            if (removedIndex < 0) {
                return;
            }

            if (isNumber) {
                numberValue = (Number) obj;
                targetCollection.DeleteItem(numberValue.intValue());
            } else {
                targetCollection.DeleteItem(obj.toString());
            }

            post(() -> notifyItemDeleted(removedIndex));
        } else {
            throw new IllegalArgumentException("DeleteItem(): Invalid argument of type "
                    + obj.getClass().getSimpleName());
        }
    }

    /**
     * Same adapter update as notifyItemRemovedAt.
     */
    public final void notifyItemDeleted(int i) {
        this.listAdapter.removeAndRecount(i);
        this.listAdapter.decrementIndexesFrom(i);
    }

    public final void notifyObjectDeleted(XoneDataObject obj) {
        final int removedIndex;

        removedIndex = this.listAdapter.removeByObject(obj);

        if (removedIndex == -1) {
            return;
        }

        this.listAdapter.decrementIndexesFrom(removedIndex);
    }

    /**
     * The argument is not consulted: both branches turn nested scrolling on, and any failure is
     * only logged.
     */
    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                super.setNestedScrollingEnabled(true);
            } else {
                this.nestedScrollHelper.setNestedScrollingEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lollipop and later use the framework; older versions use the helper.
     */
    @Override
    public boolean startNestedScroll(int axes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return super.startNestedScroll(axes);
        }
        return this.nestedScrollHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.stopNestedScroll();
            return;
        }
        this.nestedScrollHelper.stopNestedScroll();
    }

    /**
     * Ignored while the activity is loading or rows are not editable; otherwise the content
     * listener handles the focus change with the host's scroll offsets.
     */
    @Override
    public void onFocusChange(final View selectedView, final boolean hasFocus) {
        try {
            if (parentView.getXoneActivity().isLoading()) {
                return;
            }

            if (!this.listAdapter.isEditable()) {
                return;
            }

            contentListener.handleFocusChange(getContext(), dataObject, this,
                    listAdapter, contentsName, selectedView,
                    ((View) parentView).getScrollX(), ((View) parentView).getScrollY(), hasFocus);
        } catch (final Exception e) {
            showError(e);
        }
    }

    /**
     * A checkbox change in a row moves the selection to that row first, then goes to the content
     * listener.
     */
    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        if (!this.listAdapter.isEditable()) {
            return;
        }

        this.selectedIndex = getItemPosition(buttonView);
        this.listAdapter.setSelectedIndex(selectedIndex);

        if (contentListener != null) {
            contentListener.onCheckedChanged(buttonView, isChecked, this);
        }
    }

    /**
     * Name used by the UI-thread lambda in clearSelectedItem.
     */
    public final void refreshItemAt(final int selectedIndex) {
        scrollToPosition(selectedIndex);
    }

    /**
     * Rebinds every row recorded in the adapter history, skipping negative entries, clears the
     * history, and then rebinds the selected row. For a history of "3" and "-1" and selection 5,
     * rows 3 and 5 are rebound. History entries must be integer strings.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void reset() {
        if (listAdapter == null) {
            return;
        }

        final List<String> indexList;

        indexList = (List<String>) listAdapter.getHistory();

        for (final String selIndex : indexList) {
            if (Integer.parseInt(selIndex) >= 0) {
                scrollToPosition(Integer.parseInt(selIndex));
            }
        }

        listAdapter.clearHistory();

        if (listAdapter.getSelectedIndex() != -1) {
            scrollToPosition(listAdapter.getSelectedIndex());
        }
    }

    /**
     * Shown through the activity; printed only when the activity reference is null.
     */
    @Override
    public void showError(Throwable e) {
        final XoneBaseActivity ctx;

        ctx = (XoneBaseActivity) getParentActivity();

        if (ctx != null) {
            ctx.showError(e);
        } else {
            e.printStackTrace();
        }
    }

    @Override
    public void setFullScreenMode(boolean parentFullScreenMode, boolean forceFullScreen) {
    }

    /**
     * Swipe is attached when an "ondismissitem" callback exists or the masks enable swiping; each
     * side gets its own icon, size and color.
     */
    public final void attachSwipeDecorations() {
        if (!this.hasDismissCallback()) {
            if (!this.isSwipeEnabled()) {
                return;
            }
        }

        final Resources resources;
        final SwipeStyle leftSwipeStyle;
        final SwipeStyle rightSwipeStyle;
        final SwipeCallback swipeCallback;

        resources = this.getResources();

        leftSwipeStyle = new SwipeStyle.Builder(resources)
                .setIcon(this.swipeLeftIcon, this.swipeLeftIconWidth,
                        this.swipeLeftIconHeight)
                .setBackgroundColor(this.swipeLeftBgColor)
                .build();

        rightSwipeStyle = new SwipeStyle.Builder(resources)
                .setIcon(this.swipeRightIcon, this.swipeRightIconWidth,
                        this.swipeRightIconHeight)
                .setBackgroundColor(this.swipeRightBgColor)
                .build();

        // 12: swipe to the left (4) or to the right (8)
        swipeCallback = new SwipeCallback(this, 0,
                12, leftSwipeStyle, rightSwipeStyle);

        new ItemTouchHelper(swipeCallback)
                .attachToRecyclerView(this.recyclerView);
    }

    /**
     * Drag reordering exists only when an "onreorderitem" callback is set.
     */
    public final void attachReorderHelper() {
        if (!this.hasReorderCallback()) {
            return;
        }

        final ReorderCallback reorderCallback;
        reorderCallback = new ReorderCallback(this, this.listAdapter, false);

        new ItemTouchHelper(reorderCallback)
                .attachToRecyclerView(this.recyclerView);
    }

    /**
     * A cancelled delete redraws the row, which brings a swiped-away row back, and closes the
     * dialog.
     */
    public final void onDeleteCancelled(final CellHolder holder,
                                        final DialogInterface dialogInterface,
                                        final int which) {
        final RecyclerView.Adapter listAdapter;

        listAdapter = this.listAdapter;

        if (listAdapter == null) {
            return;
        }

        try {
            listAdapter.notifyItemChanged(holder.getPosition());
            dialogInterface.dismiss();
        } catch (Exception e) {
            this.showError(e);
        }
    }

    /**
     * A String key deletes the entry with DeleteItem; any other non-null key must be an Integer
     * and is removed with RemoveItem; a null key only drops the row from the adapter. The adapter
     * row is removed whenever no exception occurs.
     */
    public final void onDeleteConfirmed(final CellHolder holder,
                                        final DialogInterface dialogInterface,
                                        final int which) {
        if (this.listAdapter == null) {
            return;
        }

        try {
            final Object rowId;

            rowId = holder.getItemKey();

            if (rowId != null) {
                final IXoneCollection dataCollection;
                dataCollection = this.getDataObject().Contents(this.contentsName);

                if (rowId instanceof String) {
                    dataCollection.DeleteItem((String) rowId);
                } else {
                    dataCollection.RemoveItem(((Integer) rowId).intValue());
                }
            }

            this.listAdapter.removeAndRecount(holder.getPosition());
            dialogInterface.dismiss();
        } catch (Exception e) {
            this.showError(e);
        }
    }

    /**
     * Confirm dialog for deleting a row; OK and Cancel go to onDeleteConfirmed and
     * onDeleteCancelled with the same holder, and the activity owns the dialog.
     */
    public void showDeleteDialog(final CellHolder holder) {
        final Context ctx;
        final AlertDialog.Builder deleteAlert;
        final Dialog d;

        ctx = this.getContext();

        deleteAlert = DialogFactory.createAlertBuilder(ctx, xoneApp.getInstance().getSessionId());

        deleteAlert.setIcon(android.R.drawable.ic_dialog_alert);

        deleteAlert.setTitle(AppStrings.confirmDeleteTitle);

        deleteAlert.setMessage(AppStrings.confirmDeleteMessage);

        deleteAlert.setPositiveButton(AppStrings.ok,
                (dialog, which) -> onDeleteConfirmed(holder, dialog, which));

        deleteAlert.setNegativeButton(AppStrings.cancel,
                (dialog, which) -> onDeleteCancelled(holder, dialog, which));

        d = deleteAlert.create();

        d.setOwnerActivity(this.getParentActivity());

        d.show();
    }

    /**
     * Checks for a data object and property name first, before looking up the "ondrop" callback.
     */
    public boolean hasDropCallback() {
        if (this.dataObject == null) {
            return false;
        }

        if (TextUtils.isEmpty(this.propName)) {
            return false;
        }

        return this.dataObject.getEventCallback("ondrop",
                this.propName) != null;
    }

    /**
     * Unlike hasDropCallback, these need dataObject to be set.
     */
    public boolean hasDismissCallback() {
        return this.dataObject.getEventCallback("ondismissitem",
                this.propName) != null;
    }

    public boolean hasReorderCallback() {
        return this.dataObject.getEventCallback("onreorderitem",
                this.propName) != null;
    }

    /**
     * For example, maskEdit 3 and collMask 255 give true, since 255 has the 4 bit; maskEdit 0, or
     * a collMask of 3, gives false.
     */
    public final boolean isSwipeEnabled() {
        return !this.isEditDisabled() && (this.getCollMask() & 4) > 0;
    }

    /**
     * True only when neither the add bit 1 nor the view bit 2 is set.
     */
    public boolean isEditDisabled() {
        return (this.maskEdit & 1) <= 0
                && (this.maskEdit & 2) <= 0;
    }

    public boolean isReadOnly() {
        return this.readOnly;
    }

    /**
     * On Lollipop and later the layout's own result is returned as is. Older versions add nested
     * scrolling by hand: a down event starts vertical nested scrolling while the last item is not
     * fully visible, an up event makes this list the activity's selected view, and cancel stops
     * nested scrolling.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        final int action;
        boolean result;

        if (this.getContext() == null) {
            return super.onTouchEvent(event);
        }

        action = event.getActionMasked();

        result = super.onTouchEvent(event);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return result;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                final RecyclerView.LayoutManager layoutManager;

                layoutManager = this.recyclerView.getLayoutManager();

                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager layout = (LinearLayoutManager) layoutManager;

                    if (this.recyclerView.getAdapter() != null && this.getChildCount() >= 0
                            && layout.findLastCompletelyVisibleItemPosition() < this.recyclerView.getAdapter().getItemCount() - 1) {
                        // 2: vertical scroll axis
                        this.startNestedScroll(2);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                final ScreenController context;
                context = (ScreenController) getContext();
                context.setSelectedView(XOneContentRecyclerView.this);
                context.setTitle(this.propName);
                break;
            case MotionEvent.ACTION_CANCEL:
                this.stopNestedScroll();
                break;
        }

        return result;
    }

    /**
     * Consumes the fling when the last item is fully visible, so the parent does not fling
     * further; with 10 items and item 9 fully visible it returns true. Layouts not based on
     * LinearLayoutManager never consume.
     */
    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        final RecyclerView.LayoutManager layoutManager;

        layoutManager = this.recyclerView.getLayoutManager();

        if (!(layoutManager instanceof LinearLayoutManager)) {
            return false;
        }

        LinearLayoutManager layout = (LinearLayoutManager) layoutManager;

        if (this.recyclerView.getAdapter() != null && this.recyclerView.getChildCount() >= 0
                && layout.findLastCompletelyVisibleItemPosition() == this.recyclerView.getAdapter().getItemCount() - 1) {
            return true;
        }

        return super.onNestedFling(target, velocityX, velocityY, consumed);
    }

    public int getCollMask() {
        return collMask;
    }

    public XOneRecyclerListAdapter getListAdapter() {
        return listAdapter;
    }

    public View getSelectedView() {
        return null;
    }

    /**
     * The selected property names the function.
     */
    @Override
    public synchronized void invokeMethod(Object[] parameters, boolean refresh) {
        invokeFunction(getSelectedProperty(), parameters, refresh);
    }

    @Override
    public String getFilter() {
        return null;
    }

    @Override
    public List<ConfigSource> getListPropData() {
        return null;
    }

    @Override
    public String getPropName() {
        return this.propName;
    }

    /**
     * Before initView has completed, forwards to createView with false for the row and column
     * flags. Afterwards stores the new arguments, keeping propName and the UI handler, and
     * re-applies them through refreshView.
     */
    @Override
    public void Refresh(Context ctx,
                        AppContext app,
                        final WebInteractionListener parentView,
                        IXoneObject dataOwnerObject,
                        LayoutNode itemLayout,
                        Boolean isReadOnly,
                        PropertyDescriptor cssItem,
                        int boundWidth, int boundHeight,
                        int paddingWidth, int paddingHeight,
                        int index, List animatedRows,
                        int marginWidth, int marginHeight) {
        if (!this.created) {
            final Boolean notSet = Boolean.FALSE;

            createView(ctx, app, parentView, dataOwnerObject, itemLayout, notSet, notSet, notSet, isReadOnly,
                    cssItem, boundWidth, boundHeight, paddingWidth, paddingHeight, index, animatedRows,
                    marginWidth, marginHeight);
            return;
        }

        this.parentView = parentView;
        this.dataObject = dataOwnerObject;
        this.layoutItem = itemLayout;
        this.readOnly = isReadOnly;
        this.cssItem = cssItem;
        this.boundWidth = boundWidth;
        this.boundHeight = boundHeight;
        this.paddingWidth = paddingWidth;
        this.paddingHeight = paddingHeight;
        this.marginWidth = marginWidth;
        this.marginHeight = marginHeight;

        refreshView();
    }

    /**
     * Stores every argument, derives propName from the item layout and takes the UI handler from
     * the host before building the view, since initView needs both.
     */
    @Override
    public void createView(Context ctx,
                           AppContext app,
                           final WebInteractionListener parentView,
                           IXoneObject dataOwnerObject,
                           LayoutNode itemLayout,
                           Boolean isFirstRow,
                           Boolean isFirstCol,
                           Boolean isLastCol,
                           Boolean isReadOnly,
                           PropertyDescriptor cssItem,
                           int boundWidth, int boundHeight,
                           int paddingWidth, int paddingHeight,
                           int index, List animatedRows,
                           int marginWidth, int marginHeight) {
        this.parentView = parentView;
        this.dataObject = dataOwnerObject;
        this.layoutItem = itemLayout;
        this.readOnly = isReadOnly;
        this.cssItem = cssItem;
        this.boundWidth = boundWidth;
        this.boundHeight = boundHeight;
        this.paddingWidth = paddingWidth;
        this.paddingHeight = paddingHeight;
        this.marginWidth = marginWidth;
        this.marginHeight = marginHeight;
        this.propName = itemLayout.getDefinition().getName();
        this.uiHandler = parentView.getUiHandler();

        initView();
    }

    public void onChildViewCreated(Context context, View view, String propName) {
    }

    public boolean isAutoSave() {
        return this.autoSave;
    }

    @Override
    public List<WebView> getWebViewVideoPlayers() {
        return null;
    }

    public int getMaskEdit() {
        return this.maskEdit;
    }

    @Override
    public void openXoneObject(Context ctx, View v, IXoneObject targetObject, String propName,
                               boolean isFirstRow, int position) {
        this.parentView.openXoneObject(ctx, v, targetObject, propName, isFirstRow, position);
    }

    @Override
    public void openXoneObjectInBackground(Context ctx, View v, IXoneObject targetObject, String propName,
                                           boolean autoSave, int selIndex) {
        this.parentView.openXoneObjectInBackground(ctx, v, targetObject, propName, autoSave, selIndex);
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * A script "onlongpressitem" callback wins; without it the "longpressitem" node runs.
     */
    public boolean onLongPressItem(int position, Object key) {
        final BindingList onLongPressItem;
        onLongPressItem = this.dataObject.getEventCallback(
                "onlongpressitem", this.propName);

        if (onLongPressItem != null) {
            return runItemClickEvent(position, key, onLongPressItem);
        } else {
            return runLongPressItem(position, key);
        }
    }

    /**
     * Needs a row collection for the contents and a resolvable row, returning false otherwise.
     * Moves the highlight like a selection, then runs the "longpressitem" node on the serial
     * executor.
     */
    public final boolean runLongPressItem(final int position, final Object key) {
        final XoneBaseActivity parentActivity;
        parentActivity = (XoneBaseActivity) getParentActivity();

        if (ContentPropertyUtils.findRowCollection(this.dataObject, contentsName) == null) {
            return false;
        }

        final IXoneObject targetObject;

        targetObject = getObjectAt(position, key);

        if (targetObject == null) {
            return false;
        }

        if (this.showSelectedItem) {
            this.selectedIndex = position;
            this.listAdapter.pushSelectedIndex(position);
        } else {
            this.listAdapter.pushSelectedIndex(-1);
        }

        final ExecuteNodeTask task;

        task = new ExecuteNodeTask.Builder()
                .setParentActivity(parentActivity)
                .setXoneObject(targetObject)
                .setHandler(uiHandler)
                .setMethodName("longpressitem")
                .build();

        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        return true;
    }

    /**
     * A script "onselecteditem" callback wins; without it the "selecteditem" node runs.
     */
    public boolean onSelectItem(int position, Object key) {
        final BindingList onSelectedItem;

        onSelectedItem = this.dataObject.getEventCallback(
                "onselecteditem", this.propName);

        if (onSelectedItem != null) {
            return runItemClickEvent(position, key, onSelectedItem);
        } else {
            return selectItemDefault(position, key);
        }
    }

    /**
     * Returns false when the contents has no collection field or the collection is unavailable,
     * and true otherwise, even when the row itself cannot be found. Key rules match getObjectAt.
     */
    public final boolean selectItemDefault(final int position, final Object key) {
        final XoneBaseActivity parentActivity;
        parentActivity = (XoneBaseActivity) getParentActivity();

        if (ContentPropertyUtils.findCollectionField(this.dataObject, contentsName) == null) {
            return false;
        }

        final IXoneCollection targetCollection;
        targetCollection = getCollection(dataObject, contentsName);

        if (targetCollection == null) {
            return false;
        }

        final IXoneObject targetObject;

        if (key == null || key instanceof String && TextUtils.isEmpty((String) key)) {
            targetObject = targetCollection.get(position);
        } else if (key instanceof String) {
            targetObject = getObjectByKey(targetCollection, (String) key);
        } else {
            targetObject = targetCollection.get(((Integer) key).intValue());
        }

        // A missing row still counts as handled, but no highlight change or node runs.
        if (targetObject == null) {
            return true;
        }

        if (this.showSelectedItem) {
            this.selectedIndex = position;
            this.listAdapter.pushSelectedIndex(position);
        } else {
            this.listAdapter.pushSelectedIndex(-1);
        }

        final ExecuteNodeTask task;

        task = new ExecuteNodeTask.Builder()
                .setParentActivity(parentActivity)
                .setXoneObject(targetObject)
                .setHandler(uiHandler)
                .setMethodName("selecteditem")
                .build();

        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        return true;
    }

    /**
     * Wraps the row in an EventOnContentItemClick and passes it to the callback as the named
     * argument "e". The callback runs on the serial executor with the activity's handler and the
     * event's item object.
     */
    public final boolean runItemClickEvent(final int position,
                                           final Object key,
                                           final BindingList listener) {
        final XoneBaseActivity parentActivity;
        final IXoneApp app;
        final IXoneObject targetObject;
        final EventParamObject eventParam;
        final Object[] callbackArgs;

        parentActivity = (XoneBaseActivity) getParentActivity();
        app = this.dataObject.getOwnerApp();

        targetObject = getObjectAt(position, key);

        eventParam = new EventOnContentItemClick(app, targetObject,
                this.propName, position);

        callbackArgs = new Object[]{new KeyValue("e", eventParam)};

        new EventCallbackAsyncTask(parentActivity, eventParam.objItem,
                parentActivity.getHandler(), listener, callbackArgs,
                null, null).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        return true;
    }

    /**
     * Runs the "ondrop" script callback with an EventOnDrop built from the drag event. Returns
     * false without a data object, property name or callback, and on any error, which is shown.
     */
    @Override
    public boolean onDrop(final View viewDropped, final DragEvent event) {
        final BindingList listener;

        if (this.dataObject == null || TextUtils.isEmpty(this.propName)) {
            return false;
        }

        try {
            listener = this.dataObject.getEventCallback("ondrop",
                    this.propName);

            if (listener == null) {
                return false;
            }

            final ScreenController parentActivity;

            parentActivity = (ScreenController) this.getContext();

            final EventOnDrop eventParam;

            eventParam = new EventOnDrop(this.dataObject.getOwnerApp(), this.dataObject, this.propName,
                    event);

            final Object[] callbackArgs;
            callbackArgs = new Object[]{new KeyValue("e", eventParam)};

            new EventCallbackAsyncTask(parentActivity, this.dataObject, parentActivity.getHandler(),
                    listener, callbackArgs, null, null).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

            return true;
        } catch (final Exception e) {
            this.showError(e);

            return false;
        }
    }

    /**
     * Returns false without an "ondismissitem" callback.
     */
    public boolean onDismissItem(CellHolder holder, int direction) {
        final BindingList onDismissItem;

        onDismissItem = this.dataObject.getEventCallback("ondismissitem"
                , this.propName);

        if (onDismissItem != null) {
            return this.runDismissEvent(holder, onDismissItem, direction);
        } else {
            return false;
        }
    }

    /**
     * Returns false without an "onreorderitem" callback.
     */
    public boolean onReorderItem(CellHolder holder, int sourceIndex, int destinationIndex) {
        final BindingList onReorderItem;

        onReorderItem = this.dataObject.getEventCallback("onreorderitem"
                , this.propName);

        if (onReorderItem != null) {
            return this.runReorderEvent(holder, onReorderItem, sourceIndex, destinationIndex);
        } else {
            return false;
        }
    }

    /**
     * Builds an EventOnDismissItemClick with the position, a direction name and the row's
     * collection. After the script finishes, its list of changes goes to applyDismissChanges
     * together with the row object and position. A row that cannot be resolved throws.
     */
    public final boolean runDismissEvent(final CellHolder holder,
                                         final BindingList listener,
                                         final int direction) {
        final XoneBaseActivity parentActivity;
        final int position;
        final IXoneObject targetObject;
        final EventOnDismissItemClick eventParam;
        final Object[] callbackArgs;

        parentActivity = (XoneBaseActivity) this.getParentActivity();

        position = holder.getPosition();

        targetObject = getObjectAt(position, holder.getItemKey());

        if (targetObject == null) {
            throw new NullPointerException("Cannot obtain item at position " + position);
        }

        eventParam = new EventOnDismissItemClick(this.dataObject.getOwnerApp(), targetObject,
                this.propName);

        eventParam.position = position;

        // Swipe direction flags: 1 up, 2 down, 4 left, 8 right
        if (direction == 1) {
            eventParam.direction = "up";
        } else if (direction == 2) {
            eventParam.direction = "down";
        } else if (direction == 4) {
            eventParam.direction = "left";
        } else if (direction == 8) {
            eventParam.direction = "right";
        }

        eventParam.dataCollection = targetObject.getOwnerCollection();

        callbackArgs = new Object[]{new KeyValue("e", eventParam)};

        new EventCallbackAsyncTask(parentActivity, this.dataObject,
                parentActivity.getHandler(), listener, callbackArgs,
                null, (changes) -> applyDismissChanges(targetObject, position, changes))
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        return true;
    }

    /**
     * Same flow for reordering: the source and destination indexes go into the event, and
     * applyReorderChanges handles the result.
     */
    public final boolean runReorderEvent(final CellHolder holder, final BindingList listener,
                                         final int sourceIndex, final int destinationIndex) {
        final XoneBaseActivity parentActivity;
        final int position;
        final IXoneObject targetObject;
        final EventOnReorderItem eventParam;
        final Object[] callbackArgs;

        parentActivity = (XoneBaseActivity) this.getParentActivity();

        position = holder.getPosition();

        targetObject = getObjectAt(position, holder.getItemKey());

        if (targetObject == null) {
            throw new NullPointerException("Cannot obtain item at position " + position);
        }

        eventParam = new EventOnReorderItem(this.dataObject.getOwnerApp(), targetObject,
                this.propName);

        eventParam.previousPosition = sourceIndex;
        eventParam.currentPosition = destinationIndex;

        callbackArgs = new Object[]{new KeyValue("e", eventParam)};

        new EventCallbackAsyncTask(parentActivity, this.dataObject,
                parentActivity.getHandler(), listener, callbackArgs,
                null, (changes) -> applyReorderChanges(targetObject, position, changes))
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        return true;
    }

    /**
     * First reconciles the swiped row: if its object is still in its collection the row is
     * redrawn, else it is removed. Then each NativeObject in changes may carry "added", "removed"
     * and "modified" integer arrays, applied in that order: added rows are inserted from the
     * collection at the same index, removed rows are dropped, modified rows are replaced with the
     * collection's current object. Other entries are skipped.
     */
    public final void applyDismissChanges(final IXoneObject obj, final int i,
                                          final List changes) {
        try {
            if (containsObject(obj)) {
                this.listAdapter.notifyItemChanged(i);
            } else {
                this.listAdapter.removeAndRecount(i);
            }

            for (final Object param : changes) {
                if (!(param instanceof NativeObject)) {
                    continue;
                }

                final NativeObject change = (NativeObject) param;
                final int[] addedItems;
                final int[] removedItems;
                final int[] modifiedItems;

                addedItems = ScriptObjectUtils.getIntArray(change, "added", null);
                removedItems = ScriptObjectUtils.getIntArray(change, "removed", null);
                modifiedItems = ScriptObjectUtils.getIntArray(change, "modified", null);

                if (addedItems != null) {
                    final IXoneCollection dataCollection = obj.getOwnerCollection();

                    // Indexes apply one after another, so after "added" [0] a removed index
                    // already counts the inserted row.
                    for (final int row : addedItems) {
                        this.listAdapter.insertItem(row, dataCollection.get(row));
                    }
                }

                if (removedItems != null) {
                    for (final int row : removedItems) {
                        this.listAdapter.removeAndRecount(row);
                    }
                }

                if (modifiedItems != null) {
                    final IXoneCollection dataCollection = obj.getOwnerCollection();

                    for (final int row : modifiedItems) {
                        this.listAdapter.replaceItemAt(row, dataCollection.get(row));
                    }
                }
            }
        } catch (final Exception e) {
            this.showError(e);
        }
    }

    /**
     * Same reconciliation as applyDismissChanges, used after a reorder callback.
     */
    public final void applyReorderChanges(final IXoneObject obj, final int i,
                                          final List changes) {
        try {
            if (containsObject(obj)) {
                this.listAdapter.notifyItemChanged(i);
            } else {
                this.listAdapter.removeAndRecount(i);
            }

            for (final Object param : changes) {
                if (!(param instanceof NativeObject)) {
                    continue;
                }

                final NativeObject change = (NativeObject) param;
                final int[] addedItems;
                final int[] removedItems;
                final int[] modifiedItems;

                addedItems = ScriptObjectUtils.getIntArray(change, "added", null);
                removedItems = ScriptObjectUtils.getIntArray(change, "removed", null);
                modifiedItems = ScriptObjectUtils.getIntArray(change, "modified", null);

                if (addedItems != null) {
                    final IXoneCollection dataCollection = obj.getOwnerCollection();

                    for (final int row : addedItems) {
                        this.listAdapter.insertItem(row, dataCollection.get(row));
                    }
                }

                if (removedItems != null) {
                    for (final int row : removedItems) {
                        this.listAdapter.removeAndRecount(row);
                    }
                }

                if (modifiedItems != null) {
                    final IXoneCollection dataCollection = obj.getOwnerCollection();

                    for (final int row : modifiedItems) {
                        this.listAdapter.replaceItemAt(row, dataCollection.get(row));
                    }
                }
            }
        } catch (final Exception e) {
            this.showError(e);
        }
    }

    /**
     * Linear scan of the owner collection using equals; false for a null object or a missing
     * collection. Costs one get per row.
     */
    public static boolean containsObject(final IXoneObject obj) {
        if (obj == null) {
            return false;
        }

        final IXoneCollection ownerCollection;

        ownerCollection = obj.getOwnerCollection();

        if (ownerCollection == null) {
            return false;
        }

        final long itemCount;

        itemCount = ownerCollection.getCount();

        for (long i = 0; i < itemCount; i++) {
            if (obj.equals(ownerCollection.get(i))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Updates the footer for a loading state: 0 when loading starts, 2 when more data arrived,
     * any other value when loading has finished.
     */
    public void onLoadStateChanged(final int state, final boolean keepPosition) {
        switch (state) {
            // Start of a load: the list is disabled and the footer is shown at wrap-content
            // height, with an animated loading image and text when showLoading is on.
            case 0: {
                this.setEnabled(false);

                final View view;

                view = this.getFooterView();

                if (view != null) {
                    final ViewGroup.LayoutParams lp;
                    view.setVisibility(VISIBLE);

                    lp = view.getLayoutParams();

                    if (lp != null) {
                        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        view.setLayoutParams(lp);
                    }

                    final ImageView footerProgressBar;

                    footerProgressBar = view.findViewById(ResIds.loadingImage);

                    if (footerProgressBar != null) {
                        if (this.showLoading) {
                            footerProgressBar.setVisibility(VISIBLE);

                            final Animation animation;

                            // The image slides from 36 pixels above into place once a second,
                            // repeating until the final state removes the animation.
                            animation = new TranslateAnimation(0.0F, 0.0F, -36.0F, 0.0F);

                            animation.setRepeatCount(Animation.INFINITE);
                            animation.setDuration(1000);

                            footerProgressBar.setAnimation(animation);
                        } else {
                            footerProgressBar.setVisibility(GONE);
                        }
                    }

                    final TextView footerTextView;
                    // The footer is looked up again here; it is the same view as above.
                    footerTextView = this.getFooterView().findViewById(ResIds.footerText);

                    if (footerTextView != null) {
                        if (this.showLoading) {
                            footerTextView.setVisibility(VISIBLE);

                            if (!TextUtils.isEmpty(this.loadingText)) {
                                footerTextView.setText(this.loadingText);
                            } else {
                                footerTextView.setText(AppStrings.loading);
                            }
                        } else {
                            footerTextView.setVisibility(GONE);
                        }
                    }
                }

                notifyDataChanged();

                break;
            }
            // More data arrived: only the adapter is notified, the list stays disabled and the
            // footer keeps its loading state.
            case 2:
                notifyDataChanged();
                break;
            // Any other state finishes the load: the list is enabled again and the footer shows
            // one of three states: no rows, end of data, or more to come.
            default:
                this.setEnabled(true);

                try {
                    // A lastIndex of 0 means no rows were loaded: the progress image stops and the
                    // no-data text shows when showNoData is on.
                    if (this.getLastIndexObjectView() == 0) {
                        final View view;

                        view = this.getFooterView();

                        if (view != null) {
                            view.setVisibility(VISIBLE);

                            final ImageView footerProgressBar;

                            footerProgressBar = view.findViewById(ResIds.loadingImage);

                            if (footerProgressBar != null) {
                                final Animation animation;

                                animation = footerProgressBar.getAnimation();

                                if (animation != null) {
                                    // The duration is zeroed before clearing the animation so it
                                    // stops at once.
                                    animation.setDuration(0);

                                    footerProgressBar.setAnimation(null);
                                }

                                footerProgressBar.setVisibility(GONE);
                            }

                            final TextView footerTextView;

                            footerTextView = this.getFooterView().findViewById(ResIds.footerText);

                            if (footerTextView != null) {
                                if (this.showNoData) {

                                    footerTextView.setVisibility(VISIBLE);

                                    if (!TextUtils.isEmpty(noDataText)) {
                                        footerTextView.setText(this.noDataText);
                                    } else {
                                        footerTextView.setText(AppStrings.noData);
                                    }
                                } else {
                                    footerTextView.setVisibility(GONE);
                                }
                            }
                        }
                    } else if (getRecordsEof()) {
                        // End of data: the footer is hidden and shrunk to 5 pixels, with its
                        // animation stopped.
                        final View view;

                        view = this.getFooterView();

                        if (view != null) {
                            final ImageView footerProgressBar;

                            view.setVisibility(GONE);

                            ViewGroup.LayoutParams lp = view.getLayoutParams();

                            if (lp != null) {
                                lp.height = 5;
                                view.setLayoutParams(lp);
                            }

                            footerProgressBar = view.findViewById(ResIds.loadingImage);

                            if (footerProgressBar != null) {
                                Animation animation;

                                animation = footerProgressBar.getAnimation();

                                if (animation != null) {
                                    animation.setDuration(0);

                                    footerProgressBar.setAnimation(null);
                                }
                            }
                        }
                    } else {
                        // More records may follow: the footer stays visible at wrap-content
                        // height.
                        final View view;

                        view = this.getFooterView();

                        if (view != null) {
                            view.setVisibility(VISIBLE);

                            ViewGroup.LayoutParams lp = view.getLayoutParams();

                            if (lp != null) {
                                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                view.setLayoutParams(lp);
                            }
                        }
                    }

                    notifyDataChanged();

                    // Scrolls to the selection only when the caller did not ask to keep the
                    // position and a selection is shown.
                    if (!keepPosition && this.selectedIndex >= 0 && this.showSelectedItem) {
                        final RecyclerView.LayoutManager layoutManager;

                        layoutManager = this.recyclerView.getLayoutManager();

                        if (layoutManager != null) {
                            layoutManager.scrollToPosition(this.selectedIndex);
                        }
                    }
                } catch (Exception e) {
                    // Footer errors are only logged, so the load still finishes.
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Inflates the footer layout, applies the no-data font size, typeface and alignment to its
     * text, and adds it pinned to both horizontal sides of this layout, which centers it
     * horizontally; 0 is ConstraintLayout's parent id.
     */
    public final void addFooterView() {
        final Context ctx;
        final ConstraintLayout.LayoutParams params;
        final TextView textView;

        ctx = this.getContext();

        this.footerView = View.inflate(ctx, ResLayouts.listFooter, null);
        this.footerView.setClickable(false);
        this.footerView.setFocusableInTouchMode(false);

        textView = this.footerView.findViewById(ResIds.footerText);

        if (textView != null) {
            if (this.noDataFontSize > 0) {
                AttributeUtils.setFontSize(textView, this.noDataFontSize, false);
            }

            if (this.noDataTypeface != null) {
                textView.setTypeface(this.noDataTypeface);
            }

            if (!TextUtils.isEmpty(this.noDataAlign)) {
                ViewUtils.setFooterText(this.footerView, this.noDataAlign);
            }
        }

        params = new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        params.leftToLeft = 0;
        params.rightToRight = 0;
        this.addView(this.footerView, params);
    }

    /**
     * Cancelling with interruption stops a load whose view has left the window.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        final Future currentTask;

        currentTask = this.loadTask;

        if (currentTask != null) {
            currentTask.cancel(true);
            this.loadTask = null;
        }
    }

    @SneakyThrows
    public void loadRecords(final String indexValue) {
        final IXoneCollection contentDataCollection;
        final ContentLoader newTask;
        final Future currentTask;

        currentTask = this.loadTask;

        if (currentTask != null) {
            currentTask.cancel(true);

            Thread.sleep(100);
        }

        this.loadTask = null;

        contentDataCollection = getContentDataCollection();

        CollectionHelper.prepareLayout(this.dataObject, contentDataCollection, this.macros);

        this.onLoadStateChanged(0, false);

        newTask = new ContentLoader(this, contentDataCollection,
                visibleItem, listAdapter, true, indexValue, recordsLimit,
                false);

        if (this.loadAsync) {
            this.loadTask = newTask.runDefault();
        } else {
            this.loadTask = newTask.runSeriallyAsyncTask();
        }
    }

    /**
     * Circular scrolling follows the round-screen flag only.
     */
    public boolean isCircularScrolling() {
        return this.roundScreen;
    }

    public boolean isWearable() {
        return this.wearable;
    }

    // The ObjectListView and WebInteractionListener methods, under the names the callers use

    /** Mode 0 shows the loading footer, 1 and 2 end the load (see onLoadStateChanged). */
    @Override
    public void setRowVisible(int state, boolean keepPosition) {
        onLoadStateChanged(state, keepPosition);
    }

    @Override
    public void setViewActivated(View view, boolean focusView) {
        // Forwards to selectView with the given focus flag.
        selectView(view, focusView);
    }

    @Override
    public void showPopup(Context context, View view, String name) {
        // A list shows no popup of its own
    }

    /** Cancelable, as the other content views: true when the list saves its rows by itself. */
    @Override
    public boolean isCancelled() {
        return isAutoSave();
    }
}
