/*
 * Shows one property's content collection as an expandable list: each row of the collection is a
 * group, and the rows of a nested child content are that group's children. createView stores the
 * owner object, layout node and sizes, then setupView reads the property's and collection's
 * attributes, builds the toolbar, footer and an ExpandableContentAdapter, and starts a
 * ContentLoader. Later Refresh calls only recompute size, edit mode and visibility through
 * rebuildLayout and applyEditMask. Loads go through loadTask, and a newer request cancels the
 * running one and retries on uiHandler. Expanding a group loads its children with
 * LoadCollectionTask and then runs the group object's onexpand node, while clicks open editors,
 * run selection or row-method nodes, or fire script callbacks.
 */
package com.pelvera.android.framework.views;

import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;

import collections.CollectionHelper;

import app.data.ExpandableContentAdapter;

import app.pelmevio.EditInPelmeVio;

import app.data.KeyValue;

import app.data.AttributeUtils;
import app.data.BoxStyle;
import app.data.FieldStyle;

import app.task.ViewUtils;

import app.task.ContentLoader;
import app.task.ExecuteNodeTask;
import app.task.LoadCollectionTask;

import app.list.CachedListItem;
import app.list.ContentPropertyUtils;

import app.events.BindingList;

import app.fields.FieldHelper;

import layout.LayoutNode;
import layout.ViewLayout;

import config.ConfigSource;

import dialogs.DialogFactory;

import activitysupport.ErrorReporter;

import tasks.AsyncTaskRunner;
import threading.UiThreadRunner;


import utils.NumberUtils;
import utils.StringUtils;

import helpers.BitmapLoader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.ResDrawables;
import com.pelvera.android.framework.ResIds;
import com.pelvera.android.framework.ResLayouts;
import com.pelvera.android.framework.ResStrings;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventOnChildClick;
import com.pelvera.android.script.events.EventOnParentClick;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Future;

import activitysupport.ScreenController;
import activitysupport.AppContext;
import activitysupport.Cancelable;
import activitysupport.ExpandableItem;

import activitysupport.ObjectListView;
import activitysupport.PropertyDescriptor;
import activitysupport.WebInteractionListener;
import activitysupport.XmlNode;
import activitysupport.XmlNodeList;

import xone.runtime.core.XoneDataObject;

/**
 * The list is its own ObjectListView and WebInteractionListener. The adapter and load tasks
 * receive it and call back through the getters and setters near the end. Screen, handler and web
 * view queries are passed on to parentContent, and script calls go to the selectedView row. All
 * state lives in public fields written by createView, Refresh, setupView and those setters.
 */
