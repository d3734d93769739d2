/*
 * A horizontal LinearLayout that shows one field of a data object as a drop-down list of records
 * from a linked collection, with an optional label beside it and an optional image button that
 * opens the list. createView stores the caller's settings and runs initView, which reads the
 * field's attributes, builds the label and the PopupSpinner, sizes and styles them, resolves the
 * collection and builds the adapter, and that last step starts loading records. Loading first
 * detaches the adapter through setRowVisible(0). setRowVisible(1) reattaches it, selects the row
 * whose text matches the field's current value, and attaches the selection listener. A user's
 * choice goes from onItemSelected to selectLinkedItem, which hands the chosen value to an event
 * thread on the activity. When the linked field lists fixed values in mapcol-values instead of
 * naming a collection, a one-property collection is made from an XML template and filled with
 * those values.
 */
package app.views;

import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;

import app.data.SpinnerCellAdapter;
import app.data.QueryColumn;
import app.data.AttributeUtils;
import app.data.FieldStyle;
import app.task.ViewUtils;
import app.task.ContentLoader;
import app.xml.TreeNode;
import app.xml.XmlDocument;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.pelvera.android.framework.ResIds;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.XOneEditText;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.interfaces.IXoneViewInfo;

import common.FilePaths;
import utils.NumberUtils;
import utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import lombok.SneakyThrows;

import activitysupport.ScreenController;
import activitysupport.AppContext;
import activitysupport.DragMarginCalculator;
import activitysupport.FloatingView;
import activitysupport.ListEventHandler;
import activitysupport.ObjectListView;
import activitysupport.ObjectPropertySetter;
import activitysupport.PropertyDescriptor;
import activitysupport.WebInteractionListener;
import activitysupport.XmlNode;
import activitysupport.XoneBaseView;

import layout.LayoutItem;
import layout.LayoutNode;
import layout.ViewLayout;

import app.list.CachedListItem;

import config.ConfigSource;
import activitysupport.ErrorReporter;
import errors.ExceptionWrapper;

import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;

/**
 * Besides the view contract, the class implements list, web-listener and floating-view callbacks;
 * many of them are empty or return fixed values, and the view registers itself as its spinner's
 * item-selected listener.
 */
public final class LinkedSpinner extends LinearLayout implements IXoneView, ObjectPropertySetter, NestedScrollingChild, IXoneViewInfo,FloatingView, ObjectListView, WebInteractionListener, AdapterView.OnItemSelectedListener {

    /**
     * Records requested per ContentLoader run; initView replaces it with the collection's
     * records-limit property, and a missing or unparsable value gives 50 again.
     */
    public int recordsLimit = 50;
    /**
     * True when the host is an ObjectListView; onTouchEvent then leaves nested scrolling alone.
     */
    public boolean isList;
    public boolean embeddedMode;
    public boolean dense;
    /**
     * Pixel size from applySize; the spinner gets computedWidth minus usedWidth, so with 300
     * computed and 100 used the spinner is 160 wide only after an image of 40 is also counted.
     */
    public int computedWidth;
    public int computedHeight;
    public IXoneObject dataObject;
    public int minWidth;
    public int minHeight;
    public int maxWidth;
    public int maxHeight;
    /**
     * Set from the scale and dimension arguments of createView and Refresh, and passed with the
     * computed sizes to Utils.percentOf when this view's own layout params are set.
     */
    public int widthOffset;
    public int heightOffset;
    public List columnNames;
    public int layoutMode;
    /**
     * Locked means the spinner and image button are disabled; it combines the caller's flag,
     * externalEnabled and ViewUtils.isDisabled.
     */
    public boolean locked;
    /**
     * Taken from the caller's lock or the locked attribute in initView; unlike locked it is not
     * changed by ViewUtils.isDisabled.
     */
    public boolean scrollLocked;
    public boolean loadAsync;
    @SuppressWarnings("CanBeFinal")
    public boolean bordered;
    public FieldStyle viewProps;
    public DataTextView labelView;
    public String propName;
    public PropertyDescriptor cssItem;
    /**
     * Width taken by the label and the image button, summed in initView and subtracted from
     * computedWidth for the spinner and the adapter cells.
     */
    public int usedWidth;
    public PopupSpinner spinner;
    public String imageSpinner;
    public Button imageButton;
    public int imageWidth;
    public int imageHeight;
    public boolean created;
    @SuppressWarnings("CanBeFinal")
    public LayoutNode fieldDef;
    public boolean floating;
    /**
     * Stored and returned through the ObjectListView index accessors; nothing else here reads it.
     */
    public int lastIndex;
    /**
     * initView resets it to true; setExternalEnabled can turn it off, and refreshView then forces
     * locked on.
     */
    public boolean externalEnabled;
    public SpinnerCellAdapter adapter;
    public WebInteractionListener host;
    /**
     * Future of the latest ContentLoader run started by loadRecords or getMoreRecords.
     */
    public Future loadTask;
    /**
     * Created on first request in getXoneViewInfo and kept afterwards.
     */
    public DragMarginCalculator viewInfo;
    public boolean floatingTooltip;
    public boolean showCounter;
    public boolean showPasswordToggle;


    /**
     * Any of these three options makes createPopup disable a scroll-locked spinner.
     */
    private boolean hasExtraUi()
    {
        return floatingTooltip || showCounter || showPasswordToggle;
    }

    /**
     * Used only below API 21; from Lollipop on the nested scrolling calls go to the View
     * superclass.
     */
    public final NestedScrollingChildHelper nestedScrollHelper = new NestedScrollingChildHelper(this);

    public IXoneCollection collection;
    /**
     * First visible field of the collection's content layout, resolved in buildAdapter and passed
     * to ContentLoader as the column to show.
     */
    public LayoutNode visibleField;
    /**
     * Index of the adapter row matching the field's value, or -1 when none matched; createView
     * resets it before initView.
     */
    public int selectedIndex;

    public LinkedSpinner(Context context) {
        super(context);
    }

    /**
     * Turns the style's width and height into pixels, with the app's getThemeId value as the width
     * base and getVersionCode as the height base, each clamped by the min and max values from the
     * caller.
     */
    private void applySize() {

        // Reads this.spinner at the end, so it may only run after createPopup has made the
        // spinner.
        final Context ctx = this.getContext();
        final AppContext appForView = xoneApp.getInstance();
        final int dim2ScaleForView = appForView.getThemeId();
        final int dim1ScaleForView = appForView.getVersionCode();

        // An unset width or height in the style falls back to the string -2 before conversion.
        final String originWidth = StringUtils.defaultIfEmpty(this.viewProps.width, "-2");
        final String originHeight = StringUtils.defaultIfEmpty(this.viewProps.height, "-2");

        int width = Utils.getDimensionPxWithBaseAll(ctx, originWidth, dim2ScaleForView, this.minWidth, this.maxWidth);
        int height = Utils.getDimensionPxWithBaseAll(ctx, originHeight, dim1ScaleForView, this.minHeight, this.maxHeight);

        this.computedWidth = width;
        this.computedHeight = height;


        final ViewGroup.LayoutParams viewLayoutParams = this.getLayoutParams();
        if (viewLayoutParams != null)
        {
            final int newParamsWidth = Utils.percentOf(width, this.widthOffset);
            final int newParamsHeight = Utils.percentOf(height, this.heightOffset);

            // Layout params are reassigned only when a value changed, so an unchanged size does
            // not trigger another layout request through setLayoutParams.
            if (viewLayoutParams.width != newParamsWidth || viewLayoutParams.height != newParamsHeight) {

                viewLayoutParams.width = newParamsWidth;
                viewLayoutParams.height = newParamsHeight;
                this.setLayoutParams(viewLayoutParams);
            }

        }

        // The label follows the field's height only when that height is a positive pixel value.
        if (height > 0 && this.labelView != null)
            this.labelView.setHeight(height);

        // The min-height attribute is converted with the same base and bounds as the height but is
        // applied only to the spinner, and only when it yields a positive size.
        final String minHeight = this.readStringProp("min-height");
        if (!TextUtils.isEmpty(minHeight))
        {
            final int minHeightPx = Utils.getDimensionPxWithBaseAll(ctx, minHeight, dim1ScaleForView, this.minHeight, this.maxHeight);
            if (minHeightPx > 0)
                this.spinner.setMinimumHeight(minHeightPx);
        }
    }


    /**
     * Sends the row chosen at position to the data object by starting an event thread on the
     * activity; nothing is sent when the adapter, object, field name, linkedfield or linkedto is
     * missing.
     */
    private void selectLinkedItem(BaseAdapter adapter, IXoneObject dataObject, String propName, int position)
    {
        try
        {

            if (adapter == null || dataObject == null || StringUtils.isEmpty(propName))
            {
                return;
            }

            final String linkedField = dataObject.FieldPropertyValue(propName, "linkedfield");
            final String linkedToForSourceFilter = dataObject.FieldPropertyValue(propName, "linkedto");
            if (StringUtils.isEmpty(linkedField) || StringUtils.isEmpty(linkedToForSourceFilter))
            {
                return;
            }

            // Fixed-value lists take a separate path: the row's title is sent with the field
            // itself as target, and only when the adapter item is a Map.
            String mapValues = dataObject.FieldPropertyValue(linkedToForSourceFilter, "mapcol-values");
            if (!TextUtils.isEmpty(mapValues))
            {
                Object item = adapter.getItem(position);
                if (item instanceof Map)
                {
                    Map row = (Map) item;

                    XoneBaseActivity xab = this.getActivity();
                    xab.startEventThreadWithSources(dataObject, propName, new Object[] { row.get("title") }, false, new String[] { propName });
                }
                return;
            }

            // Collection-backed lists need both mapcol and mapfld on the linked field, otherwise
            // the selection is ignored.
            final String mapCollectioName = dataObject.FieldPropertyValue(linkedToForSourceFilter, "mapcol");
            if (StringUtils.isEmpty(mapCollectioName))
            {
                return;
            }

            final String mapField = dataObject.FieldPropertyValue(linkedToForSourceFilter, "mapfld");
            if (StringUtils.isEmpty(mapField))
            {
                return;
            }

            // The value to send comes from a Map row's id, from a CachedListItem's key when mapfld
            // is ID, or otherwise from that item's mapfld column; any other item type leaves it
            // null and null is still sent.
            Object eventResult = null;
            Object item = adapter.getItem(position);
            if (item instanceof Map)
            {
                Map row = (Map) item;
                eventResult = row.get("id");
            }
            else if (item instanceof CachedListItem)
            {
                CachedListItem cachedListItem = (CachedListItem) item;
                if (TextUtils.equals(mapField, "ID"))
                {
                    eventResult = cachedListItem.getKey();
                }
                else
                {
                    eventResult = cachedListItem.get(mapField);
                }
            }
            // For example, linkedto MAP_CLIENT with mapfld ID and a CachedListItem whose key is k
            // sends k to MAP_CLIENT, with the field name as the source.
            final Object progressResult = eventResult;

            XoneBaseActivity xab = this.getActivity();
            xab.startEventThreadWithSources(dataObject, linkedToForSourceFilter, new Object[] { progressResult }, false, new String[] { propName });

        }
        catch (Exception ex)
        {
            // Failures are reported through the activity's handler instead of being thrown back to
            // the spinner callback.
            ErrorReporter.report(this.getActivity().getHandler(), "", ex, this.dataObject.getOwnerApp());
        }
    }