@ScriptAllowed
public final class XOneContentExpandable extends ExpandableListView implements AdapterView.OnItemClickListener,View.OnClickListener, 
AdapterView.OnItemLongClickListener,ObjectListView,Cancelable,IXoneView,WebInteractionListener,NestedScrollingChild {

    /**
     * Name of the owner object's property being shown. Its "contents" attribute gives contentName,
     * and the name is also the view tag and the "prop" value put in every handler message.
     */
    public String propName;
    public String contentName;
    public WebInteractionListener parentContent;
    public String mask;
    /**
     * Numeric action mask. It is 255 when neither the property mask nor the collection editmask is
     * given, or when the property mask is not a number. buildMenuItems tests its 512, 2 and 4
     * bits.
     */
    public int editMask;
    /**
     * Owner object whose property this list shows. setupView and Refresh replace a CachedListItem
     * with the object its key finds in the item's owner collection.
     */
    public IXoneObject dataObject;
    public PropertyDescriptor cssItem;
    /**
     * createView and Refresh store their parentWidth and parentHeight arguments here, while width
     * and height receive their cellWidth and cellHeight arguments.
     */
    public int cellWidth;
    public int cellHeight;
    public int height;
    public int width;
    public int widthSpec;
    public int heightSpec;
    /**
     * Page size handed to each ContentLoader; it comes from "records-limit" and defaults to 20.
     */
    public int recordsLimit;
    /**
     * Set from outside through setRecordsEof. When true after a load, setRowVisible shrinks and
     * hides the footer instead of showing it.
     */
    public boolean recordsEof;
    public boolean listViewRefreshing;
    public LinearLayout footerView;
    public boolean showSelectedItem;
    /**
     * Adapter row to highlight, or -1 for none; the value excludes header rows.
     */
    public int selectedIndex;
    public boolean showNoData;
    public String noDataText;
    public int noDataFontSize;
    public boolean showLoading;
    public String loadingText;
    public boolean allowCollapse;
    public boolean allowExpand;
    public boolean autoCollapse;
    public boolean autosave;
    /**
     * Holds the forEditing argument. When false it is recomputed from ViewUtils.isReadOnly, and it
     * must be false for editMode to gain bit 0x01.
     */
    public boolean needsLayout;
    /**
     * Written through setLastIndexObjectView; a value of 0 makes setRowVisible show the no-data
     * text.
     */
    public int lastIndex;
    public EditInPelmeVio actionHandler;
    public boolean created;
    public String cellBackgroundImage;
    /**
     * 1 when a toolbar header was added, else 0. A list position minus this value gives the
     * collection index.
     */
    public int headerCount;
    /**
     * Row picked by the last long press: its view tag, or its index when the tag is null or empty.
     * The edit, view and delete menu actions all read it.
     */
    public Object pendingDeleteId;
    public ExpandableContentAdapter adapter;
    public String[] macros;
    /**
     * Bit 0x01 marks the list as not read-only and bit 0x02 comes from "allow-view"; isEditable
     * needs either bit.
     */
    public int editMode;
    /**
     * Result of the latest ContentLoader or more-records load; cancelPendingLoad checks and
     * cancels it.
     */
    public Future loadTask;
    /**
     * The retry posted on uiHandler while a load was still running. It is removed before another
     * is posted, so only the latest retry remains.
     */
    public Runnable pendingRunnable;
    public Handler uiHandler;
    public LayoutNode contentLayout;
    public LayoutNode rowLayout;
    /**
     * Row view last activated. Scripting calls, intents and selection queries are passed on to it
     * when it is an ObjectListView.
     */
    public View selectedView;
    /**
     * Name and source collection of the child content whose rows fill each group; setupView sets
     * both from the collection's "contents" nodes.
     */
    public String childContentName;
    public String childSrc;
    /**
     * Used for nested scrolling only below Lollipop; newer platforms use the View methods
     * directly.
     */
    public final NestedScrollingChildHelper nestedScrollHelper = new NestedScrollingChildHelper(this);

    /**
     * Only creates the bare list. createView or Refresh must run before use, since setupView reads
     * contentLayout, parentContent and dataObject, which stay null until then.
     */
    public XOneContentExpandable(Context context) {
        super(context);
    }

    /**
     * Falls back to printing the stack trace when the parent content reports no activity.
     */
    @Override
    public void showError(Throwable e) {
        ErrorReporter host = getXoneActivity();
        
        if(host==null) {
            e.printStackTrace();
        } else {
            host.showError(e);
        }
    }
    
    public String getStringResource(int resId) {
        return getResources().getString(resId);
    }

    /**
     * Builds the whole view from the stored fields. It throws when app data, the child content
     * name or the collection's view layout is absent. Because created turns true only as the last
     * step, any exception leaves it false and the next Refresh goes through createView again.
     */
    private void setupView() {
        // Kept false until every step below has succeeded; Refresh checks it to choose a full
        // build.
        created = false;
        setBackgroundColor(Color.TRANSPARENT);
        setDivider(null);
        setDividerHeight((int) Utils.dpToPixels(getContext(), 4));
        setSelector(ResDrawables.listSelector);
        setTextFilterEnabled(false);
        setOnItemClickListener(this);        
        setOnItemLongClickListener(this);
        // The four group and child listeners are routed to public methods further down, so scripts
        // and other code can call the same handlers.
        setOnGroupExpandListener((groupPosition) -> {
            onGroupExpanded(groupPosition);
        });
        
        setOnChildClickListener((parent, view, groupPosition, childPosition, id) -> onChildClicked(parent, view, groupPosition, childPosition, id));

        setOnGroupClickListener((parent, view, groupPosition, id) -> onGroupClicked(parent, view, groupPosition, id));
        
        setOnGroupCollapseListener((groupPosition) -> {
            onGroupCollapsed(groupPosition);
        });        
        setCacheColorHint(0);
        setGroupIndicator(null);
        setNestedScrollingEnabled(true);

        AppContext appContext = xoneApp.getInstance();

        IXoneObject object = getDataObject();
        
        // A cached list item stands for a row; use the real object from its collection
        if(object instanceof CachedListItem) {
            // Only String, Integer and Long keys are resolved; any other key type leaves the
            // cached item in dataObject.
            Object key = ((CachedListItem) object).getKey();
            
            if(key instanceof String) {
                dataObject = getDataObject().getOwnerCollection().get((String) key);
            } else if(key instanceof Integer) {
                dataObject = getDataObject().getOwnerCollection().get(((Integer) key).intValue());
            } else if(key instanceof Long) {
                dataObject = getDataObject().getOwnerCollection().get((long) key);
            }
        }
        
        String prop = contentLayout.getPropertyNode().getName();
        boolean isHidden = contentLayout.isHidden();
        
        // A forEditing value of true is kept as is; only a false one is recomputed from the
        // read-only check.
        if(!needsLayout) {
            needsLayout = ViewUtils.isReadOnly(getDataObject(), contentLayout, prop);
        }
       
        ViewUtils.applyLayoutAttributes(this, getDataObject(), prop, width, height, cellWidth, cellHeight, widthSpec, heightSpec);

        // Width and height default to "100%". Width is parsed against the width and cellWidth
        // fields, and height against height and cellHeight.
        String sizeDim = AttributeUtils.getOrDefault(getDataObject().FieldPropertyValue(prop, "width"), "100%");
        int parsedWidth = Utils.parseDimension(getContext(), sizeDim, appContext.getThemeId(), width, cellWidth);

        sizeDim = AttributeUtils.getOrDefault(getDataObject().FieldPropertyValue(prop, "height"), "100%");
        int parsedHeight = Utils.parseDimension(getContext(), sizeDim, appContext.getVersionCode(), height, cellHeight);        
        // The parsed height is capped at the height field, so a parsed 800 with height 600 gives
        // 600, while the width is kept as parsed.
        int actualHeight = (parsedHeight > height) ? height : parsedHeight;
        int actualWidth = parsedWidth;
        int editMode = 0;
        
        // A zero or negative width is replaced by 100% of cellWidth.
        if(!(actualWidth>0)) {
            sizeDim = "100%";
            actualWidth = Utils.parseDimension(getContext(), sizeDim, appContext.getThemeId(), cellWidth, cellWidth);
        }
        
        // A zero or negative height falls back on the "lines" attribute, which defaults to 10.
        // Fewer than 10 lines take 50% of cellHeight, so "4" gives half; 10 or more take all of
        // it. The local height hides the field here.
        if(!(actualHeight>0)) {
            int height = Utils.parseIntOrDefault(getDataObject().FieldPropertyValue(prop, "lines"), 10);
            sizeDim = (height<10) ? "50%" : "100%";
            actualHeight = Utils.parseDimension(getContext(), sizeDim, appContext.getVersionCode(), cellHeight, cellHeight);            
        }
        
        // Local editMode starts at 0 and is copied into the field further down, before
        // createToolbar reads it.
        if(!needsLayout)
            editMode = editMode | 0x01;
        
        if(StringUtils.parseBoolean(getDataObject().FieldPropertyValue(prop, "allow-view"), false))
            editMode = editMode | 0x02;

        // Existing layout params are reused and only resized. Otherwise new AbsListView params are
        // created, with both sizes passed through applySizeSpec with the stored specs.
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        
        if(layoutParams==null) {
            layoutParams = new AbsListView.LayoutParams(
                Utils.applySizeSpec(actualWidth, widthSpec),
                Utils.applySizeSpec(actualHeight, heightSpec)
            );
        } else {
            layoutParams.width = Utils.applySizeSpec(actualWidth, widthSpec);
            layoutParams.height = Utils.applySizeSpec(actualHeight, heightSpec);
        }
        
        setLayoutParams(layoutParams);
        setTag(prop);
        // Every later message, retry and post in this class goes through this handler, taken from
        // the parent content.
        uiHandler = parentContent.getUiHandler();
        propName = prop;
        contentName = getContentsName(getDataObject(), propName);
        macros = getMacros(getDataObject(), propName);
        this.editMode = editMode;
        mask = getDataObject().FieldPropertyValue(propName, "mask");
        // Handles the taps on XOneButton rows in onClick.
        actionHandler = new EditInPelmeVio(getBaseActivity(), uiHandler);
        IXoneCollection collection = getDataObject().Contents(contentName);
        // The no-data and loading settings come from CollectionHelper merging the property and the
        // collection. show-no-data and show-loading default to true, and the texts to whatever the
        // merge returns.
        showNoData = StringUtils.parseBoolean(
            CollectionHelper.getMergedPropertyValue(
                propName, 
                "show-no-data", 
                getDataObject(), 
                collection
            ), true
        );
        
        noDataText = CollectionHelper.getMergedPropertyValue(propName, "no-data-text", getDataObject(), collection);
        noDataFontSize = NumberUtils.toInt(CollectionHelper.getMergedPropertyValue(propName, "no-data-fontsize", getDataObject(), collection), 0);
        showLoading = StringUtils.parseBoolean(CollectionHelper.getMergedPropertyValue(propName, "show-loading", getDataObject(), collection), true);
        loadingText = CollectionHelper.getMergedPropertyValue(propName, "loading-text", getDataObject(), collection);
        cellBackgroundImage = getDataObject().Contents(contentName).CollPropertyValue("cell-imgbk");
        autoCollapse = StringUtils.parseBoolean(getDataObject().FieldPropertyValue(propName, "auto-collapse"), true);
        allowExpand = StringUtils.parseBoolean(getDataObject().FieldPropertyValue(propName, "allow-expand"), true);
        allowCollapse = StringUtils.parseBoolean(getDataObject().FieldPropertyValue(propName, "allow-collapse"), true);
        autosave = StringUtils.parseBoolean(getDataObject().FieldPropertyValue(propName, "autosave"), false);

        // With no property mask, the collection's "editmask" is used. An empty one gives 255;
        // otherwise the text becomes mask and is parsed, and a non-numeric text leaves editMask at
        // its earlier value. A property mask that is not a number gives 255.
        if(TextUtils.isEmpty(mask)) {
            String editMaskText = collection.CollPropertyValue("editmask");
            try {
                if(StringUtils.isNullOrEmpty(editMaskText)) {
                    this.editMask = 255;
                } else {
                    this.mask = editMaskText;
                    this.editMask = Integer.parseInt(editMaskText);
                }
            } catch(NumberFormatException nfe) {
            }
        } else {
            try {
                this.editMask = Integer.parseInt(this.mask);
            } catch(NumberFormatException nfe) {
                this.editMask = 255;
            }
        }

        // Replaces the 4 dp default divider set at the start with the property's divider image or
        // color.
        applyDivider();
                
        // "start-from-bottom" stacks rows from the bottom and always scrolls to new rows.
        if(StringUtils.parseBoolean(collection.CollPropertyValue("start-from-bottom"), false)) {
            setStackFromBottom(true);
            setTranscriptMode(TRANSCRIPT_MODE_ALWAYS_SCROLL);
        }
       
        showSelectedItem = StringUtils.parseBoolean(collection.CollPropertyValue("show-selected-item"), false);

        // Without "show-selected-item" the selector is transparent and no choice mode is set,
        // although "cell-selected-bgcolor" below can still set a selector.
        if(!showSelectedItem) {
            ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
            setSelector(colorDrawable);
            setChoiceMode(CHOICE_MODE_NONE);
        }
        
        // The start index, default 0, applies only when a selection node exists for the content
        // and selected items are shown; otherwise the selection is -1.
        int startIndex = 0;
        startIndex = NumberUtils.toInt(collection.CollPropertyValue("selected-item-start-index"), startIndex);
        selectedIndex = (ContentPropertyUtils.findSelectionNode(getDataObject(), contentName)!=null && showSelectedItem) ? startIndex : -1;
        recordsLimit = Utils.parseIntOrDefault(collection.CollPropertyValue("records-limit"), 20);
        // A toolbar becomes the single header row, so headerCount is 1 and every list position is
        // one past its collection index.
        View toolbarView = createToolbar(getDataObject().Contents(contentName));

        if(toolbarView!=null) {
            addHeaderView(toolbarView);
            headerCount = 1;
        } else {
            headerCount = 0;
        }
        
        // The footer is added as not selectable, so taps on it give no item click.
        if(StringUtils.parseBoolean(collection.CollPropertyValue("show-footer"), true)) {
            addFooterView(createFooterView(), null, false);  
        }

        // The first "contents" node of the collection is the default child content. Any later node
        // with viewmode "expanview" replaces it, so with nodes A, B(expanview) and C(expanview)
        // the child is C.
        XmlNodeList contentsNode = collection.GetNodeList("contents");
         
        int nodesCount = contentsNode.count();
        int i;

        if(nodesCount>0) {
            XmlNode node = contentsNode.get(0);
            childContentName = node.getAttribute("name");
            childSrc = node.getAttribute("src");

            for(i=0;i<nodesCount;i++) {
                if(TextUtils.equals("expanview", contentsNode.get(i).getAttribute("viewmode"))) {
                    childContentName = contentsNode.get(i).getAttribute("name");
                    childSrc = contentsNode.get(i).getAttribute("src");
                }
            }
        }
        
        // Collects the names of "prop" nodes whose "contents" attribute equals the child content
        // name.
        XmlNodeList propsNode = collection.GetNodeList("prop");       
        ArrayList childPropList = new ArrayList();
        nodesCount = propsNode.count();
        String nodeName, nodeContents;
        
        // Properties that belong to the child content are left out of the group layout
        for(i=0;i<nodesCount;i++) {
            XmlNode propNode = propsNode.get(i);   
            nodeName = propNode.getAttribute("name");
            nodeContents = propNode.getAttribute("contents");
            
            if(!TextUtils.isEmpty(nodeName) && !TextUtils.isEmpty(nodeContents) && nodeContents.equals(childContentName)) {
                childPropList.add(nodeName);
            }
        }
        
        // These checks come after the toolbar and footer are added, so a failure leaves those
        // views attached while created stays false.
        IXoneApp appData = xoneApp.getAppData();
        
        if(appData==null) {
            throw new NullPointerException("appData is not loaded yet");
        }
        
        if(TextUtils.isEmpty(childContentName)) {
            throw new IllegalArgumentException("No child content found for expandable content "+propName);
        }
                
        ViewLayout layout = collection.getViewLayout();
            
        if(layout==null) {
            throw new NullPointerException("View layout data not found for collection "+collection.getName());
        }
        
        // Selects layout variant 4 of the collection's view layout; onGroupExpanded takes the same
        // variant for the child rows.
        layout = layout.getLayout(4);

        // Each child property is excluded from this layout object before the group row layout is
        // read from it.
        nodesCount = childPropList.size();
        
        for(i=0;i<nodesCount;i++) {
            String childPropName = (String) childPropList.get(i);
            layout.excludeProperty(childPropName);  
        }        
            
        // The group rows use the first named row layout, replaced by its flattened form when that
        // form reports itself valid.
        LayoutNode groupLayout = layout.getRowLayouts().getNode(layout.getRowLayouts().getNames().get(0));
        LayoutNode flatLayout = ViewLayout.flatten(groupLayout);

        // Use the flattened layout only when it is valid
        if(flatLayout.isValid()) {
            groupLayout = flatLayout;
        }
        
        this.rowLayout = groupLayout;
        
        // In-row editing is read separately for groups, from the owner's property, and for
        // children, from the collection's child contents field.
        boolean editInRow = StringUtils.parseBoolean(getDataObject().FieldPropertyValue(prop, "edit-inrow"), false);
        boolean editInRowChild = StringUtils.parseBoolean(collection.FieldPropertyValue(childContentName, "edit-inrow"), false);
        
        // Child rows come from the application collection named by the chosen node's "src"
        // attribute.
        IXoneCollection childSource = appData.GetCollection(childSrc);       
        
        // The adapter receives the computed sizes, the starting selection and this list, which it
        // uses as the ObjectListView for callbacks.
        adapter = new ExpandableContentAdapter
        (
            getContext(), collection, 
            groupLayout, this,
            childSource,            
            editInRow,
            editInRowChild,
            selectedIndex,
            actualWidth, actualHeight, 
            cellWidth, cellHeight, 
            widthSpec, heightSpec
        );

        setAdapter(adapter);
        
        if(cssItem instanceof BoxStyle) {
            AttributeUtils.applyBoxStyle(appContext.getUserAgent(), appContext.getAppFilesPath(), this, (BoxStyle) cssItem);
        }
            
        // "autocreatefill", default true, starts the first load right away; otherwise the footer
        // is hidden until a load is requested.
        if(StringUtils.parseBoolean(collection.CollPropertyValue("autocreatefill"), true)) {
            loadRecords(null, false);
        } else {
            getFooterView().setVisibility(View.GONE);
        }

        // A color string that Color.parseColor rejects is only printed, and the earlier selector
        // stays.
        try {
            String strColor = getDataObject().Contents(contentName).CollPropertyValue("cell-selected-bgcolor");
            if(!TextUtils.isEmpty(strColor)) {
                ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor(strColor) );                
                setSelector(colorDrawable);
            } 
        } catch(Exception e) {
            e.printStackTrace();
        }
        
        // Visibility follows the layout node's hidden flag on each full build.
        if(isHidden) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }
        
        this.created = true;
    }
    
    /**
     * The divider image wins over the divider color; with neither, the divider is removed.
     * "divider-height" defaults to 4 and is taken as dp, so "2" becomes 2 dp in pixels.
     */
    public final void applyDivider() {
        Drawable drawable = null;
        int height = NumberUtils.toInt(getDataObject().FieldPropertyValue(propName, "divider-height"), 4);
        
        drawable = getDividerBackgroundImage();
        
        if(drawable==null)
            drawable = getDividerBackgroundColor();        
        
        setDivider(drawable);
        setDividerHeight((int) Utils.dpToPixels(getContext(), height));
    }
    
    /**
     * Returns null when "divider-color" is empty; a value StringUtils cannot parse yields color 0.
     */
    private Drawable getDividerBackgroundColor() {
        String strColor = getDataObject().FieldPropertyValue(propName, "divider-color");
        
        if(TextUtils.isEmpty(strColor)) {
            return null;
        }
        
        Integer color = StringUtils.parseColor(strColor, 0);
                
        return new ColorDrawable(color);
    }
    
    /**
     * Returns null at each failing step (no attribute, no resolved path, no bitmap), which lets
     * applyDivider try the color instead.
     */
    private Drawable getDividerBackgroundImage() {
        String strImage = getDataObject().FieldPropertyValue(propName, "divider-background");
        
        if(TextUtils.isEmpty(strImage)) {
            return null;
        }
                
        AppContext appContext = xoneApp.getInstance();        
        String imagePath = Utils.getImagePath(appContext.getUserAgent(),appContext.getAppFilesPath(), strImage, false, 2);        
        
        if(TextUtils.isEmpty(imagePath)) {
            return null;
        }
                
        // Both sizes are passed as 0 to BitmapLoader.loadBitmap.
        Bitmap bitmap = BitmapLoader.loadBitmap(imagePath, 0, 0, false);
        
        if(bitmap==null) {
            return null;
        }
                
        return new BitmapDrawable(getResources(), bitmap);
    }
    
    /**
     * Returns the toolbar to add as header, or null when "show-toolbar" is false or any step
     * throws. When applyEditMask calls it again the result is dropped, so only the restyle and
     * button states applied to a toolbar found through findViewById take effect.
     */
    public final View createToolbar(IXoneCollection content) {
        try {
            if(!StringUtils.parseBoolean(content.CollPropertyValue("show-toolbar"), true)) {
                return null;
            }

            View toolbarView = findViewById(ResIds.toolbar);
            
            // Its own toolbar, a LinearLayout of the toolbar id: the list screen's is a RelativeLayout.
            if(toolbarView==null)
                toolbarView = View.inflate(getContext(), ResLayouts.expandableToolbar, null);
            
            applyToolbarStyle(content, toolbarView);

            // Both buttons send clicks to onClick, which tells them apart by id.
            View btnRefresh = (ImageButton) toolbarView.findViewById(ResIds.refreshButton);
            
            if(btnRefresh!=null) {
                btnRefresh.setOnClickListener(this);
                
                // The refresh button is shown unless "show-toolbar-icon-refresh" is false.
                if(StringUtils.parseBoolean(content.CollPropertyValue("show-toolbar-icon-refresh"), true))
                    btnRefresh.setVisibility(View.VISIBLE);
                else
                    btnRefresh.setVisibility(View.GONE);
            }
                        
            View btnNew = (ImageButton) toolbarView.findViewById(ResIds.newButton);
            
            if(btnNew!=null) {
                btnNew.setOnClickListener(this);
                
                // The new button needs editMode bit 0x01. An empty mask then defers to
                // "show-toolbar-icon-new" (default true); a non-empty mask shows the button only
                // when Utils.hasMaskFlag reports flag 1.
                if((editMode & 1)>0) {
                    if(StringUtils.isNullOrEmpty(mask)) {
                        if(StringUtils.parseBoolean(content.CollPropertyValue("show-toolbar-icon-new"), true))
                            btnNew.setVisibility(View.VISIBLE);
                        else
                            btnNew.setVisibility(View.GONE);
                    } else if(Utils.hasMaskFlag(mask, 1)) {
                        btnNew.setVisibility(View.VISIBLE);
                    } else {
                        btnNew.setVisibility(View.GONE);
                    }
                } else {
                    btnNew.setVisibility(View.GONE);
                } 
            }
                
            return toolbarView;
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Paints the toolbar as a top-to-bottom gradient with rounded corners and a stroke, and sets
     * its gravity from "toolbar-align" (left by default). Any failure, including a toolbar that is
     * not a LinearLayout, is shown through the activity or printed.
     */
    public final void applyToolbarStyle(IXoneCollection content, View toolbarView) {
        if(toolbarView==null)
            return;

        try {            
            String colorText;
            Vector colorValues = new Vector();
            String colors = content.CollPropertyValue("toolbar-bgcolor");
            String foreColor = content.CollPropertyValue("toolbar-forecolor");
            String align = AttributeUtils.getOrDefault(content.CollPropertyValue("toolbar-align"), "left");
            // Corner radius is fixed at 4 pixels; "toolbar-border-width" defaults to 2 pixels.
            int roundedRadius = 4;
            int borderSize = Utils.parseIntOrDefault(content.CollPropertyValue("toolbar-border-width"), 2);
        
            String[] colorsToApply;
            
            // Without "toolbar-bgcolor" the app's settings decide: a plain toolbar is white,
            // otherwise the app's comma-separated gradient list is used.
            if(TextUtils.isEmpty(colors)) {
                if(xoneApp.getInstance().usePlainToolbar()) {
                    colorsToApply = new String[] {"#FFFFFF"};
                } else {
                    colorsToApply = xoneApp.getInstance().getToolbarGradient().split(",");
                }
            } else {
                colorsToApply = colors.split(",");
            }
            
            // The stroke uses the app's border color unless "toolbar-forecolor" is set.
            int border = xoneApp.getInstance().getToolbarBorderColor();
                        
            if(!TextUtils.isEmpty(foreColor))
                border = Color.parseColor(foreColor);
            
            int i = 0;
            int c;
                        
            // Colors are parsed in order, and the first bad one stops the loop and adds white, so
            // "#FF0000,bad,#0000FF" gives red then white.
            try {
                c = colorsToApply.length;
            
                for(i=0;i<c;i++) {
                    colorText = colorsToApply[i];
                    colorValues.add(Color.parseColor(colorText));
                }
            } catch(Exception ex) {
                colorValues.add(Color.WHITE);
            }            
            
            if(colorValues.isEmpty()) {
                colorValues.add(Color.WHITE);                
            }
            
            // A gradient gets at least two colors. A single color is paired with the app's
            // gradient end color, or with itself when that is empty, so "#112233" alone paints a
            // flat fill.
            if(colorValues.size()==1) {
                if(TextUtils.isEmpty(xoneApp.getInstance().getToolbarGradientEnd())) {
                    colorValues.add((Integer) colorValues.get(0));
                } else {
                    colorValues.add(Color.parseColor(xoneApp.getInstance().getToolbarGradientEnd()));
                }
            }
            
            int[] cList = new int[colorValues.size()];
            
            for(i=0;i<colorValues.size();i++) {
                c = (Integer) colorValues.get(i);
                cList[i] = c;
            }              
            
            // Only "center" and "right" are matched; any other value aligns to the start.
            if(TextUtils.equals(align, "center"))
                ((LinearLayout) toolbarView).setGravity(Gravity.CENTER);
            else if(TextUtils.equals(align, "right"))
                ((LinearLayout) toolbarView).setGravity(Gravity.END);
            else
                ((LinearLayout) toolbarView).setGravity(Gravity.START);
            
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, cList);
            // Both the per-corner radii and the single radius are set to the same 4 pixels.
            gradientDrawable.setCornerRadii(new float[] { roundedRadius, roundedRadius, roundedRadius, roundedRadius, roundedRadius, roundedRadius, roundedRadius, roundedRadius });
            gradientDrawable.setCornerRadius(roundedRadius);
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setStroke(borderSize, border);
            toolbarView.setBackground(gradientDrawable);
            // Padding equal to the stroke width keeps the buttons inside the border.
            toolbarView.setPadding(borderSize,borderSize,borderSize,borderSize);
        } catch(Exception e) {
            XoneBaseActivity contentBase = getActivity();
            
            if(contentBase!=null) {
                contentBase.showError(e);
            } else {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Confirmation for deleting the row held in pendingDeleteId; Yes goes to onDeleteConfirmed and
     * No only dismisses.
     */
    private void showDeleteDialog() {
        XoneBaseActivity contentBase = getActivity();
        AlertDialog.Builder builder = DialogFactory.createBuilder(getContext(), xoneApp.getInstance().getSessionId());
        
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(ResStrings.deleteItem);
        builder.setMessage(ResStrings.deleteConfirmation);
        builder.setPositiveButton(ResStrings.yes, (dialog, which) -> {
            onDeleteConfirmed(dialog, which);
        });
        builder.setNegativeButton(ResStrings.no, (dialog, which) -> {
            dismissDialog(dialog, which);
        });
        
        AlertDialog dialog = builder.create();
        dialog.setOwnerActivity(contentBase);
        dialog.show();
    }
    
    /**
     * A String id is deleted with DeleteItem; any other value is cast to int and removed by index
     * with RemoveItem. On success the id is cleared and applyEditMask reloads the list, while
     * failures are reported through uiHandler. The dialog is dismissed in every case.
     */
    public final void onDeleteConfirmed(DialogInterface dialogInterface, int which) {
        if(pendingDeleteId!=null) {                    
            try {
                IXoneCollection collection = getDataObject().Contents(contentName);       

                if(pendingDeleteId instanceof String) {
                    collection.DeleteItem((String) pendingDeleteId);
                } else {
                    collection.RemoveItem((int) pendingDeleteId);
                }

                pendingDeleteId = null;
                applyEditMask(editMode, mask);
            } catch (Exception e) {
                ErrorReporter.report(uiHandler, "Error", e, getDataObject().getOwnerApp());
            }
        }
        
        dialogInterface.dismiss();  
    }
    
    public static void dismissDialog(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();  
    }
    
    public static void onDialogCancel(DialogInterface dialog) {
    }
    
    /**
     * Stored in footerView, which setRowVisible and getFooterView use; it is neither clickable nor
     * focusable in touch mode.
     */
    private LinearLayout createFooterView() {
        footerView = (LinearLayout) View.inflate(getContext(), ResLayouts.listFooter, null);
        footerView.setClickable(false);
        footerView.setFocusableInTouchMode(false);
        return footerView;
    }

    /**
     * Applies a new edit mode and mask, then reloads. When dataObject is set, it restyles the
     * toolbar and takes a pending "selecteditem" collection variable as the new selection,
     * clearing it so it applies once. It then calls loadRecords with the "refreshindex" variable,
     * which is not cleared. Any exception is shown through showError.
     */
    public void applyEditMask(int mask, String maskEdit) {
        try {
            editMode = mask;
            
            // An empty or non-numeric mask keeps the current editMask.
            if(!TextUtils.isEmpty(maskEdit)) {
                try {
                    editMask = Integer.parseInt(maskEdit);
                } catch(NumberFormatException parseEx) {
                }
            }
            
            if(dataObject!=null) {
                IXoneCollection content = dataObject.Contents(contentName);
                createToolbar(content);
                
                try {
                    Object varSelectedItem = content.getVariables("selecteditem");
                    
                    if(varSelectedItem!=null) {
                        // A String variable such as "3" is parsed to 3, and other values go
                        // through NumberUtils.toIntValue. A parse failure only prints, and the
                        // variable is still cleared.
                        if(varSelectedItem instanceof String) {
                            String strItem = (String) varSelectedItem;
                            
                            try {
                                selectedIndex = Integer.parseInt(strItem);
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            selectedIndex = NumberUtils.toIntValue(varSelectedItem);
                        }

                        content.setVariables("selecteditem", null);
                        adapter.setSelectedIndex(selectedIndex);
                    }

                } catch (Exception e) {
                    Activity activity = getActivity();
                    
                    if(activity instanceof ScreenController) {
                        ((ScreenController) activity).showError(e);
                    } else {
                        e.printStackTrace();
                    }
                }                   
                // The reload is not forced, so a running load is cancelled and this reload is
                // retried later through cancelPendingLoad.
                loadRecords(StringUtils.toStringOrNull(content.getVariables("refreshindex")), false);
            }
        } catch(Exception e) {
            showError(e);
        }
    }    
    
    /**
     * Each menu item is a map whose "title" fills text1; -1 means no item starts checked.
     */
    public final void showMenuDialog(List menuItems) {
        AlertDialog.Builder builder = DialogFactory.createBuilder(getContext(), xoneApp.getInstance().getSessionId());
        builder.setTitle(ResStrings.options);
        SimpleAdapter menuListAdapter = new SimpleAdapter(getContext(), 
                menuItems, 
                ResLayouts.menuItem,
                new String[] {"title"},
                new int [] {android.R.id.text1});

        builder.setSingleChoiceItems(menuListAdapter, -1, (dialog, item) -> {
            onMenuChoice(dialog, item);
        });
        
        builder.setOnCancelListener((dialog) -> {
            onDialogCancel(dialog);
        });

        Dialog alert = builder.create();
        alert.setOwnerActivity(getActivity());
        alert.show();
    }
    
    /**
     * The chosen map is read back from the dialog's own list adapter, since the menu list itself
     * is not kept.
     */
    public final void onMenuChoice(DialogInterface dialog, int position) {
        try {
            AlertDialog alertDialog = (AlertDialog) dialog;
            ListView listView = alertDialog.getListView();
            SimpleAdapter adapter = (SimpleAdapter) listView.getAdapter();
            onMenuItemSelected(adapter, position);
            dialog.dismiss();
        } catch(Exception e) {
            showError(e);
        }
    }
    
    /**
     * Offers view, edit and delete in that order, each only when isEditable holds and its editMask
     * bit is set. With the default 255, bits 2 and 4 are set but 512 is not, so only edit and
     * delete appear.
     */
    private List buildMenuItems() {
        List listItems = new ArrayList();
    
        if(isEditable() && (editMask & 512)>0) {
            addMenuItem(listItems, getStringResource(ResStrings.viewItem), 512);
        }
        
        if(isEditable() && (editMask & 2)>0) {
            addMenuItem(listItems, getStringResource(ResStrings.editItem), 2);
        }
        
        if(isEditable() && (editMask & 4)>0) {
            addMenuItem(listItems, getStringResource(ResStrings.deleteItem), 4);
        }    
        
        return listItems;
    }

    /**
     * The "mask" entry is the action code onMenuItemSelected switches on.
     */
    private static void addMenuItem(List listItems, String title, int mask) {
        Map<String,Object> map = new HashMap<String, Object>();
        map.put("title", title);
        map.put("mask", mask);
        listItems.add(map);
    }

    /**
     * Codes 2 and 512 both open the editor on pendingDeleteId, code 4 asks for deletion, and any
     * other code is ignored.
     */
    public void onMenuItemSelected(SimpleAdapter adapter,int position) {
        Map<String,Object> map = (Map<String, Object>) adapter.getItem(position);
        Integer lActionMask = (Integer) map.get("mask");
        
        if(lActionMask==null)
            return;
        
        int actionMask = lActionMask.intValue();
        
        switch(actionMask) {
            case 2:
                openEditor(pendingDeleteId);                    
                break;

            case 4:
                showDeleteDialog();
                break;       
                
            case 512:
                openEditor(pendingDeleteId);
                break;
                
        }
    }
    
    /**
     * A String index finds the row by id. Any other value is cast to int and used as a position,
     * and a failing cast or lookup is shown and yields null.
     */
    public final IXoneObject getRowObject(Object index) {
        try {
            IXoneCollection collection = getDataObject().Contents(contentName);
            
            if(collection==null)
                return null;
                
            IXoneObject object = null;

            if(index instanceof String) {
                Object objectId = (String) index;
                object = collection.get((String) objectId);
            } else {
                Object objectId = (int) index;
                object = collection.get((int) objectId);
            }

            return object;
        } catch(Exception e) {
            showError(e);
            return null;
        }
    }
    
    /**
     * index is a list position, and subtracting headerCount gives the row, so position 3 under a
     * toolbar selects row 2 when no id is given. After choosing the row it may reset the
     * "row-selected" flags, then asks the UI to refresh.
     */
    private void selectRow(int index, Object objectId) {
        try {
            if(showSelectedItem) {
                selectedIndex = index - headerCount;             
                adapter.setSelectedIndex(selectedIndex);
            } else {
                adapter.setSelectedIndex(-1);
            }
        
            IXoneCollection content = getDataObject().Contents(contentName);
            
            if(content==null)
                return;
            
            IXoneObject object = null;

            if(objectId==null || ((objectId instanceof String) && TextUtils.isEmpty((String) objectId))) {
                object = content.get(index - headerCount);  
            } else {
                if(objectId instanceof String) {
                    object = content.get((String) objectId);
                } else {
                    object = content.get((int) objectId);
                }
            }
            
            if(object==null)
                return;

            // When the collection's "row-selected" prop node has a true attribute, every other row
            // is set to 0 and the chosen one to 1, so at most one row carries the flag.
            XmlNode nodeRow = content.getProperties().createElement("prop", "row-selected", true);
                    
            if(nodeRow!=null) {
                String prop = nodeRow.getAttribute("name");
                String rowSelected = content.FieldPropertyValue(prop, "row-selected");
                    
                if(StringUtils.parseBoolean(rowSelected, false)) {
                    for(int i=0;i<content.getCount();i++) {
                        if(content.get(i)!=object) {
                            IXoneObject objectItem = content.get(i);
                            objectItem.put(prop, 0L);
                        }
                    }
                
                    object.put(prop, 1L);
                }
            }
            
            sendUiRefresh();
        } catch(Exception e) {
            showError(e);
        }
    }
    
    /**
     * Any exception from Contents becomes null, so callers only test for null.
     */
    private static IXoneCollection contentsOrNull(IXoneObject dataSourceObject,String contentName) {
        try {
            return dataSourceObject.Contents(contentName);
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Reads the property's "contents" name, then the "macros" attribute of that contents node in
     * the owner collection, split on ';', so "a;b" gives ["a","b"]. Empty or failing reads give
     * null.
     */
    public final String[] getMacros(IXoneObject dataObject, String propName) {
        if(dataObject==null || propName==null) {
            return null;
        }
        
        try {
            String contents = dataObject.FieldPropertyValue(propName, "contents");
            String macroList = dataObject.getOwnerCollection().NodePropertyValue("contents", contents, "macros");
            
            if(TextUtils.isEmpty(macroList)) {
                return null;
            }
            
            return macroList.split(";");
        } catch(Exception e) {
            showError(e);
            return null;
        }
    }

    /**
     * Does nothing unless the list is editable. The activity records this view and property first
     * so the result of request 503 can be routed back here. A String item is sent as "ID";
     * anything else is cast to Integer and sent as "index".
     */
    public final void openEditor(Object item) {
        try {        
            if(!isEditable())
                return;

            XoneBaseActivity editorHost = getActivity();    
            editorHost.setSelectedView(this);
            editorHost.setSelectedPropName(propName);
            Intent intent = XoneBaseActivity.createEditIntent(getDataObject().Contents(contentName));
        
            intent.setAction(Intent.ACTION_MAIN);
            intent.putExtra("contentName", contentName);
            intent.putExtra("parentID", parentContent.getXoneActivity().getPendingResult());
            intent.putExtra("saveandquit", true);
            intent.putExtra("maskedit", editMode);
 
            if(item instanceof String) {
                intent.putExtra("ID", (String) item);
            } else {
                intent.putExtra("index", (Integer) item);
            }
        
            editorHost.startActivityForResult(intent, 503);
        } catch(Exception e) {
            showError(e);
        }
    }
    
    /**
     * True when editMode has bit 0x01 or 0x02.
     */
    public boolean isEditable() {
        return ((editMode & 1)>0 || (editMode & 2)>0);
    }

    /**
     * The three getters cast the context without a check, so a context of another type fails where
     * the result is used.
     */
    private <T extends Activity> T getActivity() {
        return (T) getContext();
    }

    private <T extends XoneBaseActivity> T getBaseActivity() {
        return (T) getContext();
    }
    
    public <T extends Activity> T getParentActivity() {
        return (T) getContext();
    }    
    
    /**
     * Runs only when forced or when cancelPendingLoad finds no load in flight; otherwise that call
     * has already posted a retry. Macros are applied to the collection first, and a full load
     * (empty refreshIndex) shows the loading footer before the ContentLoader starts. Failures are
     * shown through the activity or printed.
     */
    public void loadRecords(String refreshIndex, boolean forceRefresh) {
        if(!(forceRefresh || cancelPendingLoad(refreshIndex))) {
            return;
        }
        
        try {   
            CollectionHelper.applyMacros(getDataObject(), getDataObject().Contents(contentName), macros);

            if(TextUtils.isEmpty(refreshIndex)) {
                setRowVisible(0, false);
            }
            
            // The loader's last two flags are the reverse of getMoreRecords, which passes false
            // and true where this passes true and false.
            loadTask = 
                new ContentLoader
                (
                    this, 
                    getDataObject().Contents(contentName), 
                    rowLayout, 
                    adapter, 
                    true,
                    refreshIndex,
                    recordsLimit,
                    false
                ).runSeriallyAsyncTask();           
        } catch(Exception e) {
            Activity activity = getActivity();
            
            if(activity instanceof ScreenController) {
                ((ScreenController) activity).showError(e);
            } else {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Forced load used by the retry, so it never schedules another retry itself.
     */
    public final void reloadContent(String refreshIndex) {   
        loadRecords(refreshIndex, true);
    }
    
    /**
     * Appends the next page without checking or cancelling loadTask; the new future replaces it.
     */
    @Override
    public void getMoreRecords() {
        try {
            loadTask = 
                new ContentLoader
                (
                    this,
                    getDataObject().Contents(contentName), 
                    rowLayout, 
                    adapter, 
                    false,
                    null,
                    recordsLimit,
                    true
                ).runSeriallyAsyncTask();          
        } catch(Exception e) {
            XoneBaseActivity contentBase = (XoneBaseActivity) getParentActivity();
            
            if(contentBase!=null) {
                contentBase.showError(e);
            } else {
                e.printStackTrace();
            }
        }
    }    
    
    /**
     * Returns true when the caller may load now. With no task or a finished one, it drops any
     * posted retry and returns true. With one running, it cancels the task without interrupting
     * it, removes the old retry and sleeps 100 ms on the calling thread, then posts a forced
     * reload 50 ms later and returns false. Calls in quick succession thus end in one reload with
     * the last refreshIndex.
     */
    public boolean cancelPendingLoad(String refreshIndex) {
        if(loadTask==null)
            return true;
        
        if(loadTask.isDone()) {
            if(pendingRunnable!=null) {
                try {
                    uiHandler.removeCallbacks(pendingRunnable);
                } catch(Exception removeException) {
                    removeException.printStackTrace();
                }
            }
            
            pendingRunnable = null;            
            return true;
        }
        
        // cancel(false) lets a task that has already started run on; the posted retry then forces
        // the new load.
        loadTask.cancel(false);
        
        if(pendingRunnable!=null) {
            try {
                uiHandler.removeCallbacks(pendingRunnable);
            } catch(Exception removeException) {
            }
            
            try {
                Thread.sleep(100);
            } catch(Exception sleepEx) {
                sleepEx.printStackTrace();
            }
        }
        
        // Retry the load shortly, once the running task has been cancelled
        pendingRunnable = () -> {
            reloadContent(refreshIndex);
        };
        
        uiHandler.postDelayed(pendingRunnable, 50);
        return false;
    }
    
    /**
     * Option 0 shows the loading state and option 2 only refreshes the adapter. Any other value
     * ends loading: it re-enables the list and then shows the no-data text, hides the footer at
     * end of records, or keeps it for more. The shown selection is restored after the refresh.
     * Errors are only printed.
     */
    @Override
    public void setRowVisible(int option, boolean animate) {
        try {
            switch(option) {
                case 0:
                    // The list is disabled while loading and re-enabled by any option other than 0
                    // and 2.
                    setEnabled(false);
                    View footer = getFooterView();
                    
                    if(footer!=null) {
                        footer.setVisibility(View.VISIBLE);
                        ViewGroup.LayoutParams params = footer.getLayoutParams();
                        
                        if(params!=null) {
                            // -2 is ViewGroup.LayoutParams.WRAP_CONTENT, which undoes the 5-pixel
                            // height set when records ran out.
                            params.height = -2;
                            footer.setLayoutParams(params);
                        }
                        
                        ImageView imageView = (ImageView) footer.findViewById(ResIds.footerImage);
                        
                        if(imageView!=null) {
                            if(showLoading) {
                                imageView.setVisibility(View.VISIBLE);
                                // The image drops from 36 pixels above into place once a second,
                                // repeating until the load ends.
                                Animation animationy = new TranslateAnimation(0.0f, 0.0f, -36,0.0f);
                                animationy.setRepeatCount(Animation.INFINITE);
                                animationy.setDuration(1000);
                                imageView.setAnimation(animationy);
                            } else {
                                imageView.setVisibility(View.GONE);
                            }
                        }
                                                
                        TextView textView = (TextView) footer.findViewById(ResIds.footerText);
                        
                        if(textView!=null) {
                            if(showLoading) {
                                textView.setVisibility(View.VISIBLE);
                                
                                if(!TextUtils.isEmpty(loadingText))
                                    textView.setText(loadingText);
                                else
                                    textView.setText(ResStrings.loading);
                            } else {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }                    
                    
                    adapter.notifyDataSetChanged();
                    break;
                
                default:
                    setEnabled(true);
                    footer = getFooterView();
                    
                    // Without a footer, only the data refresh and the selection remain.
                    if(footer==null) {
                        adapter.notifyDataSetChanged();
                        
                        if(selectedIndex>=0 && showSelectedItem) {
                            setSelection(selectedIndex);
                        }
                        return;
                    }
                    
                    // A last index of 0, as set through setLastIndexObjectView, shows the no-data
                    // text; otherwise the end-of-records flag decides the footer.
                    if(getLastIndexObjectView()==0) {
                        footer.setVisibility(View.VISIBLE);
                            
                        ImageView imageView = (ImageView) footer.findViewById(ResIds.footerImage);
                        
                        if(imageView!=null) {
                            if(imageView.getAnimation()!=null) {
                                // The duration is zeroed before the animation is detached from the
                                // image.
                                imageView.getAnimation().setDuration(0);
                                imageView.setAnimation(null);
                            }
                            
                            imageView.setVisibility(View.GONE);
                        }   
                        
                        TextView textView = (TextView) footer.findViewById(ResIds.footerText);
                        
                        if(textView!=null) {
                            if(showNoData) {
                                textView.setVisibility(View.VISIBLE);
                                
                                if(!TextUtils.isEmpty(noDataText)) {
                                    textView.setText(noDataText);
                                } else {
                                    textView.setText(ResStrings.noData);
                                }     
                                
                                // "no-data-fontsize" applies only when positive.
                                if(noDataFontSize>0) {
                                    AttributeUtils.setTextSize(textView, noDataFontSize, false);
                                }
                            } else {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        boolean eof = getRecordsEof();

                        if(eof) {
                            footer.setVisibility(View.GONE);
                            ViewGroup.LayoutParams params = footer.getLayoutParams();
                                
                            if(params!=null) {
                                // The hidden footer is also shrunk to 5 pixels.
                                params.height = 5;
                                footer.setLayoutParams(params);
                            }
                            
                            ImageView imageView = (ImageView) footer.findViewById(ResIds.footerImage);
                        
                            if(imageView!=null) {
                                Animation animation = imageView.getAnimation();
                                
                                if(animation!=null) {
                                    animation.setDuration(0);
                                    imageView.setAnimation(null);
                                }
                            }
                        } else {
                            footer.setVisibility(View.VISIBLE);
                            ViewGroup.LayoutParams params = footer.getLayoutParams();
                                
                            if(params!=null) {
                                params.height = -2;
                                footer.setLayoutParams(params);
                            }
                        }
                    }
                    
                    adapter.notifyDataSetChanged();
                        
                    // Scrolls to the shown selection after the data change.
                    if(selectedIndex>=0 && showSelectedItem) {
                        setSelection(selectedIndex);
                    }
                    
                    break;              
                    
                case 2:
                        
                    adapter.notifyDataSetChanged();
                    break;
                    
            }         
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Callback from LoadCollectionTask once a group's children are loaded; it only reorders the
     * arguments for finishExpand.
     */
    public final void onExpandDone(IXoneObject parentObject,int groupPosition,Exception error) {            
        finishExpand(error, parentObject, groupPosition);
    }
    
    /**
     * A load error is shown and stops here, and without an "onexpand" node nothing else happens.
     * Otherwise a visible ContentFramePage group view marked ScriptAllowed is set expanded, and
     * the node runs serially with that view, which may be null.
     */
    public final void finishExpand(Exception error,IXoneObject parentObject,int groupPosition) {
        if(error!=null) {
            showError(error);
            return;
        }
        
        XmlNode onExpandNode = parentObject.GetNode("onexpand");
        
        if(onExpandNode==null)
            return;
        
        View view = getGroupViewIfAllowed(groupPosition);
        
        if(view instanceof ContentFramePage) {
            ContentFramePage page = (ContentFramePage) view;
            page.setExpanded(true);
        }
        
        WebInteractionListener parent = getParentBaseContent();
        ExecuteNodeTask task = new ExecuteNodeTask.Builder2().setActivity(parent.getXoneActivity()).setDataObject(parentObject).
            setHandler(parent.getUiHandler()).setNodeName("onexpand").setView(view).build();
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }
    
    /**
     * Scans visible rows from the bottom up and returns the one showing the given group, or null
     * when that group is scrolled out of view. getChildAt indexes from the first visible row, so i
     * plus first gives the flat position to unpack. Rows that are not groups are skipped.
     */
    public final View findGroupView(int groupPosition) {
        int first = getFirstVisiblePosition();
        int last = getLastVisiblePosition();
        
        for(int i = last - first; i >= 0; i--) {
            View child = getChildAt(i);
            
            if(child!=null) {
                long packedPosition = getExpandableListPosition(i + first);
                int packedType = getPackedPositionType(packedPosition);
            
                if(packedType == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                    int groupPos = getPackedPositionGroup(packedPosition);
                    
                    if (groupPos == groupPosition) {
                        return child;
                    }
                }
            }
        }
        
        return null;
    }
    
    /**
     * Records the activated row for script delegation and makes this list and its property the
     * activity's selection. With setSelected, the activity's last focused view is updated first.
     */
    @Override
    public void setViewActivated(View view, boolean setSelected) {
        selectedView = view;
        XoneBaseActivity ownerActivity = getActivity();
        
        if(setSelected) {
            ownerActivity.updateLastFocusedView2();
        }
        
        ownerActivity.setSelectedView(this);
        ownerActivity.setSelectedPropName(propName);
    }
    
    /**
     * Collapses exactly the given group; onGroupExpanded posts one call per other expanded group.
     */
    public final void collapseOtherGroup(int groupPosition) {
        collapseGroup(groupPosition);
    }    
    
    /**
     * Returns the group's visible row only when its class carries ScriptAllowed, so only such
     * views reach the expand and collapse nodes.
     */
    public View getGroupViewIfAllowed(int groupPosition) {
        View view = findGroupView(groupPosition);
        
        if(view==null)
            return null;
        
        ScriptAllowed scriptAllowed = view.getClass().getAnnotation(ScriptAllowed.class);
        
        if(scriptAllowed==null) {
            return null;
        }
        
        return view;
    }
    
    public WebInteractionListener getParentBaseContent() {
        return parentContent;
    }

    @Override
    public String getCellBackgroundImage() {
        return cellBackgroundImage;
    }

    /**
     * Both open calls are passed unchanged to the parent content.
     */
    @Override
    public void openXoneObject(Context context, View view, IXoneObject xoneObject, String source, boolean useDrawingCache, int flags) {
        parentContent.openXoneObject(context, view, xoneObject, source, useDrawingCache, flags);
    }

    @Override
    public void openXoneObjectInBackground(final Context context, final View view, final IXoneObject xoneObject, final String source, final boolean useDrawingCache, final int flags) {
        parentContent.openXoneObjectInBackground(context, view, xoneObject, source, useDrawingCache, flags);        
    }

    @Override
    public String getPropName() {
        return propName;
    }

    @Override
    public PropertyDescriptor getCssItem() {
        return cssItem;
    }

    @Override
    public IXoneObject getDataObject() {
        return dataObject;
    }

    /**
     * Unchecked cast, so the caller's type decides what the footer is taken as.
     */
    @Override
    public <T extends View> T getFooterView() {
        return (T) footerView;
    }

    @Override
    public boolean getIsListViewRefreshing() {
        return listViewRefreshing;
    }

    @Override
    public int getLastIndexObjectView() {
        return lastIndex;
    }

    @Override
    public boolean getRecordsEof() {
        return recordsEof;
    }

    @Override
    public int getScreenHeight() {
        return parentContent.getScreenHeight();
    }

    @Override
    public int getScreenWidth() {
        return parentContent.getScreenWidth();
    }

    /**
     * Both selection queries delegate to the activated row when it is an ObjectListView. Errors
     * are reported through uiHandler, and null is returned otherwise.
     */
    @Override
    public IXoneObject getSelectedObject() {
        if(selectedView instanceof ObjectListView) {
            try {
                ObjectListView ol = (ObjectListView) selectedView;
                return ol.getSelectedObject();
            } catch(Exception e) {
                ErrorReporter.report(uiHandler, "", e, dataObject.getOwnerApp());
            }            
        } 
        
        return null;
    }

    @Override
    public String getSelectedProperty() {
        if(selectedView instanceof ObjectListView) {
            try {
                ObjectListView ol = (ObjectListView) selectedView;
                return ol.getSelectedProperty();
            } catch(Exception e) {
                ErrorReporter.report(uiHandler, "", e, dataObject.getOwnerApp());
            }            
        } 
        
        return null;        
    }

    @Override
    public Handler getUiHandler() {
        return parentContent.getUiHandler();
    }

    @Override
    public WebView getWebView() {
        return parentContent.getWebView();
    }

    @Override
    public ScreenController getXoneActivity() {
        return parentContent.getXoneActivity();
    }

    @Override
    public boolean isCreated() {
        return created;
    }

    /**
     * Needs a non-empty "ID" extra and an ObjectListView row. The row handles the intent, and the
     * UI is then asked to refresh.
     */
    @Override
    public void handleIntent(Intent intent) {
        String id = intent.getStringExtra("ID");
        
        if(TextUtils.isEmpty(id)) {
            return;
        }
        
        if(!(selectedView instanceof ObjectListView)) {
            return;
        }
        
        try {
            ObjectListView ol = (ObjectListView) selectedView;
            ol.handleIntent(intent);
            sendUiRefresh();
        } catch(Exception e) {
            ErrorReporter.report(uiHandler, "", e, dataObject.getOwnerApp());
        }              
    }    
    
    /**
     * Synchronized on this list, like the other script calls. Unlike invokeMethod and
     * executeScript, exceptions from the row are not caught here.
     */
    @Override
    public synchronized void invokeFunction(final String fName,final Object[] params, final boolean async) {
        if(selectedView instanceof ObjectListView) {
            ObjectListView ol = (ObjectListView) selectedView;
            ol.invokeFunction(fName, params, async);
            sendUiRefresh();
        } 
    }

    @Override
    public synchronized void invokeMethod(final Object[] params, final boolean async) {
        if(selectedView instanceof ObjectListView) {
            try {
                ObjectListView ol = (ObjectListView) selectedView;
                ol.invokeMethod(params, async);
                sendUiRefresh();
            } catch(Exception e) {
                ErrorReporter.report(uiHandler, "", e, dataObject.getOwnerApp());
            }              
        }         
    }

    @Override
    public synchronized void executeScript(String value, String script, boolean invokeAsync) {
        if(selectedView instanceof ObjectListView) {
            try {
                ObjectListView ol = (ObjectListView) selectedView;
                ol.executeScript(value, script, invokeAsync);
                sendUiRefresh();
            } catch(Exception e) {
                ErrorReporter.report(uiHandler, "", e, dataObject.getOwnerApp());
            }
        }
    }    

    @Override
    public boolean isCancelled() {
        return this.autosave;
    }

    /**
     * Posts a message with arg1 404 and the property name under "prop"; the parent content's
     * handler does the refresh on its own thread.
     */
    public void sendUiRefresh() {
        Message msg = uiHandler.obtainMessage();
        msg.arg1 = 404;
        Bundle data = new Bundle();
        data.putString("prop", propName);
        msg.setData(data);
        uiHandler.sendMessage(msg);
    }
    
    /**
     * Does not scroll itself: it posts arg1 405, with the position in arg2 and the property under
     * "prop", for the parent's handler.
     */
    @Override
    public void scrollToIndex(final int moveToPosition) {
        Message msg = uiHandler.obtainMessage();
        msg.arg1 = 405;
        msg.arg2 = moveToPosition;
        Bundle data = new Bundle();
        data.putString("prop", propName);
        msg.setData(data);
        uiHandler.sendMessage(msg);  
    }

    /**
     * Rebinds the cached row at that adapter position to a fresh object from the collection rather
     * than scrolling. The key chooses the lookup: text keys by id (an empty one throws), Long keys
     * by long, other numbers by int index, and any other key throws. Long is tested before Number
     * so long keys keep the long overload.
     */
    @Override
    public void scrollToPosition(final int moveToPosition) {
        CachedListItem li = adapter.getItem(moveToPosition);

        if(!(li instanceof CachedListItem)) {
            return;
        }
        
        Object key = li.getKey();   
        final IXoneObject dataObject;
        
        if(key instanceof CharSequence) {
            String id = key.toString();
            
            if(TextUtils.isEmpty(id)) {
                throw new NullPointerException("refreshItem(): Error, cannot get object id");
            }

            dataObject = getDataObject().Contents(contentName).get(id);
        } else if(key instanceof Long) {
            long id = ((Long) key).longValue();
            dataObject = getDataObject().Contents(contentName).get(id);
        } else if(key instanceof Number) {
            int id = ((Number) key).intValue();
            dataObject = getDataObject().Contents(contentName).get(id);
        } else {
            throw new NullPointerException("refreshItem(): Error, cannot get object");
        }

        li.rebind(dataObject);

        // The adapter is notified on the main thread, with a post there when called from another
        // thread.
        if(Utils.isMainThread()) {
            adapter.notifyDataSetChanged();
        } else {
            UiThreadRunner.runOnUiThread(() -> {
                adapter.notifyDataSetChanged();
            });            
        }
    }
    
    /**
     * Rebinds the adapter's selected row through scrollToPosition.
     */
    @Override
    public void reset() {
        int pos = adapter.getSelectedPosition();
        scrollToPosition(pos);
    }    
    
    /**
     * Script call taking a group position and an optional boolean; a negative or unconvertible
     * position throws. With no boolean it calls expandGroup(position); with one, the value is
     * passed as the second argument of expandGroup(int, boolean), the animate flag. The work is
     * posted so it runs on the UI thread.
     */
    @ScriptAllowed
    @Keep
    public void expand(Object...params) {
        Utils.checkArgumentCountRange("Expand", params, 1, 2);
        final int groupPosition = NumberUtils.toInt(params[0], -1);
        
        if(groupPosition<0)
            throw new IllegalArgumentException("Expand(): Invalid group position "+groupPosition);
        
        final Boolean lExpand = Utils.getBooleanArgument(params, 1, null);
                
        post(() -> {
            expandGroupNow(lExpand, groupPosition);
        });
    }
    
    /**
     * Same position rule as expand; the collapse is posted to the UI thread.
     */
    @ScriptAllowed
    @Keep
    public void collapse(Object...params) {
        Utils.checkArgumentCountRange("Collapse", params, 1, 2);
        final int groupPosition = NumberUtils.toInt(params[0], -1);
        
        if(groupPosition<0)
            throw new IllegalArgumentException("Collapse(): Invalid group position "+groupPosition);
        
        post(() -> {
            collapseGroupNow(groupPosition);
        });
    }
    
    /**
     * Takes exactly one non-null argument, and a negative position is ignored. On the main thread
     * it refreshes at once; otherwise it posts refreshGroupNow.
     */
    @ScriptAllowed
    @Keep
    public void refreshGroupView(Object...params) {
        Utils.checkArgumentsNotNull("RefreshGroupView", params);
        Utils.checkArgumentCount("RefreshGroupView", params, 1);
        
        final int groupPosition = NumberUtils.toInt(params[0], -1);
        
        if(groupPosition<0)
            return;
        
        if(Utils.isMainThread()) {
            refreshGroupAt(groupPosition);
        } else {
            post(() -> {
                refreshGroupNow(groupPosition);
            });
        }
    }    
    
    /**
     * Rebinds the cached group row at that index to the collection object at the same index. It
     * re-renders the row only when it is visible as a ContentFramePage, by passing it to
     * getGroupView for reuse. Out-of-range positions, absent objects and non-cached items end
     * quietly, and exceptions are shown.
     */
    public void refreshGroupAt(final int groupPosition) {
        try {
            if(adapter.getGroupCount()<=groupPosition)
                return;
            
            IXoneCollection temp = getDataObject().Contents(contentName);
            IXoneObject childObject = temp.get(groupPosition);
            
            if(childObject==null)
                return;

            ExpandableItem li = adapter.getGroup(groupPosition);
            
            if(!(li instanceof CachedListItem)) {
                return;
            }
            
            CachedListItem li2 = (CachedListItem) li;
            li2.rebind(childObject);
            View v = findGroupView(groupPosition);

            if(v instanceof ContentFramePage) {
                adapter.getGroupView(groupPosition, false, v, this);
            }
        } catch(Exception e) {
            showError(e);
        }
    }    
        
    public final void refreshGroupNow(final int groupPosition) {
        refreshGroupAt(groupPosition);
    }    
    
    /**
     * Takes exactly two non-null arguments and ignores a negative position; otherwise it works
     * like refreshGroupView.
     */
    @ScriptAllowed
    @Keep
    public void refreshChildView(Object...params) {
        Utils.checkArgumentsNotNull("RefreshChildView", params);
        Utils.checkArgumentCount("RefreshChildView", params, 2);
        
        final int groupPosition = NumberUtils.toInt(params[0], -1);
        final int childPosition = NumberUtils.toInt(params[1], -1);
        
        if(groupPosition<0 || childPosition<0)
            return;
        
        if(Utils.isMainThread()) {
            refreshChildAt(groupPosition, childPosition);
        } else {
            post(() -> {
                refreshChildNow(groupPosition, childPosition);
            });
        }
    }    
    
    /**
     * Finds the child object as row childPosition of the child content of group object
     * groupPosition, and rebinds the cached child item to it. The view is re-rendered only when it
     * is a ContentFramePage attached directly to this list. isLastItem is true for the final
     * child: with 3 children, that is position 2.
     */
    public void refreshChildAt(final int groupPosition, final int childPosition) {
        try {
            if(adapter.getGroupCount()<=groupPosition)
                return;

            if(adapter.getChildrenCount(groupPosition)<=childPosition)
                return;
            
            IXoneCollection contents = getDataObject().Contents(contentName);
            IXoneObject childObject = contents.get(groupPosition);
            
            if(childObject==null)
                return;
            
            IXoneObject itemObject = childObject.Contents(childContentName).get(childPosition);

            if(itemObject==null)
                return;

            CachedListItem childItem = adapter.getChild(groupPosition, childPosition);
            
            if(!(childItem instanceof CachedListItem)) {
                return;
            }
            
            childItem.rebind(itemObject);
            View childView = findDirectChild(XOneContentExpandable.this, adapter.findChildView(groupPosition, childItem));

            if(childView instanceof ContentFramePage) {
                int childCount = adapter.getChildrenCount(groupPosition);
                boolean isLastItem = childPosition == childCount - 1;
 
                adapter.getChildView(
                    groupPosition, 
                    childPosition, 
                    isLastItem,
                    childView, 
                    (ViewGroup) XOneContentExpandable.this);
            }            
        } catch(Exception e) {
            showError(e);
        }
    }    
    
    public final void refreshChildNow(final int groupPosition, final int childPosition) {
        refreshChildAt(groupPosition, childPosition);
    }    

    public final void collapseGroupNow(final int position) {
        collapseGroup(position);
    }

    /**
     * A null flag uses the one-argument expandGroup; otherwise the flag is forwarded as its second
     * argument.
     */
    public final void expandGroupNow(Boolean expand, final int position) {
        if(expand==null) {
            expandGroup(position);
        } else {
            final boolean expandAll = expand.booleanValue();
            expandGroup(position, expandAll);
        }
    }
    
    /**
     * Always activates with setSelected true.
     */
    @Override
    public void setSelectedView(View view) {
        setViewActivated(view, true);
    }

    @Override
    public void setExternalEnabled(boolean value) {
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
    
    @Override
    public boolean onLongClick(View v) {
        return false;
    }    

    @Override
    public void onViewTapped(View view) {
    }
       
    /**
     * Before the first complete build, this forwards to createView with printable, selectable and
     * selected false and macros as its list. Afterwards it stores the new parent, object, layout
     * node, style and sizes as createView does, resolving a cached item to its real object. It
     * then rebuilds through rebuildLayout instead of setupView.
     */
    @Override
    public void Refresh(
        Context context,
        AppContext appContext,
        WebInteractionListener parent,
        IXoneObject dataObject,
        LayoutNode contentLayout,
        Boolean forEditing,
        PropertyDescriptor cssItem,
        int cellWidth,
        int cellHeight,
        int parentWidth,
        int parentHeight,
        int mask,
        List macros,
        int widthSpec,
        int heightSpec
    ) {
        if(!created) {
            createView(
                context, 
                appContext, 
                parent, 
                dataObject, 
                contentLayout,
                false, 
                false, 
                false,
                forEditing,
                cssItem, 
                cellWidth, 
                cellHeight, 
                parentWidth, 
                parentHeight,
                mask,
                macros,
                widthSpec, 
                heightSpec
            );
            return;
        }

        this.parentContent = parent;
        
        if(dataObject instanceof CachedListItem) {
            Object key = ((CachedListItem) dataObject).getKey();
            
            if(key instanceof String) {
                dataObject = dataObject.getOwnerCollection().get((String) key);
            } else if(key instanceof Integer) {
                dataObject = dataObject.getOwnerCollection().get(((Integer) key).intValue());
            } else if(key instanceof Long) {
                dataObject = dataObject.getOwnerCollection().get((long) key);
            }
        }        
        
        this.dataObject = dataObject;
        this.contentLayout = contentLayout;
        this.needsLayout = forEditing;
        
        // A BoxStyle is kept; any other descriptor is replaced by one built from the object and
        // the property node.
        if(cssItem instanceof BoxStyle)
            this.cssItem = cssItem;
        else
            this.cssItem = new BoxStyle(dataObject, contentLayout.getPropertyNode());
        
        // Same shift as in createView: cell sizes become width and height, and parent sizes become
        // cellWidth and cellHeight.
        this.width = cellWidth;
        this.height = cellHeight;
        this.cellWidth = parentWidth;
        this.cellHeight = parentHeight;
        this.widthSpec = widthSpec;
        this.heightSpec = heightSpec;
        rebuildLayout();
    }

    /**
     * Lighter than setupView: it recomputes size and edit mode, reapplies the box style and calls
     * applyEditMask with the property's current mask, which also reloads records. It then sets
     * visibility and size. There is no fallback for zero or negative sizes here, and layout params
     * are only touched when the list is visible.
     */
    public final void rebuildLayout() {
        AppContext appContext = xoneApp.getInstance();        
        String prop = contentLayout.getPropertyNode().getName();
        boolean isHidden = contentLayout.isHidden();
        
        if(!needsLayout) {
            needsLayout = ViewUtils.isReadOnly(dataObject, contentLayout, prop);
        }
       
        ViewUtils.applyLayoutAttributes(this, dataObject, prop, width, height, cellWidth, cellHeight, widthSpec, heightSpec);

        int baseWidth = appContext.getThemeId();
        int baseHeight = appContext.getVersionCode();

        String widthDim = AttributeUtils.getOrDefault(dataObject.FieldPropertyValue(prop, "width"), "100%");
        String heightDim = AttributeUtils.getOrDefault(dataObject.FieldPropertyValue(prop, "height"), "100%");

        int parsedWidth = Utils.parseDimension(getContext(), widthDim, baseWidth, width, cellWidth);
        int parsedHeight = Utils.parseDimension(getContext(), heightDim, baseHeight, height, cellHeight);
        
        // As in setupView the height is capped, so a parsed 900 with height 700 gives 700.
        int actualHeight = (parsedHeight>height) ? height : parsedHeight;
        int actualWidth = parsedWidth;
        int editMode = 0;
        
        if(!needsLayout)
            editMode = editMode | 0x01;
        
        if(StringUtils.parseBoolean(dataObject.FieldPropertyValue(prop, "allow-view"), false))
            editMode = editMode | 0x02;        
        
        if(cssItem instanceof BoxStyle) {
            AttributeUtils.applyBoxStyle(appContext.getUserAgent(), appContext.getAppFilesPath(), this, (BoxStyle) cssItem);
        }

        applyEditMask(editMode, dataObject.FieldPropertyValue(prop, "mask"));        

        if(isHidden) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
            
            ViewGroup.LayoutParams lp = getLayoutParams();
            
            if(lp==null) {
                lp = new AbsListView.LayoutParams(
                    Utils.applySizeSpec(actualWidth, widthSpec),
                    Utils.applySizeSpec(actualHeight, heightSpec)
                );
            }

            lp.width = Utils.applySizeSpec(actualWidth, widthSpec);
            lp.height = Utils.applySizeSpec(actualHeight, heightSpec);
            setLayoutParams(lp);          
        }
    }
    
    /**
     * Stores every argument setupView needs, with cellWidth and cellHeight going to width and
     * height and the parent sizes to cellWidth and cellHeight, then builds the view.
     */
    @Override
    public void createView(
        Context context,
        AppContext appContext,
        WebInteractionListener parent,
        IXoneObject dataObject,
        LayoutNode layoutNode,
        Boolean printable,
        Boolean selectable,
        Boolean selected,        
        Boolean forEditing,
        PropertyDescriptor cssItem,
        int cellWidth,
        int cellHeight,
        int parentWidth,
        int parentHeight,
        int mask,
        List propData,
        int widthSpec, 
        int heightSpec        
    ) {
        this.parentContent = parent;
        this.dataObject = dataObject;
        this.contentLayout = layoutNode;
        this.needsLayout = forEditing;
        
        if(cssItem instanceof BoxStyle)
            this.cssItem = cssItem;
        else
            this.cssItem = new BoxStyle(dataObject, layoutNode.getPropertyNode());
        
        this.width = cellWidth;
        this.height = cellHeight;
        this.cellWidth = parentWidth;
        this.cellHeight = parentHeight;
        this.widthSpec = widthSpec;
        this.heightSpec = heightSpec;
        setupView();
    }  
    
    /**
     * Claims the fling once the last row of the list adapter is visible, so the parent does not
     * fling; otherwise the normal handling decides.
     */
    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        if(getAdapter()!=null && getChildCount()>=0 && getLastVisiblePosition()==getAdapter().getCount()-1) {
            return true;
        }
        
        return super.onNestedFling(target, velocityX, velocityY, consumed);
    }

    /**
     * The list handles the touch first, and its result is returned. A press starts vertical nested
     * scrolling (2 is View.SCROLL_AXIS_VERTICAL) when rows remain below. A release makes this list
     * the activity's selection and stops nested scrolling under the same condition, and a cancel
     * always stops it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getActionMasked();
        boolean ret = super.onTouchEvent(ev);        
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if(getAdapter()!=null && getChildCount()>=0 && getLastVisiblePosition() < getAdapter().getCount()-1) {
                    startNestedScroll(2);
                }
                break;
            case MotionEvent.ACTION_UP:
                XoneBaseActivity activity = (XoneBaseActivity) getActivity();
                activity.setSelectedView(XOneContentExpandable.this);
                activity.setSelectedPropName(propName);    
                
                if(getAdapter()!=null && getChildCount()>=0 && getLastVisiblePosition()<getAdapter().getCount()-1) {
                    stopNestedScroll();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                break;
        }
        return ret;
    }  

    /**
     * Lollipop and later use the framework's nested scrolling; older versions use the helper.
     */
    @Override
    public boolean startNestedScroll(int axes) {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            return super.startNestedScroll(axes);
        }
        
        return nestedScrollHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            super.stopNestedScroll();
        } else {
            nestedScrollHelper.stopNestedScroll();
        }
    }    

    @Override
    public void setIsListViewRefreshing(boolean isRefreshing) {
        this.listViewRefreshing = isRefreshing;
    }

    @Override
    public void setLastIndexObjectView(int index) {
        this.lastIndex = index;
    }
 
    /**
     * Same version split as startNestedScroll; an error is shown through the activity or printed.
     */
    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        try {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                super.setNestedScrollingEnabled(true);
            } else {
                nestedScrollHelper.setNestedScrollingEnabled(true);
            }           
        } catch(Exception e) {
            Activity contentBase = getActivity();
            
            if(contentBase instanceof ScreenController) {
                ((ScreenController) contentBase).showError(e);
            } else {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setRecordsEof(boolean recordsEof) {
        this.recordsEof = recordsEof;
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
    public String getFilter() {
        return null;
    }

    /**
     * Walks up the parent chain and returns the first parent that is an IXoneView, or null at the
     * top.
     */
    public static IXoneView findOwnerViewFrom(ViewParent view) {
        if(view==null) {
            return null;
        }
        
        if(view instanceof IXoneView) {
            return (IXoneView) view;
        } 
        
        return findOwnerViewFrom(view.getParent());
    }
    
    /**
     * Starts from the parent, so the view itself is never returned even when it is an IXoneView.
     */
    public static IXoneView findOwnerView(View view) {
        if(view==null) {
            return null;
        }
        
        ViewParent parent = view.getParent();
        return findOwnerViewFrom(parent);
    }    
    
    /**
     * Null when either argument is null; otherwise the property's "contents" attribute.
     */
    private static String getContentsName(IXoneObject dataObject,String propName) {
        if(dataObject==null || propName==null) {
            return null;
        }
        
        return dataObject.FieldPropertyValue(propName, "contents");
    }
    
    @Override
    public void setFullScreenMode(boolean fullScreen, boolean isSurfaceCreated) {
    }

    /**
     * Ignored while the activity is loading or when the button's parent is not an IXoneView. For a
     * cached row, the value is first written into the cached item under the parent's tag, and the
     * source object is used from then on. The change is then handed to a serial callback task
     * along with this list's scroll offsets.
     */
    @Override
    public void onCheckedChanged(final CompoundButton v, final boolean isChecked) {
        try {
            final XoneBaseActivity contentBase = getBaseActivity();
            
            if(contentBase==null) {
                return;
            }
            
            if(contentBase.isLoading()) {
                return;
            }            
            
            ViewParent parentView = v.getParent();
            
            if(!(parentView instanceof IXoneView)) {
                return;
            }
            
            IXoneObject dataObject = ((IXoneView) parentView).getDataObject();
                                    
            if(dataObject instanceof CachedListItem) {
                String viewProp = (String) ((View) v.getParent()).getTag();
                FieldHelper.setFieldValues(xoneApp.getInstance(), dataObject, viewProp, new Object[] {isChecked});
                dataObject = ((CachedListItem) dataObject).getSourceObject();
            }

            if(dataObject==null) {
                return;
            }
                
            final int currScrollX = getScrollX();
            final int currScrollY = getScrollY();

            PageContainerView.CheckedChangeCallback task = 
                new PageContainerView.CheckedChangeCallback
                (
                    contentBase, 
                    v, 
                    dataObject, 
                    isChecked, 
                    currScrollX, 
                    currScrollY
                );

            AsyncTaskRunner t = new AsyncTaskRunner(task);
            t.runSeriallyAsyncTask();
        } catch(Exception e) {
            showError(e);
        }
    }

    /**
     * Tells the source apart in order: the new button, the refresh button, an XOneButton in a row,
     * then any other IXoneView. Because XOneButton is tested before IXoneView, such buttons always
     * reach the action handler. All errors are shown through showError.
     */
    @Override
    public void onClick(View v) {
        try {
            XoneBaseActivity contentBase = getActivity();

            if(v.getId() == ResIds.newButton) {
                contentBase.updateLastFocusedView2();
                
                // A new object is edited only when editMode has bit 0x01; the activity still
                // records the focused view first.
                if((editMode & 1)>0) {
                    contentBase.setSelectedView(this);
                    contentBase.setSelectedPropName(propName);

                    Intent intent = new Intent(getContext(), EditViewHyper.class);
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.putExtra("contentName", contentName);
                    intent.putExtra("parentID", contentBase.getPendingResult());
                    intent.putExtra("newobject", true);
                    intent.putExtra("saveandquit", true);
                    contentBase.startActivityForResult(intent, 503);
                }
            } else if(v.getId() == ResIds.refreshButton) {
                // Refresh reapplies the current mode and mask, which reloads the records.
                contentBase.updateLastFocusedView2();
                applyEditMask(editMode, mask);
            } else if(v instanceof XOneButton) {
                if(actionHandler!=null) {
                    IXoneObject dataObject = ((XOneButton) v).getDataObject();
                    
                    if(dataObject instanceof CachedListItem) {
                        dataObject = ((CachedListItem) dataObject).getSourceObject();
                    }

                    actionHandler.dispatchViewAction(dataObject, this, v, ((View) parentContent).getScrollX(), ((View) parentContent).getScrollY());
                }
            } else if(v instanceof IXoneView) {
                // The row's id comes from the view, and its tag names the field whose "method" is
                // run.
                Object objectId = XoneBaseActivity.getObjectIdFromView(v);
            
                if(objectId!=null) {
                    String method = (String) v.getTag();
                    executeRowMethod(this.dataObject, contentName, objectId, method);
                }
            }
        } catch(Exception e) {
            showError(e);
        }
    }

    /**
     * Ignored while the activity is loading. For row edit texts, losing focus restyles the field
     * and writes its text into the row's data object, or into the row found by the view's id.
     * Gaining focus may clear the text and makes this list the selection. For plain field edit
     * texts, only the focused or unfocused style and the selection change.
     */
    @Override
    public void onFocusChange(final View v, boolean hasFocus) {
        try {
            if(parentContent.getXoneActivity().isLoading()) {
                return;
            }            
            
            String property;
            FieldStyle itemStyle;
            int id = v.getId();

            if(id == ResIds.editTextRow) {
                IXoneView ownerView = findOwnerView(v);

                if(ownerView==null)
                    return;
                
                property = ownerView.getPropName();
                itemStyle = (FieldStyle) ownerView.getCssItem();
        
                if(!hasFocus) {
                    final String value = ((EditText) v).getText().toString();

                    if(itemStyle!=null) {
                        AttributeUtils.applyFieldStyle(getContext(), (EditText) v, itemStyle, false);
                    }
                    
                    try {
                        ownerView = findOwnerView(v);
                        
                        if(ownerView!=null) {
                            IXoneObject linkedObject = ownerView.getDataObject();

                            if(linkedObject instanceof CachedListItem) {
                                linkedObject = ((CachedListItem) linkedObject).getSourceObject();
                            }

                            // When the owner view resolves to an XoneDataObject, the value goes
                            // there and the id lookup below is skipped.
                            if(linkedObject instanceof XoneDataObject) {
                                this.parentContent.getXoneActivity().setPropertyText(linkedObject, property, value);
                                return;
                            }
                        }

                        Object rowId = XoneBaseActivity.getObjectIdFromView(v);

                        if(rowId != null) {
                            IXoneObject rowObject = getRowObject(rowId);
                            this.parentContent.getXoneActivity().setPropertyText(rowObject, property, value);
                        }
                    } catch(Exception e) {
                        ErrorReporter.report(uiHandler, "", e, xoneApp.getAppData());
                    }
                } else {
                    try {
                        // Boolean.parseBoolean is true only for "true" in any case, so a null
                        // attribute keeps the text.
                        boolean clearOnEdit = Boolean.parseBoolean(this.dataObject.FieldPropertyValue(property,"clear-on-edit"));

                        if(clearOnEdit) {
                            EditText eT=(EditText)v;
                            // This list is set again as the listener after the clear, whatever
                            // listener the field had before.
                            eT.setOnFocusChangeListener(null);
                            eT.setText("");
                            eT.setOnFocusChangeListener(XOneContentExpandable.this);
                        }
                    } catch(Exception ignored) {
                        ignored.printStackTrace();
                    }
                    
                    parentContent.getXoneActivity().setSelectedView(this);
                    parentContent.getXoneActivity().setSelectedPropName(propName);
                    parentContent.getXoneActivity().resizeWindow(getScrollX(), getScrollY());

                    if(itemStyle!=null) {
                        AttributeUtils.applyFieldStyle(getContext(), (EditText) v, itemStyle, true);
                    }                          
                }
            } else if(id == ResIds.editTextField) {
                // The field's property comes from the view's tag, and its style is built from this
                // list's owner object.
                property = (String) v.getTag();
                itemStyle = new FieldStyle(dataObject, property, 1);

                if(hasFocus) {
                    parentContent.getXoneActivity().setSelectedView(this);
                    parentContent.getXoneActivity().setSelectedPropName(propName);
                    parentContent.getXoneActivity().resizeWindow(getScrollX(), getScrollY());
                    AttributeUtils.applyFieldStyle(getContext(), (EditText) v, itemStyle, true);
                } else {
                    AttributeUtils.applyFieldStyle(getContext(), (EditText) v, itemStyle, false);
                }
            }
        } catch(Exception e) {
            showError(e);
        }
    }

    /**
     * A selection node on the content takes the click first. Otherwise a non-editable list only
     * selects the row, and an editable one opens the editor with request 503 and the row's "ID" or
     * "index".
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            setSelectedView(getSelectedView());
            Object objectId = view.getTag();

            if(selectChildItem(getDataObject(), contentName, headerCount, position, objectId, view)) {
                return;
            }
            
            if((editMode & 1)<=0 && (editMode & 2)<=0) {
                selectRow(position, objectId);
            } else {
                IXoneCollection content = contentsOrNull(getDataObject(), contentName);
                
                if(content==null)
                    return;
                
                Intent intent = XoneBaseActivity.createEditIntent(content);
                intent.putExtra("contentName", contentName);
                intent.putExtra("parentID", ((PageContainerView) parentContent).getBaseActivity().getPendingResult());
                intent.putExtra("saveandquit", true);
                intent.putExtra("maskedit", editMode);

                // With no usable id, the index is the list position minus headerCount, so position
                // 5 under a toolbar gives index 4.
                if(objectId==null || ((objectId instanceof String) && TextUtils.isEmpty((String) objectId))) {
                    intent.putExtra("index", position - headerCount);
                } else {
                    if(objectId instanceof String) {
                        intent.putExtra("ID", (String) objectId);
                    } else {
                        intent.putExtra("index", (Integer) objectId);
                    }
                }

                getActivity().startActivityForResult(intent, 503);
            }
        } catch(Exception e) {
            showError(e);
        }
    }
    
    @Override
    public void showPopup(Context context, View parentView, String parentProp) {
    }
    
    /**
     * Returns true only when the content has a selection node and the target row is found; lookup
     * failures return false without a message. It marks the row in the adapter and starts the
     * "selecteditem" node on a new thread, passing the view when its class is ScriptAllowed. It
     * may also ask the activity to refresh other contents listed in "refresh-owner".
     */
    public final boolean selectChildItem
    (
        IXoneObject dataObjectObject, 
        String contentName, 
        int headerCount, 
        int position, 
        Object objectId, 
        View view
    ) {
        try {
            XmlNode nodeChild = ContentPropertyUtils.findSelectionNode(dataObjectObject, contentName);
        
            if(nodeChild==null) {
                return false;
            }

            IXoneCollection content = dataObjectObject.Contents(contentName);
                    
            if(content==null) {
                return false;
            }

            IXoneObject targetObject = null;

            if(objectId==null || ((objectId instanceof String) && TextUtils.isEmpty((String) objectId))) {
                targetObject = content.get(position - headerCount);  
            } else {
                if(objectId instanceof String) {
                    targetObject = content.get((String) objectId);
                } else {
                    targetObject = content.get((int) objectId);
                }
            }            
            
            if(targetObject!=null) {
                try {
                    if(showSelectedItem) {
                        adapter.setSelectedIndex(position - headerCount);
                    } else {
                        adapter.setSelectedIndex(-1);
                    }

                    Object[] params = null;
        
                    if(view!=null && view.getClass().getAnnotation(ScriptAllowed.class)!=null) 
                        params = new Object[] {view};
        
                    app.executor.ExecuteNodeTask.startExecutionThread(getBaseActivity(), targetObject, uiHandler, "selecteditem", 0, false, params, null).start();

                    // Only the first element the set yields is tested. With "list1,list2" the
                    // parse fails and both contents refresh, while "5" refreshes nothing.
                    Set<String> refreshIds = Utils.splitToSet(nodeChild.getAttribute("refresh-owner"), false);
            
                    // Numeric ids need no refresh of the owner contents
                    if(!(refreshIds==null || refreshIds.isEmpty())) {
                        try {
                            Integer.parseInt(refreshIds.iterator().next());
                        } catch(NumberFormatException e) {
                            getBaseActivity().refreshContents(true, refreshIds);
                        }
                    }
                } catch(Exception e) {
                    ErrorReporter.report(uiHandler, "", e, dataObjectObject.getOwnerApp());
                }                   
                
                return true;
            }
        } catch(Exception e) {
        }        
        
        return false;
    }
    
    /**
     * Finds the row by String id or int index, then reads the "method" attribute of the given
     * field. A trimmed method starting with "executenode" runs the named node of this content on
     * the row object. One starting with "fireevent" runs the named node on the owner object passed
     * in. Other methods are ignored.
     */
    public final void executeRowMethod(final IXoneObject dataObjectObject, final String contentName, final Object objectId, final String field) {
        IXoneObject object = null;

        try {
            IXoneCollection collection = dataObjectObject.Contents(contentName);

            if(collection==null)
                return;

            if((objectId instanceof String)) {
                String strId = (String) objectId;
                object = collection.get(strId);
            } else {
                int index = (int) objectId;
                object = collection.get(index);
            }            
            
            if(object==null)
                return;
        } catch(Exception e) {
            showError(e);
            return;
        }

        try {
            if(StringUtils.isNullOrEmpty(field)) {
                return;
            }

            String method;

            try {
                method = object.FieldPropertyValue(field, "method");
            } catch(Exception ex) {
                ex.printStackTrace();
                method = null;
            }

            if(StringUtils.isNullOrEmpty(method)) {
                return;
            }
            
            method = method.trim();
            
            // The prefix test lower-cases with Locale.US, so "ExecuteNode" also matches.
            if(method.toLowerCase(Locale.US).startsWith("executenode")) {
                int start = method.indexOf("(");
                int end = method.lastIndexOf(")");
                
                // The '(' must come after the 11-letter prefix and before the last ')'.
                // "ExecuteNode(save)" has '(' at 11 and ')' at 16, giving "save".
                if(!(start<=10 || start>=end)) {
                    String nodeId = method.substring(start + 1, end);
                    
                    if(StringUtils.isNullOrEmpty(nodeId)) {
                        return;
                    }
                    
                    // Nothing runs unless this content declares a node with that id.
                    XmlNode node = ContentPropertyUtils.findNode(this.dataObject, this.contentName, nodeId);
            
                    if(node==null) {
                        return;
                    }

                    app.executor.ExecuteNodeTask.startExecutionThread(getBaseActivity(), object, uiHandler, nodeId, 0, false, null, null).start();
                }
            } else if(method.toLowerCase(Locale.US).startsWith("fireevent")) {
                int start = method.indexOf("(");
                int end = method.lastIndexOf(")");
                
                // Same rule for the 9-letter prefix, so "FireEvent(onx)" gives "onx".
                if(!(start<=8 || start>=end)) {
                    String eventId = method.substring(start + 1, end);
                    
                    if(StringUtils.isNullOrEmpty(eventId)) {
                        return;
                    }
  
                    ExecuteNodeTask task = 
                        new ExecuteNodeTask.Builder2().setActivity(parentContent.getXoneActivity()).setDataObject(dataObjectObject).setHandler(parentContent.getUiHandler()).setNodeName(eventId).build();
                
                    task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);                     
                }
            }
        } catch(Exception ex) {
            try {
                ErrorReporter.report(uiHandler, "", ex, dataObjectObject.getOwnerApp());
            } catch(Exception ex2) {
                showError(ex2);
            }
        }            
    }
    
    /**
     * With "auto-collapse" (default true), every other expanded group is collapsed in a later
     * post, so expanding group 1 while 0 and 2 are open collapses 0 and 2. It then finds the
     * group's object and takes the first row layout of variant 4 of its child content's view
     * layout. LoadCollectionTask loads the children into the adapter and calls onExpandDone when
     * finished.
     */
    public final void onGroupExpanded(int groupPosition) {
        try {
            if(autoCollapse) {
                for(int i=0;i<adapter.getGroupCount();i++) {
                    if(i!=groupPosition) {
                        if(isGroupExpanded(i)) {
                            final int groupIndex = i;
                            // Posted rather than collapsed at once, so the collapse runs after the
                            // current expand callback returns.
                            post(() -> {
                                collapseOtherGroup(groupIndex);
                            });                                                       
                        }
                    }
                }
            }
                        
            IXoneCollection parentCollection = dataObject.Contents(contentName);
            
            IXoneObject parentObject = findGroupObject(parentCollection, groupPosition);
            
            if(parentObject==null)
                return;
     
            if(TextUtils.isEmpty(childContentName)) {
                return;                
            }
            
            IXoneCollection childCollection = parentObject.Contents(childContentName);
            ViewLayout layout = childCollection.getViewLayout();
            
            if(layout==null) {
                throw new NullPointerException("View layout data not found for collection "+childCollection.getName());
            }
            
            layout = layout.getLayout(4);

            LayoutNode childLayout = layout.getRowLayouts().getNode(layout.getRowLayouts().getNames().get(0));
            
            // The callback receives the load's error, which finishExpand tests for null, together
            // with the group object.
            new LoadCollectionTask
                (this, adapter, childLayout, groupPosition, childCollection, true, (error) -> {
                    onExpandDone(parentObject, groupPosition, error);
                }).runSeriallyAsyncTask();
        } catch(Exception e) {
            Activity contentBase = getActivity();
            
            if(contentBase instanceof ScreenController) {
                ((ScreenController) contentBase).showError(e);
            } else {
                e.printStackTrace();
            }
        }
    }

    /**
     * The object of the group's row, found by the row's key (its id, or its index): the browse that
     * listed the groups leaves no rows in the collection. Null when the group holds no cached row.
     */
    private IXoneObject findGroupObject(IXoneCollection parentCollection, int groupPosition) {
        CachedListItem group = adapter.getItem(groupPosition);
        
        if(group==null)
            return null;
        
        Object key = group.getKey();
        return (key instanceof String) ? parentCollection.get((String) key) : parentCollection.get(((Integer) key).intValue());
    }

    /**
     * The selection is cleared when the position is past the groups and after the oncollapse
     * node is started. It stays when no such node exists.
     */
    public final void onGroupCollapsed(final int groupPosition) {
        try {
            IXoneCollection parentCollection = dataObject.Contents(contentName);
            
            if(adapter.getGroupCount()<=groupPosition) {
                setSelection(-1);
                return;
            }
            
            IXoneObject parentObject = findGroupObject(parentCollection, groupPosition);            
            XmlNode onCollapseNode = parentObject.GetNode("oncollapse");
                
            if(onCollapseNode==null)
                return;
    
            View view = getGroupViewIfAllowed(groupPosition);
        
            if(view instanceof ContentFramePage) {
                ContentFramePage page = (ContentFramePage) view;
                page.setExpanded(false);
            }          
                
            // The node runs serially with the group's view when that view is ScriptAllowed, and
            // with null otherwise; a visible ContentFramePage is first marked collapsed.
            ExecuteNodeTask task = 
                new ExecuteNodeTask.Builder2().setActivity((ScreenController) getActivity()).setDataObject(parentObject).setHandler(uiHandler).setNodeName("oncollapse").setView(view).build();
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);    
            setSelection(-1);
        } catch(Exception e) {
            Activity contentBase = getActivity();
            
            if(contentBase instanceof ScreenController) {
                ((ScreenController) contentBase).showError(e);
            } else {
                e.printStackTrace();
            }
        }
    }

    /**
     * The return value tells the list whether to skip its own expand or collapse: true consumes
     * the click, and false lets the group toggle. Rows that are not ContentFramePage always
     * toggle. For a ContentFramePage, an "onparentclick" script callback runs with the current
     * expanded state and consumes the click. Without one, the click toggles only when that
     * direction is allowed, so an expanded group with allow-collapse false stays open.
     */
    public final boolean onGroupClicked(final ExpandableListView parent, View view, int groupPosition, long id) {
        setSelectedView(getSelectedView());
        // The group position is marked in the adapter before any callback runs.
        adapter.setSelectedIndex(groupPosition);

        if(view instanceof ContentFramePage) {
            ContentFramePage page = (ContentFramePage) view;
            final boolean isExpanded = page.isExpanded();

            BindingList bindingList = getDataObject().getEventCallback("onparentclick", propName);

            if(bindingList!=null) {
                IXoneApp app = getDataObject().getOwnerApp();
                final EventOnParentClick eventOnParentClick = new EventOnParentClick(app, getDataObject(), propName, isExpanded, groupPosition);
                KeyValue[] keyValues = new KeyValue[] {new KeyValue("e", eventOnParentClick)};
                XoneBaseActivity activity = getBaseActivity();
                Handler activityHandler = activity.getHandler();
                EventCallbackAsyncTask task = 
                    new EventCallbackAsyncTask(activity, getDataObject(), activityHandler, bindingList, keyValues, null, null);
                
                task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                return true;
            } else if((!isExpanded && allowExpand) || (isExpanded && allowCollapse)) {
                return false;
            }

            // Consume the click when expanding or collapsing is not allowed
            return true;
        }
        
        return false;
    }
    
    /**
     * An "onchildclick" script callback, when bound, runs serially and consumes the click.
     * Otherwise the child is selected through the group object's own child content. Every path
     * without an exception returns true; an exception is shown and returns false.
     */
    public final boolean onChildClicked(final ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
        try {
            BindingList bindingList = getDataObject().getEventCallback("onchildclick", propName);

            if(bindingList!=null) {
                IXoneApp app = getDataObject().getOwnerApp();
                final EventOnChildClick eventOnChildClick = new EventOnChildClick(app, getDataObject(), propName, groupPosition, childPosition);
                KeyValue[] keyValues = new KeyValue[] {new KeyValue("e", eventOnChildClick)};
                XoneBaseActivity activity = getBaseActivity();
                Handler activityHandler = activity.getHandler();
                EventCallbackAsyncTask task = 
                    new EventCallbackAsyncTask(activity, getDataObject(), activityHandler, bindingList, keyValues, null, null);
                task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                return true;
            }
            
            setSelectedView(getSelectedView());
            IXoneCollection parentCollection = getDataObject().Contents(contentName);
            
            if(parentCollection==null)
                return true;
            
            IXoneObject parentObject = findGroupObject(parentCollection, groupPosition);
            
            if(parentObject==null)
                return true;

            if(parentObject.Contents(0)==null)
                return true;

            if(TextUtils.isEmpty(childContentName)) {
                return true;
            }

            // Child positions have no header rows, so headerCount is 0; the child row's key (its id,
            // or its index) finds its object.
            selectChildItem(
                parentObject, 
                childContentName, 
                0, 
                childPosition, 
                adapter.getChild(groupPosition, childPosition).getKey(), 
                view
            );
            // The click is consumed whether or not a selection node handled it.
            return true;
        } catch(Exception e) {
            Activity contentBase = getActivity();
            
            if(contentBase instanceof ScreenController) {
                ((ScreenController) contentBase).showError(e);
            } else {
                e.printStackTrace();
            }
            
            return false;
        }
    }

    /**
     * Always consumes the long press, even when no menu item applies or an error occurs.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            ((XoneBaseActivity) getActivity()).updateLastFocusedView2();
            pendingDeleteId = view.getTag();

            // A non-empty tag is kept. A null or empty one is replaced by the collection index, so
            // position 4 under a toolbar stores 4 minus 1, that is 3.
            if(!(pendingDeleteId==null || ((pendingDeleteId instanceof String) && TextUtils.isEmpty((String) pendingDeleteId)))) {
            } else {
                pendingDeleteId = position - headerCount;
            }

            List listItems = buildMenuItems();        
        
            if(listItems.isEmpty())
                return true;        
            
            showMenuDialog(listItems);
        } catch(Exception e) {
            e.printStackTrace();
        }
        
        return true;
    }    
    

    /**
     * Same as sendUiRefresh, so the parent's handler does the work.
     */
    @Override
    public void refreshView() {
        sendUiRefresh();
    }

    /** The view itself when it is a direct child of the parent, or else null. */
    private static View findDirectChild(ViewGroup parent, View view) {
        if (parent == null || view == null)
            return null;
        return view.getParent() == parent ? view : null;
    }
}