    /**
     * Walks the ContextWrapper chain to the first Activity; when none is found it returns the last
     * base context reached, cast unchecked to the requested type.
     */
    private  <T extends XoneBaseActivity> T getActivity() {
        Context context = getContext();

        if (context instanceof XoneBaseActivity) {
            return ((T) context);
        }

        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return ((T) context);
            }
            context = ((ContextWrapper) context).getBaseContext();
        }

        return (T) context;
    }

    /**
     * Assumes the application context is an AppContext; the cast fails otherwise.
     */
    private AppContext getApp() {
        return (AppContext) this.getContext().getApplicationContext();
    }

    /**
     * Mapping version 1 takes the flat template where the property names its group and frame by
     * attributes; any other version takes the nested one.
     */
    private String getCollectionTemplate()
    {
        if (this.getApp().getFileParser().getMappingVersion() != 1) {
            return this.getCollectionXneTemplate();
        }

        return this.getCollectionXmlTemplate();
    }

    /**
     * The placeholder name is replaced in createCollectionFromTemplate, and MAP_TEXT is the one
     * property that fillCollection writes.
     */
    private String getCollectionXmlTemplate() {
        return "<coll name=\"##SPINNER_TEMPLATE_COLL_NAME##\" notab=\"true\" special=\"true\">\n"
                + "    <group name=\"General\" id=\"1\"/>\n"
                + "    <frame name=\"todo\" width=\"100%\" align=\"center\"/>"
                + "    <prop name=\"MAP_TEXT\" group=\"1\" frame=\"todo\" type=\"T\" width=\"80%\" padding=\"55p\" visible=\"7\" labelwidth=\"0\" bgcolor=\"#FFFFFFFF\" title=\"\"/>\n"
                + "</coll>";
    }

    /**
     * Same collection as the flat template, with the frame inside the group and the property
     * inside the frame.
     */
    private String getCollectionXneTemplate() {
        return "<coll name=\"##SPINNER_TEMPLATE_COLL_NAME##\" notab=\"true\" special=\"true\">\n"
                + "    <group name=\"General\" id=\"1\">\n"
                + "        <frame name=\"todo\" width=\"100%\" align=\"center\">"
                + "            <prop name=\"MAP_TEXT\" type=\"T\" width=\"80%\" padding=\"55p\" visible=\"7\" labelwidth=\"0\" bgcolor=\"#FFFFFFFF\" title=\"\"/>\n"
                + "        </frame>"
                + "    </group>\n"
                + "</coll>";
    }


    /**
     * The popup is built on this light device theme rather than on the view's own context theme.
     */
    private Context getNewThemedContext() {
        Context originalContext = this.getContext();
        return new ContextThemeWrapper(originalContext, android.R.style.Theme_DeviceDefault_Light);
    }

    /**
     * Gives mapfld when the linked field names a mapcol and mapfld is not ID, otherwise null;
     * loadRecords asks ContentLoader for that extra column, and selectLinkedItem reads the same
     * column from a CachedListItem.
     */
    private String getNonIdMapFld() {
        if (this.dataObject == null || StringUtils.isEmpty(this.propName)) {
            return null;
        }

        final String linkedField = this.readStringProp("linkedfield");
        final String linkedTo = this.readStringProp("linkedto");
        if (TextUtils.isEmpty(linkedField) || TextUtils.isEmpty(linkedTo)) {
            return null;
        }

        final String mapCollectioName = this.dataObject.FieldPropertyValue(linkedTo, "mapcol");
        final String mapField = this.dataObject.FieldPropertyValue(linkedTo, "mapfld");
        if (!TextUtils.isEmpty(mapCollectioName) && !TextUtils.equals(mapField, "ID")) {
            return mapField;
        }

        return null;
    }

    /**
     * Finds the adapter row whose text equals the field's current value and stores its index in
     * selectedIndex, or -1 when the value is empty or no row matches; missing linkedto or
     * linkedfield throws.
     */
    private void getSelectedItemFromLinked() {

        if (this.dataObject == null) {
            throw new IllegalArgumentException("Empty data object");
        }
        if (TextUtils.isEmpty(this.propName)) {
            throw new IllegalArgumentException("Empty field name for object " + this.dataObject);
        }

        String linkedField = "";
        String linkedTo = "";

        // The do-while(false) is a block that break can leave; an empty value breaks straight to
        // the -1 assignment.
        do {
            final String internalValue = StringUtils.asString(this.dataObject.get(this.propName));
            if (TextUtils.isEmpty(internalValue)) {
                break;
            }
            linkedTo = this.readStringProp("linkedto");
            if (TextUtils.isEmpty(linkedTo)) {
                throw new IllegalArgumentException("Empty linkedto attribute for field " + this.propName + " in object " + this.dataObject.toString());
            }
            final String mapValues = this.dataObject.FieldPropertyValue(linkedTo, "mapcol-values");
            if (!TextUtils.isEmpty(mapValues)) {
                // Fixed-value lists compare against the title column instead of linkedfield.
                linkedField = "title";
            } else {
                linkedField = this.readStringProp("linkedfield");
                if (TextUtils.isEmpty(linkedField)) {
                    throw new IllegalArgumentException("Empty linkedfield attribute for field " + this.propName + " in object " + this.dataObject.toString());
                }
            }

            // Each item is cast to CachedListItem and the first match wins; with value ES and rows
            // FR, ES, ES the index is 1.
            for (int i = 0; i < this.adapter.getCount(); i++) {
                CachedListItem item = (CachedListItem) this.adapter.getItem(i);
                final String itemText = StringUtils.asString(item.get(linkedField));
                if (TextUtils.equals(itemText, internalValue)) {
                    this.selectedIndex = i;
                    return;
                }
            }

        } while (false);

        selectedIndex = -1;

    }

    /**
     * Builds a filter list: upper case takes precedence over lower case when both are set, and a
     * length filter limited to limit is appended after any case filter.
     */
    private void applyInputFilters(boolean isUpperCase, boolean isLowerCase, boolean validateLimitSize, int limit) {
        // Validación de Tipografía.
        ArrayList<InputFilter> inputFilterList = null;
        if (isUpperCase) {
            inputFilterList = new ArrayList<InputFilter>();
            inputFilterList.add(new InputFilter.AllCaps());
        } else if (isLowerCase) {
            inputFilterList = new ArrayList<InputFilter>();
            inputFilterList.add((InputFilter) XOneEditText::lowerCaseFilter);
        }

        // Validación de Limitación de Tamaño.
        if (validateLimitSize) {
            inputFilterList = (inputFilterList == null) ? new ArrayList<InputFilter>() : inputFilterList;
            inputFilterList.add(new InputFilter.LengthFilter(limit));
        }
    }

    /**
     * Builds the whole view once; the order matters because propName must exist before any
     * attribute read, the spinner before applySize, and the collection before buildAdapter.
     */
    private void initView() {
        this.externalEnabled = true;
        final Context ctx = this.getContext();
        final AppContext appForView = xoneApp.getInstance();

        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setPadding(0, 0, 0, 0);
        // A list host means the view sits inside a list, which changes touch handling and the
        // scroll-bar rule below.
        this.isList = this.host instanceof ObjectListView;

        // Every readXProp call reads this.propName, so this assignment must come before the first
        // of them.
        this.propName = this.fieldDef.getItem().getName();

        this.scrollLocked = this.locked | this.readBoolProp("locked", false);

        // Font size comes from size, then fieldsize, then 14; labelwidth defaults to 10, so a
        // label is shown unless it is set to 0 or below.
        final int fontSize = readIntProp("size", readIntProp("fieldsize", 14));
        final int labelWidth = readIntProp("labelwidth", 10);
        final boolean fixedText = this.readBoolProp("fixed-text", false);

        final boolean isUpperCase = this.readBoolProp("upper", false);
        final boolean isLowerCase = this.readBoolProp("lower", false);

        this.floatingTooltip = readBoolProp("floating-tooltip", false);
        this.showCounter = readBoolProp("show-counter", false);
        this.showPasswordToggle = readBoolProp("show-password-visibility-toggle", false);


        //Obtiene el descriptor de la imagen o icono del boton.
        this.imageSpinner = this.readStringProp("img-spinner");
        // An img-spinner attribute adds an image button; its width is added to usedWidth and the
        // children are centred.
        if (!TextUtils.isEmpty(this.imageSpinner)) {
            final String imageWidth = this.readStringProp("img-width");
            final String imageHeight = this.readStringProp("img-height");

            final int dim1ScaleForView = appForView.getVersionCode();
            final int dim2ScaleForView = appForView.getThemeId();
            // applySize has not run yet here, so on first creation computedWidth and
            // computedHeight still hold their earlier values when used as bounds.
            this.imageWidth = Utils.getDimensionPxWithBaseAll(ctx, imageWidth, dim2ScaleForView, this.computedWidth, this.maxWidth);
            this.imageHeight = Utils.getDimensionPxWithBaseAll(ctx, imageHeight, dim1ScaleForView, this.computedHeight, this.maxHeight);

            this.usedWidth += this.imageWidth;
            this.setGravity(Gravity.CENTER);
        }

        // Read-only state is only handed to the host at the end; the lock below decides whether
        // the spinner can be used.
        boolean readOnly = ViewUtils.isReadOnly(this.dataObject, this.fieldDef, propName);

        // A lock from the caller or from external disabling stays; otherwise ViewUtils.isDisabled
        // decides.
        this.locked |= !this.externalEnabled;

        if (!this.locked) {
            this.locked = ViewUtils.isDisabled(this.dataObject, this.fieldDef, propName);
        }

        ViewUtils.applyDimensions(this, this.dataObject, propName, this.minWidth, this.minHeight, this.maxWidth, this.maxHeight, this.widthOffset, this.heightOffset);
        this.loadAsync = this.readBoolProp("load-async", false);

        // A style descriptor from the caller replaces viewProps and is assumed to be a FieldStyle.
        if (this.cssItem != null) {
            this.viewProps = (FieldStyle) this.cssItem;
        }
        // Objects that are XoneBaseView skip this and are styled through applyStyleForView further
        // down; others refresh the existing style or build a new one from the field definition.
        if (!(this.dataObject instanceof XoneBaseView)) {

            if (this.viewProps != null) {
                AttributeUtils.refreshStyle(this.dataObject, this.viewProps, this.propName);
            } else {
                LayoutItem fieldProps = this.fieldDef.getItem();

                this.viewProps = new FieldStyle(this.dataObject, fieldProps, 1);
            }
        }

        // A floating tooltip replaces the separate label even when labelwidth is positive.
        if (labelWidth > 0 && !this.floatingTooltip) {
            this.labelView = new DataTextView(this.getContext());
            this.labelView.setEmbedded(true);
            LayoutParams lableParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (!TextUtils.isEmpty(this.viewProps.labelAlign)) {
                ViewUtils.applyAlign(lableParams, this.viewProps.labelAlign, 0);
            } else {
                lableParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            }
            this.labelView.setId(ResIds.spinnerLabel);
            LayoutParams params = lableParams;
            this.addView(this.labelView, params);
            this.labelView.createView(ctx, appForView, this.host, this.dataObject, this.fieldDef, this.embeddedMode, this.dense, this.bordered, this.locked, this.viewProps, this.minWidth, this.minHeight, this.maxWidth, this.maxHeight, this.layoutMode, this.columnNames, this.widthOffset, this.heightOffset);

            // The label's explicit width counts first; otherwise its current width, which stays at
            // zero until the label has been laid out.
            ViewGroup.LayoutParams labelLayoutParams = this.labelView.getLayoutParams();
            if (labelLayoutParams.width > 0)
                this.usedWidth += labelLayoutParams.width;
            else if (this.labelView.getWidth() > 0)
                this.usedWidth += this.labelView.getWidth();

            this.labelView.setPadding(0, 0, 0, 0);
        }

        this.createPopup(this.readIntProp("popup-mode", 1));

        this.applySize();

        // A non-negative computed height lets the spinner fill the row height; a negative one lets
        // it wrap its content.
        int spinnerHeight = this.computedHeight >= 0 ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        LayoutParams spinnerParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, spinnerHeight);
        spinnerParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;

        final String addViewMode = this.readStringProp("label-position");

        // With label-position right the spinner is inserted at index 0, ahead of the label, so the
        // label ends up on its right.
        if ("right".equals(addViewMode)) {
            this.addView(this.spinner, 0, spinnerParams);
        } else {
            this.addView(this.spinner, spinnerParams);
        }

        applyInputFilters(isUpperCase, isLowerCase, fixedText, fontSize);
        this.setTag(this.propName);

        // This view's own size is the computed size scaled through percentOf by the offsets; plain
        // LayoutParams are created when the parent has not assigned any yet.
        ViewGroup.LayoutParams viewLayoutParams = this.getLayoutParams();
        if (viewLayoutParams == null) {
            int newParamsWidth = Utils.percentOf(this.computedWidth, this.widthOffset);
            int newParamsHeight = Utils.percentOf(this.computedHeight, this.heightOffset);
            viewLayoutParams = new ViewGroup.LayoutParams(newParamsWidth, newParamsHeight);
        } else {
            viewLayoutParams.width = Utils.percentOf(this.computedWidth, this.widthOffset);
            viewLayoutParams.height = Utils.percentOf(this.computedHeight, this.heightOffset);
        }
        this.setLayoutParams(viewLayoutParams);

        // Fixed-line styles turn on nested scrolling, which onTouchEvent then drives.
        if (this.viewProps.fixedLines) {
            setNestedScrollingEnabled(true);
        }
        this.setPropertyValue(this.dataObject, this.propName);

        this.spinner.setTag(this.propName);
        this.spinner.setId(ResIds.spinnerView);
        if (this.dataObject instanceof XoneBaseView) {
            AttributeUtils.applyStyleForView(this.getContext(), this.spinner, this.viewProps, null /* the view style of the field is not kept apart */, !this.locked, false, xoneApp.getInstance().getFontScale(), usesScaledFont(this.dataObject));
        } else {
            AttributeUtils.applyStyle(this.spinner, this.viewProps);
            this.applyBackground();

            // Popup background comes from popup-bgcolor, then the style's text background colour,
            // then white.
            int popupBgColor = StringUtils.parseColor(AttributeUtils.readAttribute(this.dataObject, this.propName, "", "popup-bgcolor"), StringUtils.parseColor(viewProps.textBgColor, Color.WHITE));
            float cornerRad = this.viewProps.borderCornerRadius;
            // GradientDrawable takes eight radii, an x and y pair per corner, so all four corners
            // get the same rounding.
            float[] radii = new float[]{
                    cornerRad, cornerRad,
                    cornerRad, cornerRad,
                    cornerRad, cornerRad,
                    cornerRad, cornerRad};

            // Both gradient stops share one colour, which gives a solid fill.
            int[] colors = new int[2];
            colors[0] = popupBgColor;
            colors[1] = popupBgColor;
            GradientDrawable galleryArrowGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);

            // The popup's stroke uses the fore colour unless the style sets a border colour, which
            // wins.
            int foreColor = StringUtils.toColor(this.viewProps.foreColor);
            if (!TextUtils.isEmpty(this.viewProps.borderColor)) {
                foreColor = StringUtils.parseColor(this.viewProps.borderColor, Color.BLACK);
            }
            galleryArrowGradient.setStroke(this.viewProps.borderWidth, foreColor);
            galleryArrowGradient.setCornerRadii(radii);

            this.spinner.setPopupBackgroundDrawable(galleryArrowGradient);
        }

        // Width and height are replaced only when positive; for example a computed width of 300
        // with 100 used by the label leaves the spinner 200 wide.
        ViewGroup.LayoutParams layoutparams = this.spinner.getLayoutParams();
        if (this.computedWidth > 0) {
            layoutparams.width = this.computedWidth - this.usedWidth;
        }

        if (this.computedHeight > 0) {
            layoutparams.height = this.computedHeight;
        }

        this.spinner.setLayoutParams(layoutparams);


        // By default the drop-down opens one field height lower, or one text line lower when the
        // height is negative; popup-vertical-offset overrides both.
        final int defaultVerticalOffset = this.computedHeight >= 0 ? this.computedHeight
                : NumberUtils.roundToInt((double) AttributeUtils.getFontSizePx(this.getContext(), this.viewProps.textFontSize));
        final int popupVerticalOffset = this.readIntProp("popup-vertical-offset", defaultVerticalOffset);
        this.spinner.setDropDownVerticalOffset(popupVerticalOffset);

        // Resolving the collection can throw for missing linked attributes and may reset its
        // filter and contents before the record limit is read.
        this.collection = resolveCollection(this.dataObject, this.propName);
        final String recLimit = this.collection.CollPropertyValue("records-limit");
        this.recordsLimit = Utils.parseIntOrDefault(recLimit, 50);

        // buildAdapter ends by calling loadRecords, so records start loading here.
        this.buildAdapter();

        this.spinner.setEnabled(!locked);
        if (this.imageButton != null) {
            this.imageButton.setEnabled(!locked);
        }

        // The spinner is never focusable in either state; when locked outside a list host, its
        // scroll bar follows scrollLocked.
        if (!this.locked) {
            this.spinner.setClickable(true);

            this.spinner.setFocusable(false);
            this.spinner.setFocusableInTouchMode(false);

        } else {
            this.spinner.setFocusable(false);
            this.spinner.setFocusableInTouchMode(false);

            if (!(this.host instanceof ObjectListView)) {
                this.spinner.setVerticalScrollBarEnabled(!this.scrollLocked);
            }
        }
        // Paddings are applied only when at least one side is set, leaving the spinner's own
        // padding otherwise.
        if (!TextUtils.isEmpty(this.viewProps.leftPadding) ||
                !TextUtils.isEmpty(this.viewProps.topPadding) ||
                !TextUtils.isEmpty(this.viewProps.rightPadding) ||
                !TextUtils.isEmpty(this.viewProps.bottomPadding))
            ViewUtils.applyPaddings(
                    xoneApp.getInstance(),
                    this.getContext(),
                    this.spinner,
                    this.viewProps.leftPadding,
                    this.viewProps.topPadding,
                    this.viewProps.rightPadding,
                    this.viewProps.bottomPadding,
                    this.minWidth,
                    this.minHeight,
                    this.maxWidth,
                    this.maxHeight);
        // The host is called without a null check here, unlike in refreshView, so creation needs a
        // host.
        this.host.openXoneObject(this.getContext(), this, this.dataObject, this.propName, readOnly, this.getVisibility());
    }

    /**
     * Re-applies lock, style, size, background and padding to the existing children without adding
     * new ones; usedWidth and the popup offset keep their values from initView.
     */
    public void refreshView() {
        // isLocked follows the caller's lock or the locked attribute, and also becomes true when
        // isDisabled locks the field.
        boolean isLocked = this.locked | this.readBoolProp("locked", false);
        boolean readOnly = ViewUtils.isReadOnly(this.dataObject, this.fieldDef, propName);
        this.locked |= !this.externalEnabled;
        if (!this.locked) {
            this.locked = ViewUtils.isDisabled(this.dataObject, this.fieldDef, propName);
            if (this.locked) {
                isLocked = true;
            }
        }

        ViewUtils.applyDimensions(this, this.dataObject, propName, this.minWidth, this.minHeight, this.maxWidth, this.maxHeight, this.widthOffset, this.heightOffset);
        if (this.cssItem != null) {
            this.viewProps = (FieldStyle) this.cssItem;
        }
        if (!(this.dataObject instanceof XoneBaseView)) {
            // With style rebuilding on, a fresh FieldStyle replaces viewProps on every refresh,
            // even one just taken from cssItem.
            if (this.getApp().isStyleRebuildEnabled()) {
                LayoutItem fieldProps = this.fieldDef.getItem();

                this.viewProps = new FieldStyle(this.dataObject, fieldProps, 1);
            } else {
                if (this.viewProps != null) {
                    AttributeUtils.refreshStyle(this.dataObject, this.viewProps, this.propName);
                } else {
                    LayoutItem fieldProps = this.fieldDef.getItem();

                    this.viewProps = new FieldStyle(this.dataObject, fieldProps, 1);
                }
            }
        }

        if (this.labelView != null) {
            Context ctx = this.getContext();
            final AppContext appForView = xoneApp.getInstance();
            this.labelView.Refresh(ctx, appForView, this.host, this.dataObject, this.fieldDef, this.locked, this.cssItem, this.minWidth, this.minHeight, this.maxWidth, this.maxHeight, this.layoutMode, this.columnNames, this.widthOffset, this.heightOffset);
        }

        // setPropertyValue in this class returns at once.
        this.setPropertyValue(this.dataObject, this.propName);

        this.applySize();
        if (this.dataObject instanceof XoneBaseView) {
            AttributeUtils.applyStyleForView(this.getContext(), this.spinner, this.viewProps, null /* the view style of the field is not kept apart */, !this.locked, false, xoneApp.getInstance().getFontScale(), usesScaledFont(this.dataObject));
        } else {
            AttributeUtils.applyStyle(this.spinner, this.viewProps);
            this.applyBackground();

            int popupBgColor = StringUtils.parseColor(AttributeUtils.readAttribute(this.dataObject, this.propName, "", "popup-bgcolor"), StringUtils.parseColor(viewProps.textBgColor, Color.WHITE));
            float cornerRad = this.viewProps.borderCornerRadius;
            float[] radii = new float[]{
                    cornerRad, cornerRad,
                    cornerRad, cornerRad,
                    cornerRad, cornerRad,
                    cornerRad, cornerRad};

            int[] colors = new int[2];
            colors[0] = popupBgColor;
            colors[1] = popupBgColor;
            GradientDrawable galleryArrowGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);

            int foreColor = StringUtils.toColor(this.viewProps.foreColor);
            if (!TextUtils.isEmpty(this.viewProps.borderColor)) {
                foreColor = StringUtils.parseColor(this.viewProps.borderColor, Color.BLACK);
            }
            galleryArrowGradient.setStroke(this.viewProps.borderWidth, foreColor);
            galleryArrowGradient.setCornerRadii(radii);

            spinner.setPopupBackgroundDrawable(galleryArrowGradient);
        }

        ViewGroup.LayoutParams layoutparams = spinner.getLayoutParams();
        if (computedWidth > 0) {
            layoutparams.width = this.computedWidth - usedWidth;
        }

        if (computedHeight > 0) {
            layoutparams.height = this.computedHeight;
        }

        this.spinner.setLayoutParams(layoutparams);

        spinner.setEnabled(!locked);
        if (this.imageButton != null) {
            this.imageButton.setEnabled(!this.locked);
        }

        // Only an unlocked view reloads its records; a locked one keeps the rows it already shows.
        if (!this.locked) {

            this.reloadCollection();

            this.spinner.setClickable(true);

            this.spinner.setFocusable(false);
            this.spinner.setFocusableInTouchMode(false);

        } else {
            this.spinner.setFocusable(false);
            this.spinner.setFocusableInTouchMode(false);

            // Outside list hosts a locked spinner's enabled state and scroll bar follow isLocked,
            // set after the earlier setEnabled call.
            if (!(this.host instanceof ObjectListView)) {
                this.spinner.setEnabled(!isLocked);
                this.spinner.setVerticalScrollBarEnabled(!isLocked);
            }
        }
        if (!TextUtils.isEmpty(this.viewProps.leftPadding) ||
                !TextUtils.isEmpty(this.viewProps.topPadding) ||
                !TextUtils.isEmpty(this.viewProps.rightPadding) ||
                !TextUtils.isEmpty(this.viewProps.bottomPadding)) {
            ViewUtils.applyPaddings(
                    xoneApp.getInstance(),
                    this.getContext(),
                    this.spinner,
                    this.viewProps.leftPadding,
                    this.viewProps.topPadding,
                    this.viewProps.rightPadding,
                    this.viewProps.bottomPadding,
                    this.minWidth,
                    this.minHeight,
                    this.maxWidth,
                    this.maxHeight);
        }
        // Unlike initView, the host is tolerated as null here.
        if (this.host != null) {
            this.host.openXoneObject(this.getContext(), this, this.dataObject, this.propName, readOnly, this.getVisibility());
        }
    }


    /**
     * A missing attribute returns defValue, an unparsable one is handled by parseBoolean with the
     * same default, and lookup errors are rethrown unchecked through ExceptionWrapper.
     */
    private boolean readBoolProp(String rule, final boolean defValue) {
        try {
            final String strRuleValue = this.dataObject.FieldPropertyValue(this.propName, rule);
            if (strRuleValue == null) {
                return defValue;
            }
            return StringUtils.parseBoolean(strRuleValue, defValue);

        } catch (final Exception ex) {
            throw ExceptionWrapper.wrap(ex);
        }
    }

    /**
     * Same rules as readBoolProp, parsing an int instead.
     */
    private int readIntProp(String rule, final int defValue) {
        try {
            final String strRuleValue = this.dataObject.FieldPropertyValue(this.propName, rule);
            if (strRuleValue == null) {
                return defValue;
            }
            return NumberUtils.parseInt(strRuleValue, defValue);

        } catch (final Exception ex) {
            throw ExceptionWrapper.wrap(ex);
        }
    }

    /**
     * The owner collection's scale-fontsize setting overrides the app-wide font scaling, and the
     * app setting also serves as its default; a null object means no scaling.
     */
    private static boolean usesScaledFont(IXoneObject dataObject)
    {
        if (dataObject == null)
            return false;

        AppContext app = dataObject.getOwnerApp().getAndroidApp();
        final IXoneCollection ownerCollection = dataObject.getOwnerCollection();
        if (ownerCollection == null)
            return app.isFontScaleEnabled();

        return StringUtils.parseBoolean(ownerCollection.CollPropertyValue("scale-fontsize"), app.isFontScaleEnabled());
    }

    /**
     * Returns an empty string for a missing attribute, so callers test with isEmpty rather than
     * against null.
     */
    private String readStringProp(final String rule) {

        try {
            final String ruleValue = this.dataObject.FieldPropertyValue(this.propName, rule);

            if (ruleValue == null) {
                return "";
            }
            return ruleValue;

        } catch (final Exception ex) {
            throw ExceptionWrapper.wrap(ex);
        }
    }

    /**
     * Replaces this.spinner with a new PopupSpinner in the given mode; the caller still has to add
     * it to the layout, as initView does.
     */
    public final void createPopup(int mode) {
        final boolean isExtraUi = hasExtraUi();
        Context context = this.getNewThemedContext();

        // Both branches build the same spinner; a scroll lock only adds start gravity and, with
        // tooltip, counter or toggle options, disables it.
        if (!this.scrollLocked) {
            this.spinner = new PopupSpinner(context, mode);
        } else {
            this.spinner = new PopupSpinner(context, mode);

            if (isExtraUi) {
                this.spinner.setEnabled(false);
            }
            this.spinner.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        }
    }

    /**
     * Clicking the spinner programmatically opens its drop-down; the image button calls this.
     */
    public final void openPopup(View v) {
        this.spinner.performClick();
    }

    @Override
    public void onViewTapped(View v) {

    }

    /**
     * The adapter is detached through setRowVisible(0) before loading starts; the ContentLoader
     * gets the visible field, the record limit, and the extra mapfld column when there is one.
     */
    public final void loadRecords() {

        this.setRowVisible(0, false);
        final String propMapFld = this.getNonIdMapFld();
        final ContentLoader contentLoader = new ContentLoader(this, this.collection, this.visibleField, this.adapter, true, "", this.recordsLimit, false, TextUtils.isEmpty(propMapFld) ? null : new String[]{ propMapFld });


        // load-async picks runDefault; without it the loader runs through runSeriallyAsyncTask.
        if (this.loadAsync) {
            this.loadTask = contentLoader.runDefault();
        } else {
            this.loadTask = contentLoader.runSeriallyAsyncTask();
        }
    }


    /**
     * Forwards to ListEventHandler.onItemClicked with the given value.
     */
    @Override
    public void scrollToPosition(int y) {
        ListEventHandler.onItemClicked(this, y);
    }

    @Override
    public void handleIntent(Intent intent) {

    }

    /**
     * Replaces the whole collection contents with one object per value, each value stored in
     * MAP_TEXT; the collection is unlocked for the change and locked again after it.
     */
    public final void fillCollection(XoneDataCollection collection, final String[] values) {
        collection.Unlock();
        collection.Clear();
        for(final String value: values) {
            XoneDataObject templateItem = collection.CreateObject();
            templateItem.put("MAP_TEXT", value);
            collection.AddItem(templateItem);
        }

        collection.Lock();
    }

    /**
     * Resolves the collection again, which can reapply a changed filter, and reloads the records
     * into the existing adapter.
     */
    public final void reloadCollection() {
        this.collection = resolveCollection(this.dataObject, this.propName);
        this.loadRecords();
    }

    @Override
    public void invokeFunction(String functionName, Object[] parameters, boolean isJavascriptMethod) {
        //Nada
    }

    /**
     * Forwards to ListEventHandler.onScrollStart.
     */
    @Override
    public void reset() {
        ListEventHandler.onScrollStart(this);
    }

    @Override
    public void setViewActivated(View v, boolean activated) {

    }

    /**
     * Before the view exists this builds it through createView, with embedded, dense and bordered
     * all false; afterwards it stores the new settings and runs refreshView.
     */
    @Override
    public void Refresh(Context ctx, AppContext app, WebInteractionListener host, IXoneObject ownerObject, LayoutNode field, Boolean locked, PropertyDescriptor cssItem, int minWidth, int minHeight, int maxWidth, int maxHeight, int layoutMode, List columnNames, int scale, int dimension) {

        if (!this.created) {
            this.createView(this.getContext(), app, host, ownerObject, field, false, false, false, locked, cssItem, minWidth, minHeight, maxWidth, maxHeight, layoutMode, columnNames, scale, dimension);
            return;
        }

        this.host = host;
        this.dataObject = ownerObject;
        this.fieldDef = field;
        this.locked = locked;

        this.cssItem = cssItem;
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.layoutMode = layoutMode;
        this.columnNames = columnNames;
        this.widthOffset = scale;
        this.heightOffset = dimension;
        this.refreshView();
    }

    public void handleAction(Context context, View view, String name) {
        return;
    }

    /**
     * Errors go to the activity's showError; when getActivity yields null the stack trace is
     * printed instead.
     */
    @Override
    public void showError(final Throwable ex) {

        final XoneBaseActivity host = this.getActivity();
        if (host != null) {
            host.showError(ex);
        } else {
            ex.printStackTrace();
        }

    }

    @Override
    public void setPropertyValue(IXoneObject trans, String field) {
        return;
    }

    /**
     * created is set only after initView returns, so a failure during initView leaves it false and
     * a later Refresh tries createView again.
     */
    @Override
    public void createView(Context ctx, AppContext app, WebInteractionListener host, IXoneObject ownerObject, LayoutNode field, Boolean embeddedMode, Boolean dense, Boolean bordered, Boolean readOnly, PropertyDescriptor cssItem, int minWidth, int minHeight, int maxWidth, int maxHeight, int layoutMode, List columnNames, int scale, int dimension) {

        this.host = host;
        this.dataObject = ownerObject;
        this.fieldDef = field;

        this.embeddedMode = embeddedMode;
        this.dense = dense;
        this.bordered = bordered;
        this.locked = readOnly;
        this.cssItem = cssItem;
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.layoutMode = layoutMode;
        this.columnNames = columnNames;
        this.widthOffset = scale;
        this.heightOffset = dimension;

        this.selectedIndex = -1;
        this.initView();
        this.created = true;
    }

    /**
     * Mode 1 attaches the adapter and selects the matching row; mode 0 detaches the adapter; any
     * other mode does nothing.
     */
    @Override
    public void setRowVisible( int mode, boolean requestLayout) {

        if (mode == 1) {
            this.spinner.setAdapter(this.adapter);
            this.spinner.setSelected(false);

            // A lookup failure is printed, not thrown, and then selectedIndex keeps whatever value
            // it had before.
            try {
                this.getSelectedItemFromLinked();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Without a match the selection is set to getCount, one past the last row; with 5 rows
            // that is position 5, which onItemSelected ignores.
            if (this.selectedIndex >= 0) {
                this.spinner.setSelection(this.selectedIndex, true);
                this.adapter.setSelectedPosition(this.selectedIndex);
            } else {
                this.spinner.setSelection(this.adapter.getCount(), true);
            }

            // The listener is attached after the initial selection has been set.
            this.spinner.setOnItemSelectedListener(this);

            return;
        }
        if (mode == 0) {
            // The adapter is detached only above API 17; on older versions mode 0 leaves it
            // attached.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                this.spinner.setAdapter(null);
            }
            return;
        }
    }


    @Override
    public boolean isFloating() {
        return this.floating;
    }

    @Override
    public void openXoneObject(Context context, View view, IXoneObject ownerObject, String field, boolean isModal, int itemPosition) {
        return;
    }

    @Override
    public void showPopup(Context context, View view, String name) {
        // The list of a linked field is its own drop-down; no other popup is shown
    }

    /**
     * Name of the column the adapter shows: linkedfield when set, else title for fixed-value
     * lists, else an empty string; with linkedto also missing, the linkedfield value is returned
     * as it came.
     */
    public final String resolveMapField(IXoneObject dataObject, String propName) {

        if (dataObject == null || StringUtils.isEmpty(propName)) {
            return null;
        }

        String result = dataObject.FieldPropertyValue(propName, "linkedfield");
        final String linkedTo = dataObject.FieldPropertyValue(propName, "linkedto");
        if (StringUtils.isEmpty(result) && !StringUtils.isEmpty(linkedTo)) {
            final String mapValues = dataObject.FieldPropertyValue(linkedTo, "mapcol-values");
            if (!TextUtils.isEmpty(mapValues)) {
                result = "title";
            } else {
                result = "";
            }
        }

        return result;
    }

    /**
     * Checks data object, field name and linkedto, then either builds a fixed-value collection or
     * checks linkedfield, mapcol and mapfld and fetches the named collection; every missing
     * attribute throws.
     */
    public final IXoneCollection resolveCollection(IXoneObject dataObject, String propName) {

        if (dataObject == null) {
            throw new IllegalArgumentException("Empty data object");
        }
        if (TextUtils.isEmpty(propName)) {
            throw new IllegalArgumentException("Empty field name for object " + dataObject);
        }

        final String linkedTo = dataObject.FieldPropertyValue(propName, "linkedto");
        if (TextUtils.isEmpty(linkedTo)) {
            throw new IllegalArgumentException("Empty linkedto attribute for field " + propName + " in object " + dataObject);
        }

        String mapValues = dataObject.FieldPropertyValue(linkedTo, "mapcol-values");

        if (!TextUtils.isEmpty(mapValues)) {
            // No collection, values instead. Create the template collection
            return this.buildValuesCollection(dataObject, linkedTo, mapValues);
        }

        if (TextUtils.isEmpty(dataObject.FieldPropertyValue(propName, "linkedfield"))) {
            throw new IllegalArgumentException("Empty linkedfield attribute for field " + propName + " in object " + dataObject);
        }

        final String mapCollectionName = dataObject.FieldPropertyValue(linkedTo, "mapcol");
        if (TextUtils.isEmpty(mapCollectionName)) {
            throw new IllegalArgumentException("Empty mapcol attribute for field " + propName + " in object " + dataObject);
        }

        if (TextUtils.isEmpty(dataObject.FieldPropertyValue(linkedTo, "mapfld"))) {
            throw new IllegalArgumentException("Empty mapfld attribute for field " + propName + " in object " + dataObject);
        }
        // The filter is read with the third argument false, unlike the other lookups.
        String filter = dataObject.FieldPropertyValue(linkedTo, "filter", false);

        // The collection is looked up through the owner collection's application, so the data
        // object must belong to a collection.
        IXoneCollection collection = dataObject.getOwnerCollection().getOwnerApp().GetCollection(mapCollectionName);
        if (collection == null) {
            throw new NullPointerException("Cannot find collection " + mapCollectionName);
        }

        // A changed prepared filter replaces the old one and clears the collection, so records
        // loaded under the previous filter are dropped; no filter clears any filter left from
        // before.
        if (!StringUtils.isEmpty(filter)) {
            String sqlPreparedFilter = dataObject.PrepareSqlString(filter);
            if(!StringUtils.areEqual(collection.getFilter(), sqlPreparedFilter)) {
                collection.setFilter(dataObject.PrepareSqlString(filter));
                collection.Clear();
            }
        } else {
            collection.setFilter(null);
        }

        return collection;
    }

    /**
     * Takes the first visible field of child layout 4's content as the displayed column, builds
     * the adapter, and starts loading.
     */
    public final void buildAdapter() {

        final ViewLayout collViewProps = this.collection.getViewLayout();
        if (collViewProps == null) {
            throw new NullPointerException("View layout data not found for collection " + this.collection.getName());
        }

        final ViewLayout collContentProps = collViewProps.getChildLayout(4);
        List contentCols = collContentProps.getContent().getVisibleFieldNames();
        // A content layout with no visible fields throws instead of showing an empty list.
        if (contentCols.isEmpty()) {
            throw new IllegalArgumentException("Error, content " + this.propName + " does not have visible properties");
        }
        LayoutNode colNode = collContentProps.getContent().getField((String) contentCols.get(0));
        // A field that does not resolve is replaced by its raw node.
        this.visibleField = ViewLayout.resolveField(colNode);
        if (!this.visibleField.isResolved()) {
            this.visibleField = colNode;
        }

        // Cells get the remaining width computedWidth minus usedWidth, with -1 and 0 as fixed
        // arguments and the display column from resolveMapField.
        this.adapter = new SpinnerCellAdapter(this.getContext(), this.dataObject, this.fieldDef, this.propName, this.resolveMapField(dataObject, propName), this.collection, this.visibleField, this, -1, this.computedWidth - this.usedWidth, this.computedHeight, this.maxWidth, this.maxHeight, this.layoutMode, this.columnNames, this.widthOffset, this.heightOffset, 0, false);
        this.loadRecords();
    }

    @Override
    public String getCellBackgroundImage() {
        return null;
    }

    @Override
    public PropertyDescriptor getCssItem() {
        return null;
    }

    @Override
    public IXoneObject getDataObject() {
        return this.dataObject;
    }

    @Override
    public String getFilter() {
        return null;
    }

    @Override
    public View getFooterView() {
        return ListEventHandler.createEmptyView(this);
    }

    @Override
    public boolean getIsListViewRefreshing() {
        return false;
    }

    @Override
    public int getLastIndexObjectView() {
        return this.lastIndex;
    }

    @Override
    public List<ConfigSource> getListPropData() {
        return new ArrayList<>();
    }

    /**
     * Loads a further batch with the field definition instead of the visible field and without the
     * extra mapfld column; errors go to showError.
     */
    @Override
    public void getMoreRecords() {
        try {

            ContentLoader contentLoader = new ContentLoader(this, this.collection, this.fieldDef, this.adapter, false, null, this.recordsLimit, true);


            if (this.loadAsync) {
                this.loadTask = contentLoader.runDefault();
            } else {
                this.loadTask = contentLoader.runSeriallyAsyncTask();
            }

        } catch (final Exception ex) {
            showError(ex);
        }
    }

    @SuppressWarnings("TypeParameterHidesVisibleType")
    public <T extends Activity> T getParentActivity() {
        return (T) this.getActivity();
    }

    @Override
    public String getPropName() {
        return this.propName;
    }

    /**
     * Always reports the end of records.
     */
    @Override
    public boolean getRecordsEof() {
        return true;
    }

    @Override
    public int getScreenHeight() {
        return 0;
    }

    @Override
    public int getScreenWidth() {
        return 0;
    }

    @Override
    public IXoneObject getSelectedObject() {
        return null;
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
        return null;
    }

    @Override
    public WebView getWebView() {
        return null;
    }

    @Override
    public List<WebView> getWebViewVideoPlayers() {
        return null;
    }

    /**
     * Delegates to the host, so a host must be set.
     */
    @Override
    public ScreenController getXoneActivity() {
        return this.host.getXoneActivity();
    }

    /**
     * The info is built from propName and dataObject at the first call and reused after that.
     */
    @Override
    public DragMarginCalculator getXoneViewInfo() {

        if (this.viewInfo == null) {
            this.viewInfo = new DragMarginCalculator("prop", this.propName, this.dataObject);
        }
        return this.viewInfo;
    }

    /**
     * Background priority is an image file, then a rounded bordered shape, then a plain colour,
     * then the platform btn_dropdown drawable; it ends by applying the image button.
     */
    public final void applyBackground() {

        boolean hasBorder = this.viewProps.textBorder;
        int borderWidth = this.viewProps.borderWidth;

        //Colores generales del control.
        String foreColor = this.viewProps.textForeColor;
        String foreColorDisabled = this.viewProps.textForeColorDisabled;

        String backgroundColor = this.viewProps.textBgColor;
        String backgroundColorDisabled = this.viewProps.textBgColorDisabled;

        // Border colour starts black, takes the disabled or enabled fore colour by lock state, and
        // an explicit border colour overrides both.
        int borderColor = Color.BLACK;
        if (this.locked) {
            borderColor = !TextUtils.isEmpty(foreColorDisabled)
                    ? StringUtils.parseColor(foreColorDisabled, Color.BLACK)
                    : borderColor;
        } else {
            borderColor = !TextUtils.isEmpty(foreColor)
                    ? StringUtils.parseColor(foreColor, Color.BLACK)
                    : borderColor;
        }

        if (!TextUtils.isEmpty(this.viewProps.borderColor)) {
            borderColor = StringUtils.parseColor(this.viewProps.borderColor, Color.BLACK);
        }

        //Colores del background.
        Integer bgColor = null;
        if (this.locked) {
            bgColor = !TextUtils.isEmpty(backgroundColorDisabled)
                    ? StringUtils.parseColorOrNull(backgroundColorDisabled, null)
                    : bgColor;

        } else {
            bgColor = !TextUtils.isEmpty(backgroundColor)
                    ? StringUtils.parseColorOrNull(backgroundColor, null)
                    : bgColor;
        }

        if (!TextUtils.isEmpty(this.viewProps.imageBackground)) {

            // The resolved path is stored back into viewProps.imageBackground before the drawable
            // is loaded from it.
            this.viewProps.imageBackground = Utils.buildPathInternal(
                    null,
                    xoneApp.getInstance().getAppName(),
                    this.viewProps.imageBackground,
                    false,
                    2);

            this.setBackground(Drawable.createFromPath(this.viewProps.imageBackground));
        } else if (this.viewProps.borderCornerRadius != -1 && hasBorder) {
            float cornerRad = this.viewProps.borderCornerRadius;
            float[] radii = new float[]{
                    cornerRad, cornerRad,
                    cornerRad, cornerRad,
                    cornerRad, cornerRad,
                    cornerRad, cornerRad};

            //Aplica un borde con esquinas redondeadas y el color de fondo (blanco si no hay).
            int colors[] = (bgColor != null)
                    ? new int[]{bgColor, bgColor}
                    : new int[]{Color.WHITE, Color.WHITE};

            GradientDrawable galleryArrowGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            galleryArrowGradient.setStroke(borderWidth, borderColor);
            galleryArrowGradient.setCornerRadii(radii);

            this.setBackground(galleryArrowGradient);
        } else if (bgColor != null) {
            //Aplica el color del background.
            this.setBackground(null);
            this.setBackgroundColor(bgColor);
        } else {
            setBackgroundResource(android.R.drawable.btn_dropdown);
        }

        applyImageButton();
    }

    /**
     * Only with img-spinner set: loads the icon, removes the spinner's arrow, and uses the image
     * button as the control that opens the list.
     */
    public final void applyImageButton() {
        if (TextUtils.isEmpty(this.imageSpinner)) {
            return;
        }

        final Context ctx = this.getContext().getApplicationContext();
        final AppContext appCtx = (AppContext) ctx;
        try {
            Drawable icon = appCtx.createIcon(ctx,
                    FilePaths.resolve(ctx,
                            Utils.resolvePath(ctx, appCtx.getBasePath(), appCtx.getAppName(), imageSpinner, false, 2),
                            appCtx.getStorageMode()),
                    0, this.imageWidth, this.imageHeight);
            this.spinner.removeArrow();
            // An existing button with the image-button id is reused; only a new one gets the click
            // handler and is added at the end of the layout at the image size.
            this.imageButton = (Button) this.findViewById(ResIds.spinnerImageButton);
            if (this.imageButton == null) {
                Context context = this.getContext();
                this.imageButton = new Button(context);
                this.imageButton.setId(ResIds.spinnerImageButton);
                this.imageButton.setOnClickListener((View v) -> {
                    this.openPopup(v);
                });

                LayoutParams params = new LayoutParams(this.imageWidth, this.imageHeight);
                this.addView(this.imageButton, params);

            }
            this.imageButton.setBackground(icon);
        } catch (Exception ex) {
            // Icon or path failures are rethrown unchecked through ExceptionWrapper.
            throw ExceptionWrapper.wrap(ex);
        }
    }

    @Override
    public boolean isCreated() {
        return this.created;
    }

    public void onPropertyChanged(String field, String value, boolean isProp) {
    }

    /**
     * Builds a collection definition from the template, parses it from UTF-8 bytes, appends it to
     * the app's configuration node as a coll element, and returns the collection under that name.
     */
    @SneakyThrows
    public final XoneDataCollection createCollectionFromTemplate(XoneApplication appData, String collectionName) {
        final String collTemplate = this.getCollectionTemplate();
        final String collDef = collTemplate.replace("##SPINNER_TEMPLATE_COLL_NAME##", collectionName);
        final XmlDocument collXML = XmlDocument.create();

        byte[] collData;
        // Below KitKat the charset is named by string, whose checked exception SneakyThrows lets
        // through.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            collData = collDef.getBytes(StandardCharsets.UTF_8);
        } else {
            collData = collDef.getBytes("UTF-8");
        }
        ByteArrayInputStream dataStream = new ByteArrayInputStream(collData);
        try {
            // The stream is closed in finally whether or not parsing succeeds.
            collXML.load(null, null, dataStream, false);
        } finally {
            Utils.closeQuietly(dataStream);
        }

        final TreeNode node = collXML.getXmlNode();

        final XmlNode collPropsNode = appData.GetConfigurationNode();
        if (collPropsNode == null) {
            throw new IllegalArgumentException("collPropsNode == null");
        }

        String refNode = null; // no reference node: the element goes last

        collPropsNode.insertElementBefore(node, "coll", null, refNode);

        return appData.GetCollection(collectionName);
    }

    @Override
    public void setFullScreenMode(boolean fullscreen, boolean isFreeSpace) {

    }

    @Override
    public void onCheckedChanged(CompoundButton x, boolean value) {

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

    }

    /**
     * Positions at or beyond the row count are ignored; this covers the one-past-the-end selection
     * setRowVisible uses when no row matched.
     */
    @Override
    public void onItemSelected(AdapterView x, View v, int index, long y) {
        try {

            if (index >= this.adapter.getCount()) {
                return;
            }

            this.selectLinkedItem(this.adapter, this.dataObject, this.propName, index);
            this.spinner.clearFocus();
        } catch (Exception ex) {

            ErrorReporter.report(this.getActivity().getHandler(), "", ex, this.dataObject.getOwnerApp());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    @Override
    public void onNothingSelected(AdapterView x) {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * Outside list hosts a touch down starts vertical nested scrolling and an up or cancel stops
     * it; the event still goes to LinearLayout either way.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();

        if (!this.isList) {
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    this.startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                    break;
                }

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    this.stopNestedScroll();
                    break;
                }
            }
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void openXoneObjectInBackground(Context context, View view, IXoneObject ownerObject, String field, boolean reloadCode, int itemPosition) {
        //Nada.

    }

    public void release() {
        //Nada
    }

    @Override
    public void setExternalEnabled(boolean externalEnabled) {
        this.externalEnabled = externalEnabled;
    }

    @Override
    public void setFloating(boolean isFloating) {
        this.floating = isFloating;
    }

    @Override
    public void setIsListViewRefreshing(boolean isListViewRefreshing) {
        //Nada
    }

    @Override
    public void setLastIndexObjectView(int lastIndex) {
        this.lastIndex = lastIndex;
    }

    /**
     * From API 21 View handles nested scrolling itself; below that the helper does.
     */
    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.setNestedScrollingEnabled(enabled);
        } else {
            this.nestedScrollHelper.setNestedScrollingEnabled(enabled);
        }
    }

    @Override
    public void setRecordsEof(boolean recordsEof) {
        //No se necesita.
    }

    @Override
    public void setSelectedView(View v) {
        //Nada.
    }

    /**
     * Same version split as setNestedScrollingEnabled.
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
        } else {
            this.nestedScrollHelper.stopNestedScroll();
        }
    }

    /**
     * Splits the comma-separated values and trims each one, so Red, Green ,Blue gives Red, Green
     * and Blue; a null input becomes one empty value.
     */
    public final IXoneCollection buildValuesCollection(IXoneObject dataObject, String linkedTo, String mapValues) {
        // No collection, values instead. Create the template collection
        if (mapValues == null) {
            mapValues = "";
        }

        String[] mapValuesArray = mapValues.trim().split(",");

        for(int idx = 0; idx < mapValuesArray.length; idx++) {
            if (mapValuesArray[idx] == null) {
                mapValuesArray[idx] = "";
            }
            mapValuesArray[idx] = mapValuesArray[idx].trim();
        }

        XoneApplication appData = (XoneApplication) dataObject.getOwnerApp();
        if (appData == null) {
            throw new NullPointerException("appData == null");
        }

        // The name joins linkedTo with the owner collection's hash code, so each owner collection
        // gets its own value collection.
        String collName = linkedTo + "_" + StringUtils.asString(dataObject.getOwnerCollection().hashCode());
        XoneDataCollection collection;
        try {
            // GetCollection throws QueryColumn when no collection has that name, and only then is
            // one created from the template.
            collection = appData.GetCollection(collName);
        } catch (QueryColumn ex) {
            collection = createCollectionFromTemplate(appData, collName);
        }
        // The contents are replaced on every call, so an edited value list is picked up on the
        // next resolve.
        this.fillCollection(collection, mapValuesArray);
        return collection;
    }

    @Override
    public void invokeMethod(Object[] parameters, boolean isJavascriptMethod) {
        //Nada.
    }

    @Override
    public void executeScript(String script, String callLocation, boolean sensitive) {
        // A linked field runs no scripts of its own, like invokeMethod and invokeFunction
    }

    /**
     * Forwards to ListEventHandler.onItemSelected with the given value.
     */
    @Override
    public void scrollToIndex(int y) {
        ListEventHandler.onItemSelected(this, y);
    }
}
