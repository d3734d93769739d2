/*
 * Shows the records of a collection as a swipeable calendar of day, week or month pages inside a
 * vertical LinearLayout. Creation reads the owner object's field properties into fields, resolves
 * the contents collection and an optional per-mode remote collection, then builds an optional
 * toolbar and a CalendarViewPager whose CalendarPagerAdapter is given this view, a start date and
 * the extended-property map. The public page builders fill one page with a header RecyclerView and
 * a grid RecyclerView tagged "##GRIDVIEW##", filter the collection to the page's date range and
 * start a CalendarDataLoadTask, tracked in a static map so a newer load cancels a pending one with
 * the same key. onPageSelected stores the visible grid's CalendarCellAdapter in calendarAdapter,
 * which the script methods, header buttons and cell clicks then read. Later refreshes either
 * rebuild the pager after a mode change or reapply visibility, a pending page shift and the data
 * load.
 */
package com.pelvera.android.calendarcontent.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.task.CollActionTask;
import app.task.DrawableDecoder;
import app.task.ViewUtils;

import app.data.KeyValue;

import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventOnCellDrop;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import threading.UiThreadRunner;

import utils.CalendarUtils;
import utils.NumberUtils;
import utils.StringUtils;

import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.StringIds;

import errors.ExceptionWrapper;
import helpers.ReflectionUtils;

import calendar.adapter.CalendarCellAdapter;
import calendar.adapter.CalendarHeaderAdapter;
import calendar.adapter.CalendarPagerAdapter;

import app.events.BindingList;

import widget.CalendarViewPager;
import androidx.viewpager.widget.ViewPager;

import config.ConfigSource;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Future;

import model.CalendarMode;
import model.CalendarSettings;
import model.ExtendedProperty;
import model.ExtendedPropertyRegistry;

import app.calendar.CalendarCellListener;

import calendar.CalendarDataLoadTask;

import widget.CalendarCellView;

import collections.CollectionHelper;

import app.webcommand.ViewRequest;

import androidx.viewpager.widget.PagerAdapter;

import app.data.AttributeUtils;

import activitysupport.AppContext;
import activitysupport.Disposable;
import activitysupport.PropertyDescriptor;
import activitysupport.ScreenController;
import activitysupport.WebInteractionListener;
import activitysupport.XmlNode;
import activitysupport.XmlNodeList;

import layout.LayoutItem;
import layout.LayoutNode;

import app.list.CollectionQueries;

/**
 * Of the implemented listener interfaces, the ViewPager page-change callback is the one with a
 * body that drives state; the AbsListView scroll callbacks and the other two page callbacks are
 * left empty.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
@Keep
@ScriptAllowed
public final class XoneContentCalendar extends LinearLayout implements IXoneView, CalendarCellListener, AbsListView.OnScrollListener, ViewPager.OnPageChangeListener, Disposable {
    /**
     * Placeholder macro names; month page builders replace them with the formatted first and end
     * dates of the page, both as collection macros and inside the link filter.
     */
    private static final String SYS_DATE_FROM = "##SYS_DATEFROM##";
    private static final String SYS_DATE_TO = "##SYS_DATETO##";
    /**
     * Fallback cell font size returned as is, without the sp-to-pixel conversion applied to
     * configured sizes.
     */
    private static final float DEFAULT_CELL_FONTSIZE = 16.0f;
    /**
     * Row limit handed to each data load when the collection property records-limit is empty or
     * unparsable.
     */
    private static final int DEFAULT_RECORDS_LIMIT = 100;

    /**
     * Property-node names looked up on the collection; the presence of the onpageselected and
     * ondateselected nodes switches those script events on, and the oncelldraw node is handed to
     * every cell adapter.
     */
    public static final String CALENDAR_EVENT_ONDATESELECTED = "ondateselected";
    public static final String CALENDAR_EVENT_ONCELLDRAW = "oncelldraw";
    public static final String CALENDAR_EVENT_ONPAGESELECTED = "onpageselected";

    /**
     * Field-property flags on collection properties; the first property, in index order, whose
     * datefrom or dateto flag is true becomes the start or end date field of the load.
     */
    public static final String CALENDAR_PROP_DATEFROM = "datefrom";
    public static final String CALENDAR_PROP_DATETO = "dateto";
    public static final String CALENDAR_PROP_DURATION = "duration";
    public static final String CALENDAR_PROP_TIMEFROM = "timefrom";
    public static final String CALENDAR_PROP_TIMETO = "timeto";
    public static final String CALENDAR_PROP_ALLDAY = "allday";
    public static final String CALENDAR_PROP_SUBJECT = "subject";
    public static final String CALENDAR_PROP_PLACE = "calendar-place";
    public static final String CALENDAR_PROP_DESCRIPTION = "calendar-description";
    public static final String CALENDAR_PROP_TOOLTIP = "calendar-tooltip";

    /**
     * Shared by every instance: maps "collectionName##id##" to a weak reference of the running
     * load's Future so a new load for the same key cancels an unfinished one; entries are pruned
     * on each runDataLoadTask call.
     */
    private static final Map<String, WeakReference<Future<Exception>>> mapDataLoadTasks = new HashMap<>();
    private WebInteractionListener vParent;
    private int nHeight;
    private int nWidth;
    private Handler handler;
    private String sContentsName;
    private String sPropName;
    private LinearLayout vHeader;
    private XmlNode xmlOnCellDraw;
    private boolean bMonthSelectTodayOnMove;
    /**
     * Three-state: null means the event-line-width-split property is empty or holds an
     * unrecognized value, and is passed on to the cell adapter as such.
     */
    private Boolean bEventLineWidthSplit;
    private boolean bUseUnixEpoch;
    /**
     * Macro names split from the contents node's macros attribute, applied to each load collection
     * before its data task starts; null when none are configured.
     */
    private String[] sMacros;

    private IXoneObject dataObject;
    private IXoneCollection dataCollection;
    private IXoneCollection remoteCollection;
    private LayoutNode dataLayout;
    private boolean bIsCreated;
    private boolean bIsDayEvents;
    private boolean bPageSwipe;
    private String sCellFontName;
    private float nDayCellFontSize;
    private float nWeekCellFontSize;
    private float nMonthCellFontSize;
    private boolean bOnDateSelected;
    private boolean bOnPageSelected;
    private int nParentHeight;
    private int nParentWidth;
    private int nScreenWidth;
    private int nScreenHeight;
    private int nZoomX;
    private int nZoomY;
    private int nOrientation;
    /**
     * Re-entry guard for editItem; it is set and reset inside that call.
     */
    private boolean bIsEditOneObject;
    private CalendarSettings cssItem;
    private Calendar calendarClicked;
    /**
     * Adapter of the grid on the currently selected pager page; replaced in onPageSelected and
     * read by the month getters, move helpers and click handling.
     */
    private CalendarCellAdapter calendarAdapter;

    /**
     * Collection edit mask; bit 1 decides whether the add button shows. An empty editmask gives
     * 255, a non-numeric one leaves the previous value.
     */
    private int nCollMask;
    /**
     * Config list queried from the collection at creation and passed to every
     * CalendarDataLoadTask.
     */
    private List<ConfigSource> lstPropData;
    private CalendarViewPager vCalendarViewAnimator;
    /**
     * Created lazily on first request and then reused, keeping the time of day of its creation.
     */
    private Calendar calendarToday;
    private Calendar currentViewDate;
    /**
     * Date picked by a cell click, waiting to be applied as the selection once a page whose month
     * matches it is selected.
     */
    private Calendar clickViewDate;
    /**
     * True when the view is 600 px wide or narrower; then the header title goes to the second text
     * view of the extended header block.
     */
    private boolean bHeaderExtended;
    private CalendarMode calendarMode;
    private CalendarPagerAdapter pagerAdapter;

    public XoneContentCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XoneContentCalendar(Context context) {
        super(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public XoneContentCalendar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public XoneContentCalendar(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    public void setExternalEnabled(boolean value) {
    }

    /**
     * Steps back one day at a time until the weekday equals the calendar's first day of week,
     * mutating the argument; at most six steps. Example: a Thursday with Monday as first day moves
     * back three days to Monday.
     */
    public static void setCalendarToFirstDayOfWeek(Calendar calendar) {
        // Set calendar to first day of week.
        final int firstDayOfWeek = calendar.getFirstDayOfWeek();
        while (calendar.get(Calendar.DAY_OF_WEEK) != firstDayOfWeek) {
            calendar.add(Calendar.DATE, -1);
        }
    }

    public CalendarMode getCalendarMode() {
        return calendarMode;
    }

    public Calendar getClickedCalendar() {
        return calendarClicked;
    }

    @Override
    public PropertyDescriptor getCssItem() {
        return cssItem;
    }

    /**
     * Drops references held by this view and empties the config list; remoteCollection, dataLayout
     * and the static load map are not touched here, and refresh paths dereference
     * vCalendarViewAnimator and dataCollection, so the view is not meant to be refreshed
     * afterwards.
     */
    @Override
    public void dispose() {
        sContentsName = null;
        sPropName = null;
        vHeader = null;
        dataObject = null;
        if (lstPropData != null) {
            lstPropData.clear();
        }
        lstPropData = null;
        handler = null;
        vParent = null;
        dataCollection = null;
        vCalendarViewAnimator = null;
        currentViewDate = null;
        calendarAdapter = null;
        xmlOnCellDraw = null;
        cssItem = null;
        pagerAdapter = null;
    }

    @Override
    public boolean isCreated() {
        return bIsCreated;
    }

    @Override
    public String getPropName() {
        return sPropName;
    }

    @Override
    public IXoneObject getDataObject() {
        return dataObject;
    }

    public CalendarCellAdapter getListAdapter() {
        return calendarAdapter;
    }

    /**
     * The first call, before creation has completed, builds the view through createView with all
     * three layout flags false and returns. Later calls store the new parent, object, node,
     * settings and sizes and run doRefreshInternal; nWidth and nHeight are not recomputed here,
     * only during creation.
     */
    @Override
    public void Refresh(Context context, AppContext app, WebInteractionListener vParent, IXoneObject obj, LayoutNode node, Boolean bMultiCreate, PropertyDescriptor desc, int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight, int nAdjust, List<ViewRequest> lstRequests, int nZoomX, int nZoomY) {
        if (!bIsCreated) {
            final Boolean bFalse = Boolean.FALSE;
            createView(context, app, vParent, obj, node, bFalse, bFalse, bFalse, bMultiCreate, desc, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nAdjust, lstRequests, nZoomX, nZoomY);
            return;
        }
        this.vParent = vParent;
        this.dataObject = obj;
        this.dataLayout = node;
        if (desc instanceof CalendarSettings) {
            // Settings are replaced only when the descriptor is a CalendarSettings; any other
            // descriptor keeps the previous cssItem.
            this.cssItem = (CalendarSettings) desc;
        }

        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;
        // The property name comes from the layout node and keys every field-property lookup below.
        this.sPropName = node.getLayoutItem().getName();
        this.handler = vParent.getUiHandler();

        doRefreshInternal();
    }

    /**
     * Stores the inputs and delegates the whole build to doCreateInternal, which needs dataLayout,
     * dataObject, vParent and the sizes set first.
     */
    @Override
    public void createView(Context context, AppContext app, WebInteractionListener vParent, IXoneObject obj, LayoutNode node, Boolean isLayoutComponentList, Boolean isLayoutComponentForm, Boolean isCreateViewModal, Boolean bMultiCreate, PropertyDescriptor desc, int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight, int nAdjust, List<ViewRequest> lstRequests, int nZoomX, int nZoomY) {
        this.vParent = vParent;
        this.dataObject = obj;
        this.dataLayout = node;
        if (desc instanceof CalendarSettings) {
            this.cssItem = (CalendarSettings) desc;
        }

        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;
        this.sPropName = node.getLayoutItem().getName();
        this.handler = vParent.getUiHandler();

        doCreateInternal();
    }

    /**
     * Builds the view from a config source instead of a layout node: state is reset first so a
     * repeat call starts clean, settings fall back to ones built from the object and source, and
     * sizes fall back to the parent's. Unlike doCreateInternal it sets neither layout params nor
     * the tag, and it does not set dataLayout.
     */
    public void createView(Context context, AppContext app, WebInteractionListener vParent, IXoneObject obj, ConfigSource src, PropertyDescriptor desc, int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight) {
        //Не константные данные текущего вьюера. Переопределяем на самый старт.
        this.bIsCreated = false;
        this.clickViewDate = null;

        this.setBackgroundColor(Color.TRANSPARENT);
        this.cssItem = null;
        if (desc instanceof CalendarSettings) {
            this.cssItem = (CalendarSettings) desc;
        }
        if (cssItem == null) {
            cssItem = new CalendarSettings(obj, src);
        }

        this.sPropName = src.getName();
        this.dataObject = obj;
        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;

        // Width and height are field properties of the calendar property; a result of zero or less
        // means unresolved and the parent size is used instead.
        final String propWidth = dataObject.FieldPropertyValue(this.sPropName, "width");
        final String propHeight = dataObject.FieldPropertyValue(this.sPropName, "height");

        this.nWidth = Utils.getDimensionPxWithBaseAll(context, propWidth, app.getThemeId(), nParentWidth, nScreenWidth);
        this.nHeight = Utils.getDimensionPxWithBaseAll(context, propHeight, app.getVersionCode(), nParentHeight, nScreenHeight);
        if (this.nWidth <= 0) {
            this.nWidth = nParentWidth;
        }
        if (this.nHeight <= 0) {
            this.nHeight = nParentHeight;
        }
        this.handler = vParent.getUiHandler();
        this.vParent = vParent;

        this.calendarMode = CalendarMode.fromProperty(obj, sPropName);
        this.setOrientation(VERTICAL);

        this.sContentsName = getContentName(obj, this.sPropName);
        // The list object is reused when present; it is replaced anyway by the query result
        // further down.
        if (lstPropData == null) {
            lstPropData = new ArrayList<ConfigSource>();
        } else {
            lstPropData.clear();
        }

        // Without a contents collection the method stops here with bIsCreated still false and no
        // pager, so a later Refresh goes through creation again.
        dataCollection = dataObject.Contents(sContentsName);
        if (dataCollection == null) {
            return;
        }

        // Empty editmask gives 255, which has every low bit set including the add-button bit; a
        // non-numeric value throws NumberFormatException, which is swallowed and leaves the old
        // mask.
        final String sMask = dataCollection.CollPropertyValue("editmask");
        try {
            if (StringUtils.isEmpty(sMask)) {
                this.nCollMask = 255;
            } else {
                this.nCollMask = Integer.parseInt(sMask);
            }
        } catch (NumberFormatException ne) {
        }

        XmlNode collProperties = dataCollection.getProperties();
        // Only the presence of the two event nodes is recorded; the oncelldraw node itself is kept
        // for the cell adapters.
        this.xmlOnCellDraw = collProperties.createTextNode(CALENDAR_EVENT_ONCELLDRAW);
        bOnPageSelected = collProperties.createTextNode(CALENDAR_EVENT_ONPAGESELECTED) != null;
        bOnDateSelected = collProperties.createTextNode(CALENDAR_EVENT_ONDATESELECTED) != null;

        this.lstPropData = CollectionQueries.queryConfigList(dataCollection, 4);
        // A listener returning false makes the view long-clickable without consuming the long
        // press.
        this.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });
        bIsDayEvents = StringUtils.toBoolean(dataObject.FieldPropertyValue(this.sPropName, "show-events"), false);

        //Всегда устанавливаем текущий день для календаря
        final Calendar calendarNow = Calendar.getInstance();
        CalendarUtils.truncateTime(calendarNow);
        currentViewDate = calendarNow;

        bPageSwipe = StringUtils.toBoolean(dataObject.FieldPropertyValue(this.sPropName, "page-swipe"), true);
        sCellFontName = getSafeFieldPropertyValue(dataObject, sPropName, "cell-fontname", "");
        nDayCellFontSize = getDayCellFontSize();
        nWeekCellFontSize = getWeekCellFontSize();
        nMonthCellFontSize = getMonthCellFontSize();
        bMonthSelectTodayOnMove = getMonthSelectTodayOnMove();
        // Null here means unset, not false; see getSafeFieldPropertyValueBooleanWithNull.
        bEventLineWidthSplit = getSafeFieldPropertyValueBooleanWithNull(dataObject, sPropName, "event-line-width-split", null);
        bUseUnixEpoch = getSafeFieldPropertyValueBoolean(dataObject, sPropName, "use-unix-epoch", false);
        sMacros = createMacrosArray(getDataObject(), sPropName);

        // The pager must exist before onPageSelected reads its current item, and bIsCreated is set
        // last so a failure during the build leaves the view marked as not created.
        createCalendarView(calendarNow, getExtendedPropertyMap());

        onPageSelected(vCalendarViewAnimator.getCurrentItem());
        bIsCreated = true;
    }

    /**
     * Rebuilds everything: all children are removed, then the toolbar is added only when the
     * collection property show-toolbar is true, then the pager; any earlier pages and their
     * adapters are dropped.
     */
    private void createCalendarView(final Calendar date, final Map<String, String> properties) {
        removeAllViews();
        if (getSafeCollPropertyValueBoolean(dataCollection, "show-toolbar", false)) {
            // createHeader searches this layout's children for an existing header, which
            // removeAllViews has just cleared.
            createHeader(date, calendarMode);
        } else {
            //Не надо создавать тулбар.
            if (vHeader != null) {
                vHeader.setVisibility(View.GONE);
            }
        }

        addView(vCalendarViewAnimator = new CalendarViewPager(getContext()), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        vCalendarViewAnimator.setBackgroundColor(Color.TRANSPARENT);
        // With swiping off, a touch listener that returns true consumes every touch so the user
        // cannot drag pages; programmatic moves through setCurrentPage still work.
        if (!bPageSwipe) {
            vCalendarViewAnimator.setOnTouchListener(new OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });
        }
        // The remote collection depends on calendarMode, so a mode change only takes effect on the
        // loaded data after this method runs again.
        remoteCollection = getRemoteCollection();
        // Orientation is captured once per build; the page builders use it for the page's layout
        // direction and the cell sizes.
        nOrientation = getActivityOrientation();

        pagerAdapter = new CalendarPagerAdapter(this, date, properties);
        // The adapter is handed to the custom pager with a delay value of 1200 rather than set
        // directly.
        vCalendarViewAnimator.setAdapterDelayed(pagerAdapter, 1200);
        // The offscreen limit comes from the settings only when swiping is on; otherwise 0 is
        // requested.
        vCalendarViewAnimator.setOffscreenPageLimit(bPageSwipe ? cssItem.pageLimit : 0);
        vCalendarViewAnimator.setOnPageChangeListener(this);
    }

    /**
     * Adds one 48 dp icon button per child of the collection's coll-actions node into the toolbar
     * container at index pos. Because every icon goes in at the same index, each new action lands
     * before the ones added earlier. Nothing is added when the collection, the layout or the node
     * is missing or the node has no children.
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("ResourceType")
    private void createCollActions(LinearLayout layout, int pos) {
        if (dataCollection == null) {
            return;
        }
        if (layout == null) {
            return;
        }

        //Now load actions attached to collection.
        final XmlNode nodeActions = dataCollection.getProperties().createTextNode("coll-actions");
        if (nodeActions == null) {
            return;
        }

        final XmlNodeList lstActions = nodeActions.getChildNodes();
        if (lstActions == null || lstActions.count() == 0) {
            return;
        }

        for (int i = 0; i < lstActions.count(); i++) {
            final XmlNode nodeAction = lstActions.get(i);

            final String sName = nodeAction.getAttribute("name");
            final String sImage = nodeAction.getAttribute("icon");
            final String sLMargin = nodeAction.getAttribute("lmargin");
            final String sTMargin = nodeAction.getAttribute("tmargin");

            // Margins are resolved against the view width stored in the field nWidth; a left
            // margin of 0 becomes 5.
            int left = Utils.getDimensionPx(getContext(), sLMargin, nWidth);
            int top = Utils.getDimensionPx(getContext(), sTMargin, nWidth);

            if (left == 0)
                left = 5;

            final ImageButton vIcon = new ImageButton(getContext());
            // This local shadows the field nWidth from here on; the margin lookups above still use
            // the view width.
            final int nWidth = (int) Utils.dpToPx(getContext(), 48);
            final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(nWidth, nWidth);
            lp.setMargins((int) Utils.dpToPx(getContext(), left), (int) Utils.dpToPx(getContext(), top), 0, 0);
            layout.addView(vIcon, pos, lp);

            // Without an icon attribute the default drawable is used; otherwise the image is
            // decoded from the app path with the same drawable as fallback.
            if (TextUtils.isEmpty(sImage)) {
                vIcon.setBackgroundResource(DrawableIds.iconSecondary);
            } else {
                vIcon.setBackgroundDrawable(DrawableDecoder.decodeDrawable(getContext(), this.dataCollection.getOwnerApp().getAppPath(), sImage, DrawableIds.iconSecondary));
            }

            // Ids from 100 upward fall in the 1 to 999 range that onItemClick routes to
            // executeCollAction, which reads the action name from the tag.
            vIcon.setId(i + 100);
            vIcon.setTag(sName);

            vIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(v);
                }
            });
        }
    }

    /**
     * Moves the pager by nMonths pages, running the move on the UI thread directly or by posting
     * it, then returns a month index in 0..11 computed from calendarAdapter as it stands when that
     * line runs. Any sum above 11 maps to 0 and any below 0 to 11: id 11 plus 1 gives 0, id 0
     * minus 1 gives 11, id 10 plus 3 gives 0. Returns 0 when the pager, its adapter or
     * calendarAdapter is missing.
     */
    private int doInternalMoveCalendar(final int nMonths) {
        if (vCalendarViewAnimator == null) {
            return 0;
        }
        if (vCalendarViewAnimator.getAdapter() == null) {
            return 0;
        }
        if (Utils.isMainThread()) {
            vCalendarViewAnimator.setCurrentPage(vCalendarViewAnimator.getCurrentItem() + nMonths, true);
        } else {
            UiThreadRunner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    vCalendarViewAnimator.setCurrentPage(vCalendarViewAnimator.getCurrentItem() + nMonths, true);
                }
            });
        }
        if (calendarAdapter == null) {
            return 0;
        }
        final int nCollectionId = calendarAdapter.getCollectionId() + nMonths;
        if (nCollectionId < 0) {
            return 11;
        }
        if (nCollectionId > 11) {
            return 0;
        }
        return nCollectionId;
    }

    /**
     * Returns the default for a null map, an empty key or an absent key; a key present with a null
     * value returns null.
     */
    private static String getSafeListValue(Map<String, String> map, String key, String defaultValue) {
        if (map == null) {
            return defaultValue;
        }

        if (TextUtils.isEmpty(key)) {
            return defaultValue;
        }

        if (!map.containsKey(key)) {
            return defaultValue;
        }

        return map.get(key);
    }

    /**
     * Builds a day or week page for inmDate. The start date is inmDate at midnight, moved back to
     * the first day of the week unless in Day mode; the grid shows week-days columns and the load
     * filter spans from the start date to the start date plus that many days, inclusive. With no
     * date-from property the empty outer layout is returned without adapter or load.
     */
    public LinearLayout createPartialCalendarView(Calendar inmDate, Map<String, String> dataSettings) {
        final Context context = getContext();

        Calendar minDate = (Calendar) inmDate.clone();
        CalendarUtils.truncateTime(minDate);

        final GregorianCalendar maxDate = (GregorianCalendar) Calendar.getInstance();
        maxDate.setTime(minDate.getTime());

        if (calendarMode != CalendarMode.Day) {
            final int maxDayOfWeek = maxDate.getActualMaximum(Calendar.DAY_OF_WEEK);
            while (maxDate.get(Calendar.DAY_OF_WEEK) < maxDayOfWeek) {
                maxDate.add(Calendar.DATE, 1);
            }

            maxDate.add(Calendar.DAY_OF_YEAR, maxDate.getFirstDayOfWeek() - 1);

            setCalendarToFirstDayOfWeek(minDate);
        }

        final LinearLayout layoutMain = new LinearLayout(context);
        layoutMain.setBackgroundColor(Color.TRANSPARENT);
        // Portrait stacks the page content vertically, any other orientation horizontally.
        if (nOrientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutMain.setOrientation(LinearLayout.VERTICAL);
        } else {
            layoutMain.setOrientation(LinearLayout.HORIZONTAL);
        }

        final LinearLayout layoutGrid = new LinearLayout(context);
        layoutGrid.setBackgroundColor(Color.TRANSPARENT);
        layoutGrid.setOrientation(LinearLayout.VERTICAL);

        // week-days sets the header and grid column count, the cell count and the length of the
        // filtered range. GridLayoutManager rejects a span count below 1 with
        // IllegalArgumentException, so this value has to be at least 1.
        final int nDaysHeader = NumberUtils.toInt(getSafeListValue(dataSettings, "week-days", ""));
        final int nShowHeaderMask = NumberUtils.toInt(getSafeListValue(dataSettings, "week-show-header-mask", "3"));
        final RecyclerView calendarHeader = getNewCalendarHeader(context, nDaysHeader);
        final CalendarHeaderAdapter adapter = new CalendarHeaderAdapter(context);
        adapter.update(minDate, cssItem, nShowHeaderMask, nDaysHeader, calendarMode);

        // Show header
        calendarHeader.setAdapter(adapter);
        layoutGrid.addView(calendarHeader);

        // Show grid views.
        final RecyclerView calendarGrid = getNewCalendar(context, nDaysHeader);
        // Set up adapter and populate this cell's data.
        final IXoneCollection loadCollection;
        // Defaults to false here, so the shared remote collection itself receives this page's
        // filter and sort unless use-clone is set; month pages default to cloning.
        final boolean bUseClone = StringUtils.toBoolean(String.valueOf(getSafeListValue(dataSettings, "use-clone", "false")), false);
        if (bUseClone) {
            loadCollection = remoteCollection.CreateClone();
        } else {
            loadCollection = remoteCollection;
        }

        //Получаем данные только по текущим настройкам. Не по контексту, нечего и думать.
        final String datefield = getDateFromProperty(loadCollection);
        final String datetofield = getDateToProperty(loadCollection);
        if (TextUtils.isEmpty(datefield)) {
            return layoutMain;
        }

        // Epoch mode compares raw milliseconds, otherwise quoted dates in the settings' date
        // format. Example: a Monday start with 7 days gives datefield>='Monday' AND
        // datefield<='next Monday', both at 00:00 and in the configured format, and the upper
        // bound is inclusive.
        final StringBuilder sbFilter = new StringBuilder();
        sbFilter.append(datefield);

        if (bUseUnixEpoch) {
            sbFilter.append(">=");
            sbFilter.append(minDate.getTimeInMillis());
            sbFilter.append(" AND ");
            sbFilter.append(datefield);
            sbFilter.append("<=");
            final Calendar calEnd = (Calendar) minDate.clone();
            calEnd.add(Calendar.DAY_OF_YEAR, nDaysHeader);
            sbFilter.append(calEnd.getTimeInMillis());
        } else {
            sbFilter.append(">='");
            sbFilter.append(CalendarUtils.formatDate(minDate, cssItem.dateFormat));

            sbFilter.append("' AND ");
            sbFilter.append(datefield);
            sbFilter.append("<='");
            final Calendar calEnd = (Calendar) minDate.clone();
            calEnd.add(Calendar.DAY_OF_YEAR, nDaysHeader);
            sbFilter.append(CalendarUtils.formatDate(calEnd, cssItem.dateFormat));
            sbFilter.append("'");
        }
        loadCollection.setFilter(sbFilter.toString());
        loadCollection.setSort(datefield);

        // 18 dp is taken off the view height for the page and another 18 dp for the cells. Example
        // at density 2 with nHeight 1000: 36 px each, zoom height 964, cell height 928, or 482 in
        // portrait with day events shown.
        final int nZoomHeight = nHeight - (int) Utils.dpToPx(context, 18.0f);
        final int nWeekInYear = inmDate.get(Calendar.WEEK_OF_YEAR);
        int nCellHeight = nZoomHeight - (int) Utils.dpToPx(context, 18.0f);
        if (nOrientation == Configuration.ORIENTATION_PORTRAIT && bIsDayEvents) {
            nCellHeight = nZoomHeight / 2;
        }
        final int cellCount = nDaysHeader;

        // This view is passed both as the cell host and as the click listener, so cell clicks come
        // back to onCellItemClick.
        final CalendarCellAdapter myas = new CalendarCellAdapter(this, context, calendarMode, cssItem, loadCollection, inmDate.get(Calendar.MONTH), nDayCellFontSize, nWeekCellFontSize, nMonthCellFontSize, bMonthSelectTodayOnMove, bEventLineWidthSplit, minDate, inmDate, cellCount, nCellHeight, dataSettings, xmlOnCellDraw, this);
        calendarGrid.setAdapter(myas);

        // Macros are applied to the load collection after the adapter is set and before the data
        // task is created.
        CollectionHelper.applyMacros(dataObject, loadCollection, sMacros);
        final int nLimit = getSafeCollPropertyValueInt(loadCollection, "records-limit", DEFAULT_RECORDS_LIMIT);
        final CalendarDataLoadTask task = new CalendarDataLoadTask(myas, loadCollection, null, lstPropData, datefield, datetofield, nHeight, nLimit, getCellTypeface());
        // The load is keyed by week of year, so pages with the same collection name and week
        // number share a key and starting one cancels the other's unfinished load, even across
        // years.
        runDataLoadTask(loadCollection, nWeekInYear, task);

        // With day events shown, portrait gives the grid half the height and wrapped width,
        // landscape half the width; otherwise it takes the full width and zoom height.
        int width = nWidth;
        int height = nZoomHeight;
        if (bIsDayEvents) {
            if (nOrientation == Configuration.ORIENTATION_PORTRAIT) {
                width = LayoutParams.WRAP_CONTENT;
                height = nZoomHeight / 2;
            } else {
                width = nWidth / 2;
            }
        }
        final LinearLayout.LayoutParams lpa = new LinearLayout.LayoutParams(width, height);
        lpa.weight = 1.0f;

        layoutGrid.addView(calendarGrid, lpa);
        layoutMain.addView(layoutGrid, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        return layoutMain;
    }

    /**
     * Refills a page built by createPartialCalendarView for a new date: child 0 of layoutMain is
     * the grid container, whose child 0 is the header and child 1 the grid. The header and cell
     * adapters are reused and reconfigured instead of recreated; a missing header adapter throws
     * NullPointerException and a missing cell adapter IllegalStateException.
     */
    public LinearLayout refreshPartialCalendarView(LinearLayout layoutMain, Calendar inmDate, Map<String, String> dataSettings) {
        final Context context = getContext();

        Calendar minDate = (Calendar) inmDate.clone();
        CalendarUtils.truncateTime(minDate);

        final GregorianCalendar maxDate = (GregorianCalendar) Calendar.getInstance();
        maxDate.setTime(minDate.getTime());

        if (calendarMode != CalendarMode.Day) {
            final int maxDayOfWeek = maxDate.getActualMaximum(Calendar.DAY_OF_WEEK);
            while (maxDate.get(Calendar.DAY_OF_WEEK) < maxDayOfWeek) {
                maxDate.add(Calendar.DATE, 1);
            }

            maxDate.add(Calendar.DAY_OF_YEAR, maxDate.getFirstDayOfWeek() - 1);

            setCalendarToFirstDayOfWeek(minDate);
        }

        layoutMain.setBackgroundColor(Color.TRANSPARENT);
        if (nOrientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutMain.setOrientation(LinearLayout.VERTICAL);
        } else {
            layoutMain.setOrientation(LinearLayout.HORIZONTAL);
        }

        LinearLayout layoutGrid = (LinearLayout) layoutMain.getChildAt(0);
        layoutGrid.setBackgroundColor(Color.TRANSPARENT);
        layoutGrid.setOrientation(LinearLayout.VERTICAL);

        final int nDaysHeader = NumberUtils.toInt(getSafeListValue(dataSettings, "week-days", ""));
        final int nShowHeaderMask = NumberUtils.toInt(getSafeListValue(dataSettings, "week-show-header-mask", "3"));
        RecyclerView calendarHeader = (RecyclerView) layoutGrid.getChildAt(0);

        final CalendarHeaderAdapter adapter = (CalendarHeaderAdapter) calendarHeader.getAdapter();
        if (adapter == null) {
            throw new NullPointerException("headerAdapter == null");
        }
        adapter.update(minDate, cssItem, nShowHeaderMask, nDaysHeader, calendarMode);

        // Show grid views.
        final RecyclerView calendarGrid = (RecyclerView) layoutGrid.getChildAt(1);
        // A new layout manager is installed so a changed week-days value also changes the column
        // count.
        calendarGrid.setLayoutManager(new GridLayoutManager(context, nDaysHeader));
        calendarGrid.setBackgroundColor(Color.TRANSPARENT);
        calendarGrid.setTag("##GRIDVIEW##");


        // Set up adapter and populate this cell's data.
        final IXoneCollection loadCollection;
        final boolean bUseClone = StringUtils.toBoolean(String.valueOf(getSafeListValue(dataSettings, "use-clone", "false")), false);
        if (bUseClone) {
            loadCollection = remoteCollection.CreateClone();
        } else {
            loadCollection = remoteCollection;
        }

        //Получаем данные только по текущим настройкам. Не по контексту, нечего и думать.
        final String datefield = getDateFromProperty(loadCollection);
        final String datetofield = getDateToProperty(loadCollection);
        if (TextUtils.isEmpty(datefield)) {
            return layoutMain;
        }

        final StringBuilder sbFilter = new StringBuilder();
        sbFilter.append(datefield);

        if (bUseUnixEpoch) {
            sbFilter.append(">=");
            sbFilter.append(minDate.getTimeInMillis());
            sbFilter.append(" AND ");
            sbFilter.append(datefield);
            sbFilter.append("<=");
            final Calendar calEnd = (Calendar) minDate.clone();
            calEnd.add(Calendar.DAY_OF_YEAR, nDaysHeader);
            sbFilter.append(calEnd.getTimeInMillis());
        } else {
            sbFilter.append(">='");
            sbFilter.append(CalendarUtils.formatDate(minDate, cssItem.dateFormat));

            sbFilter.append("' AND ");
            sbFilter.append(datefield);
            sbFilter.append("<='");
            final Calendar calEnd = (Calendar) minDate.clone();
            calEnd.add(Calendar.DAY_OF_YEAR, nDaysHeader);
            sbFilter.append(CalendarUtils.formatDate(calEnd, cssItem.dateFormat));
            sbFilter.append("'");
        }
        loadCollection.setFilter(sbFilter.toString());
        loadCollection.setSort(datefield);

        final int nZoomHeight = nHeight - (int) Utils.dpToPx(context, 18.0f);
        final int nWeekInYear = inmDate.get(Calendar.WEEK_OF_YEAR);
        final int nMonthInYear = inmDate.get(Calendar.MONTH);

        final CalendarCellAdapter myas = (CalendarCellAdapter) calendarGrid.getAdapter();
        if (myas == null) {
            throw new IllegalStateException("Cannot find calendar grid adapter while refreshing");
        }

        int nCellHeight = nZoomHeight - (int) Utils.dpToPx(context, 18.0f);
        if (nOrientation == Configuration.ORIENTATION_PORTRAIT && bIsDayEvents) {
            nCellHeight = nZoomHeight / 2;
        }
        final int cellCount = nDaysHeader;

        // updateSettings takes the same inputs as the adapter constructor except the event-line
        // flag and the original date; the adapter is then set again on the grid.
        myas.updateSettings(calendarMode, cssItem, loadCollection, nMonthInYear, nDayCellFontSize, nWeekCellFontSize, nMonthCellFontSize, bMonthSelectTodayOnMove, minDate, cellCount, nCellHeight, dataSettings, xmlOnCellDraw, this);
        calendarGrid.setAdapter(myas);

        CollectionHelper.applyMacros(dataObject, loadCollection, sMacros);
        final int nLimit = getSafeCollPropertyValueInt(loadCollection, "records-limit", DEFAULT_RECORDS_LIMIT);
        final CalendarDataLoadTask task = new CalendarDataLoadTask(myas, loadCollection, null, lstPropData, datefield, datetofield, nHeight, nLimit, getCellTypeface());
        runDataLoadTask(loadCollection, nWeekInYear, task);


        int width = nWidth;
        int height = nZoomHeight;
        if (bIsDayEvents) {
            if (nOrientation == Configuration.ORIENTATION_PORTRAIT) {
                width = LayoutParams.WRAP_CONTENT;
                height = nZoomHeight / 2;
            } else {
                width = nWidth / 2;
            }
        }
        // The existing layout params object is modified in place rather than replaced.
        ViewGroup.LayoutParams layoutParams = calendarGrid.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;

        return layoutMain;
    }

    /**
     * Builds a month page: the grid always has 7 columns and covers whole weeks from the week
     * holding the 1st to the week holding the last day. The header column count comes from
     * month-days, default 7, and the load collection is a clone unless use-clone is false.
     */
    public LinearLayout createCalendarGridMonthView(Calendar inmDate, Map<String, String> dataSettings) {
        final Context context = getContext();
        final CalendarMode calendarMode = CalendarMode.Month;

        // Calculate minDate calendar field
        Calendar minDate = (Calendar) inmDate.clone();
        minDate.set(Calendar.DAY_OF_MONTH, 1);
        minDate.set(Calendar.HOUR_OF_DAY, 0);
        minDate.set(Calendar.MINUTE, 0);
        minDate.set(Calendar.SECOND, 0);

        final GregorianCalendar maxDate = (GregorianCalendar) Calendar.getInstance();
        maxDate.setTime(minDate.getTime());

        // Move to the last day of the month, then to the end of its week
        int maxDateOffset = maxDate.getActualMaximum(Calendar.DAY_OF_MONTH);
        // maxDayOfWeek is the largest DAY_OF_WEEK value (Saturday); adding firstDayOfWeek - 1 then
        // lands on the last day of a week that starts on firstDayOfWeek. Example with Monday
        // first: a month ending on a Wednesday moves to Saturday, then one more day to Sunday;
        // with Sunday first it stays on Saturday.
        maxDate.set(Calendar.DATE, maxDateOffset);

        final int maxDayOfWeek = maxDate.getActualMaximum(Calendar.DAY_OF_WEEK);
        while (maxDate.get(Calendar.DAY_OF_WEEK) < maxDayOfWeek) {
            maxDate.add(Calendar.DATE, 1);
        }

        maxDate.add(Calendar.DAY_OF_YEAR, maxDate.getFirstDayOfWeek() - 1);

        setCalendarToFirstDayOfWeek(minDate);

        final LinearLayout layoutMain = new LinearLayout(context);
        layoutMain.setBackgroundColor(Color.TRANSPARENT);
        if (nOrientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutMain.setOrientation(LinearLayout.VERTICAL);
        } else {
            layoutMain.setOrientation(LinearLayout.HORIZONTAL);
        }

        final LinearLayout layoutGrid = new LinearLayout(context);
        layoutGrid.setBackgroundColor(Color.TRANSPARENT);
        layoutGrid.setOrientation(LinearLayout.VERTICAL);

        final int nDaysHeader = NumberUtils.toInt(getSafeListValue(dataSettings, "month-days", "7"));
        final int nShowHeaderMask = NumberUtils.toInt(getSafeListValue(dataSettings, "month-show-header-mask", "1"));
        final RecyclerView calendarHeader = getNewCalendarHeader(context, nDaysHeader);
        final CalendarHeaderAdapter adapter = new CalendarHeaderAdapter(context);
        adapter.update(minDate, cssItem, nShowHeaderMask, nDaysHeader, calendarMode);

        // Show header
        calendarHeader.setAdapter(adapter);
        layoutGrid.addView(calendarHeader);

        // Show grid views.
        final RecyclerView calendarGrid = getNewCalendar(context, 7);
        // Number of cells, rounded up to whole weeks
        int cellCount = (int) ((maxDate.getTimeInMillis() - minDate.getTimeInMillis()) / 86400000L) + 1;
        if (cellCount / 7 * 7 < cellCount) {
            cellCount = (cellCount / 7 + 1) * 7;
        }
        // Set up adapter and populate this cell's data.
        final IXoneCollection loadCollection;
        // Defaults to true, so each month page loads into its own clone and its macros and filters
        // stay off the shared remote collection.
        final boolean bUseClone = StringUtils.toBoolean(getSafeListValue(dataSettings, "use-clone", "true"), true);
        if (bUseClone) {
            loadCollection = remoteCollection.CreateClone();
        } else {
            loadCollection = remoteCollection;
        }

        //Получаем данные только по текущим настройкам. Не по контексту, нечего и думать.
        final String datefield = getDateFromProperty(loadCollection);
        final String datetofield = getDateToProperty(loadCollection);
        if (TextUtils.isEmpty(datefield)) {
            return layoutMain;
        }

        //Заполняем правильно макросы
        final Calendar calEnd = (Calendar) minDate.clone();
        calEnd.add(Calendar.DAY_OF_YEAR, cellCount);

        // The date macros are only set on the load collection when the remote collection already
        // defines them; the named macro from the settings gets the page's own date instead of the
        // range start.
        if (remoteCollection.getMacro(SYS_DATE_FROM) != null) {
            loadCollection.setMacro(SYS_DATE_FROM, CalendarUtils.formatDate(minDate, cssItem.dateFormat));
        }
        if (remoteCollection.getMacro(SYS_DATE_TO) != null) {
            loadCollection.setMacro(SYS_DATE_TO, CalendarUtils.formatDate(calEnd, cssItem.dateFormat));
        }
        if (!TextUtils.isEmpty(cssItem.macroName)) {
            loadCollection.setMacro(cssItem.macroName, CalendarUtils.formatDate(inmDate, cssItem.dateFormat));
        }

        // In link-filter mode the placeholders in the remote collection's link filter are replaced
        // with the range bounds and no filter or sort is set; an empty link filter leaves the load
        // collection unfiltered by date here.
        if (cssItem.linkFilterMode) {
            String linkFilter = remoteCollection.getLinkFilter();
            if (!TextUtils.isEmpty(linkFilter)) {
                linkFilter = linkFilter.replace(SYS_DATE_FROM, CalendarUtils.formatDate(minDate, cssItem.dateFormat));
                linkFilter = linkFilter.replace(SYS_DATE_TO, CalendarUtils.formatDate(calEnd, cssItem.dateFormat));
                loadCollection.setLinkFilter(linkFilter);
            }
        } else {
            final StringBuilder sbFilter = new StringBuilder();
            sbFilter.append(datefield);

            if (bUseUnixEpoch) {
                sbFilter.append(">=");
                sbFilter.append(minDate.getTimeInMillis());
                sbFilter.append(" AND ");
                sbFilter.append(datefield);
                sbFilter.append("<=");
                sbFilter.append(calEnd.getTimeInMillis());
            } else {
                sbFilter.append(">='");
                sbFilter.append(CalendarUtils.formatDate(minDate, cssItem.dateFormat));

                sbFilter.append("' AND ");
                sbFilter.append(datefield);
                sbFilter.append("<='");

                sbFilter.append(CalendarUtils.formatDate(calEnd, cssItem.dateFormat));
                sbFilter.append("'");
            }

            loadCollection.setFilter(sbFilter.toString());
            loadCollection.setSort(datefield);
        }

        final int nZoomHeight = (int) (nHeight - Utils.dpToPx(context, 18.0f));
        final int nMonthInYear = inmDate.get(Calendar.MONTH);
        int nCellHeight = nZoomHeight - (int) Utils.dpToPx(context, 18.0f);
        if (nOrientation == Configuration.ORIENTATION_PORTRAIT && bIsDayEvents) {
            nCellHeight = nZoomHeight / 2;
        }
        final CalendarCellAdapter myas = new CalendarCellAdapter(this, context, calendarMode, cssItem, loadCollection, nMonthInYear, nDayCellFontSize, nWeekCellFontSize, nMonthCellFontSize, bMonthSelectTodayOnMove, bEventLineWidthSplit, minDate, inmDate, cellCount, nCellHeight, dataSettings, xmlOnCellDraw, this);
        calendarGrid.setAdapter(myas);

        CollectionHelper.applyMacros(dataObject, loadCollection, sMacros);
        final int nLimit = getSafeCollPropertyValueInt(loadCollection, "records-limit", DEFAULT_RECORDS_LIMIT);
        final CalendarDataLoadTask task = new CalendarDataLoadTask(myas, loadCollection, null, lstPropData, datefield, datetofield, nHeight, nLimit, getCellTypeface());
        // Keyed by month index 0..11, so month pages of the same month in different years share a
        // key and a new load cancels the other's unfinished one.
        runDataLoadTask(loadCollection, nMonthInYear, task);

        // view items to the grid
        int width = nWidth;
        int height = nZoomHeight;
        if (bIsDayEvents) {
            if (nOrientation == Configuration.ORIENTATION_PORTRAIT) {
                width = LayoutParams.WRAP_CONTENT;
                height = nZoomHeight / 2;
            } else {
                width = nWidth / 2;
            }
        }

        // Unlike the day and week page, the grid is added with fixed width and height and no
        // weight.
        layoutGrid.addView(calendarGrid, width, height);
        layoutMain.addView(layoutGrid, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        return layoutMain;
    }

    /**
     * Refills a page built by createCalendarGridMonthView with the same date range, macro and
     * filter rules. It reuses both adapters, throwing when either is missing, does not set the
     * cell adapter again after updateSettings, and reads records-limit directly without the
     * exception guard.
     */
    public LinearLayout refreshCalendarGridMonthView(LinearLayout layoutMain, Calendar inmDate, Map<String, String> dataSettings) {
        final Context context = getContext();
        final CalendarMode calendarMode = CalendarMode.Month;

        // Calculate minDate calendar field
        Calendar minDate = (Calendar) inmDate.clone();
        minDate.set(Calendar.DAY_OF_MONTH, 1);
        minDate.set(Calendar.HOUR_OF_DAY, 0);
        minDate.set(Calendar.MINUTE, 0);
        minDate.set(Calendar.SECOND, 0);

        final GregorianCalendar maxDate = (GregorianCalendar) Calendar.getInstance();
        maxDate.setTime(minDate.getTime());

        // Move to the last day of the month, then to the end of its week
        int maxDateOffset = maxDate.getActualMaximum(Calendar.DAY_OF_MONTH);
        maxDate.set(Calendar.DATE, maxDateOffset);

        final int maxDayOfWeek = maxDate.getActualMaximum(Calendar.DAY_OF_WEEK);
        while (maxDate.get(Calendar.DAY_OF_WEEK) < maxDayOfWeek) {
            maxDate.add(Calendar.DATE, 1);
        }

        maxDate.add(Calendar.DAY_OF_YEAR, maxDate.getFirstDayOfWeek() - 1);

        setCalendarToFirstDayOfWeek(minDate);

        layoutMain.setBackgroundColor(Color.TRANSPARENT);
        if (nOrientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutMain.setOrientation(LinearLayout.VERTICAL);
        } else {
            layoutMain.setOrientation(LinearLayout.HORIZONTAL);
        }

        LinearLayout layoutGrid = (LinearLayout) layoutMain.getChildAt(0);
        layoutGrid.setBackgroundColor(Color.TRANSPARENT);
        layoutGrid.setOrientation(LinearLayout.VERTICAL);

        final int nDaysHeader = NumberUtils.toInt(getSafeListValue(dataSettings, "month-days", "7"));
        final int nShowHeaderMask = NumberUtils.toInt(getSafeListValue(dataSettings, "month-show-header-mask", "1"));
        final CalendarHeaderAdapter adapter = (CalendarHeaderAdapter) ((RecyclerView) layoutGrid.getChildAt(0)).getAdapter();
        if (adapter == null) {
            throw new NullPointerException("headerAdapter == null");
        }

        adapter.update(minDate, cssItem, nShowHeaderMask, nDaysHeader, calendarMode);

        // Show grid views.
        final RecyclerView calendarGrid = (RecyclerView) (layoutGrid.getChildAt(1));
        calendarGrid.setLayoutManager(new GridLayoutManager(context, 7));
        calendarGrid.setBackgroundColor(Color.TRANSPARENT);
        calendarGrid.setTag("##GRIDVIEW##");

        // Number of cells, rounded up to whole weeks
        int cellCount = (int) ((maxDate.getTimeInMillis() - minDate.getTimeInMillis()) / 86400000L) + 1;
        if (cellCount / 7 * 7 < cellCount) {
            cellCount = (cellCount / 7 + 1) * 7;
        }

        // Set up adapter and populate this cell's data.
        final IXoneCollection loadCollection;
        final boolean bUseClone = StringUtils.toBoolean(String.valueOf(getSafeListValue(dataSettings, "use-clone", "true")), true);
        if (bUseClone) {
            loadCollection = remoteCollection.CreateClone();
        } else {
            loadCollection = remoteCollection;
        }

        //Получаем данные только по текущим настройкам. Не по контексту, нечего и думать.
        final String datefield = getDateFromProperty(loadCollection);
        final String datetofield = getDateToProperty(loadCollection);
        if (TextUtils.isEmpty(datefield)) {
            return layoutMain;
        }

        //Заполняем правильно макросы
        final Calendar calEnd = (Calendar) minDate.clone();
        calEnd.add(Calendar.DAY_OF_YEAR, cellCount);

        if (remoteCollection.getMacro(SYS_DATE_FROM) != null) {
            loadCollection.setMacro(SYS_DATE_FROM, CalendarUtils.formatDate(minDate, cssItem.dateFormat));
        }
        if (remoteCollection.getMacro(SYS_DATE_TO) != null) {
            loadCollection.setMacro(SYS_DATE_TO, CalendarUtils.formatDate(calEnd, cssItem.dateFormat));
        }
        if (!TextUtils.isEmpty(cssItem.macroName)) {
            loadCollection.setMacro(cssItem.macroName, CalendarUtils.formatDate(inmDate, cssItem.dateFormat));
        }

        if (cssItem.linkFilterMode) {
            String linkFilter = remoteCollection.getLinkFilter();
            if (!TextUtils.isEmpty(linkFilter)) {
                linkFilter = linkFilter.replace(SYS_DATE_FROM, CalendarUtils.formatDate(minDate, cssItem.dateFormat));
                linkFilter = linkFilter.replace(SYS_DATE_TO, CalendarUtils.formatDate(calEnd, cssItem.dateFormat));
                loadCollection.setLinkFilter(linkFilter);
            }
        } else {
            final StringBuilder sbFilter = new StringBuilder();
            sbFilter.append(datefield);

            if (bUseUnixEpoch) {
                sbFilter.append(">=");
                sbFilter.append(minDate.getTimeInMillis());
                sbFilter.append(" AND ");
                sbFilter.append(datefield);
                sbFilter.append("<=");
                sbFilter.append(calEnd.getTimeInMillis());
            } else {
                sbFilter.append(">='");
                sbFilter.append(CalendarUtils.formatDate(minDate, cssItem.dateFormat));

                sbFilter.append("' AND ");
                sbFilter.append(datefield);
                sbFilter.append("<='");

                sbFilter.append(CalendarUtils.formatDate(calEnd, cssItem.dateFormat));
                sbFilter.append("'");
            }

            loadCollection.setFilter(sbFilter.toString());
            loadCollection.setSort(datefield);
        }

        final int nZoomHeight = (int) (nHeight - Utils.dpToPx(context, 18.0f));
        final int nMonthInYear = inmDate.get(Calendar.MONTH);

        final CalendarCellAdapter myas = (CalendarCellAdapter) calendarGrid.getAdapter();
        if (myas == null) {
            throw new IllegalStateException("Cannot find calendar grid adapter while refreshing");
        }

        int nCellHeight = nZoomHeight - (int) Utils.dpToPx(context, 18.0f);
        if (nOrientation == Configuration.ORIENTATION_PORTRAIT && bIsDayEvents) {
            nCellHeight = nZoomHeight / 2;
        }
        myas.updateSettings(calendarMode, cssItem, loadCollection, nMonthInYear, nDayCellFontSize, nWeekCellFontSize, nMonthCellFontSize, bMonthSelectTodayOnMove, minDate, cellCount, nCellHeight, dataSettings, xmlOnCellDraw, this);
        CollectionHelper.applyMacros(dataObject, loadCollection, sMacros);
        final int nLimit = NumberUtils.parseIntOrDefault(loadCollection.CollPropertyValue("records-limit"), DEFAULT_RECORDS_LIMIT);
        final CalendarDataLoadTask task = new CalendarDataLoadTask(myas, loadCollection, null, lstPropData, datefield, datetofield, nHeight, nLimit, getCellTypeface());
        runDataLoadTask(loadCollection, nMonthInYear, task);

        // Both size branches are written explicitly, so a previous half-size layout is reset to
        // full size when day events are off.
        ViewGroup.LayoutParams layoutParams = calendarGrid.getLayoutParams();
        if (bIsDayEvents) {
            if (nOrientation == Configuration.ORIENTATION_PORTRAIT) {
                layoutParams.width = LayoutParams.WRAP_CONTENT;
                layoutParams.height = nZoomHeight / 2;
            } else {
                layoutParams.width = nWidth / 2;
                layoutParams.height = nZoomHeight;
            }
        } else {
            layoutParams.width = nWidth;
            layoutParams.height = nZoomHeight;
        }

        return layoutMain;
    }

    private int getActivityOrientation() {
        return getResources().getConfiguration().orientation;
    }

    /**
     * Reads the contents field property that names the collection shown; null when the object or
     * property name is missing.
     */
    private static String getContentName(IXoneObject dataObject, String sPropName) {
        if (dataObject == null) {
            return null;
        }
        if (sPropName == null) {
            return null;
        }
        return dataObject.FieldPropertyValue(sPropName, "contents");
    }

    /**
     * Maps the mode to the Calendar field refreshDataset uses to key a reload by the selected
     * date: month index in Month mode, week of year in Week mode, day of year for Day, DayEvents
     * and any other mode.
     */
    public int getIntervalType() {
        switch (calendarMode) {
            case Week:
                return Calendar.WEEK_OF_YEAR;
            case Month:
                return Calendar.MONTH;
            default:
                return Calendar.DAY_OF_YEAR;
        }
    }

    public Calendar getTodayCalendar() {
        if (calendarToday == null) {
            calendarToday = Calendar.getInstance();
        }
        return calendarToday;
    }

    private AppContext getApp() {
        return (AppContext) this.getContext().getApplicationContext();
    }

    //Расширенные параметры списка
    private Map<String, String> getExtendedPropertyMap() {
        Map<String, String> map = new HashMap<String, String>();
        ExtendedPropertyRegistry reg = ExtendedPropertyRegistry.getAll();
        String ret;
        for (ExtendedProperty item : reg) {
            final String propName = item.getName();
            final String defaultValue = item.getDefaultValue();

            ret = getSafeFieldPropertyValue(dataObject, sPropName, propName, defaultValue);
            map.put(propName, ret);
        }

        return map;
    }

    /**
     * Any failure reading the collection property is printed and the default returned.
     */
    private static boolean getSafeCollPropertyValueBoolean(IXoneCollection mainColl, String sProperty, boolean bDefaultValue) {
        boolean bRet = bDefaultValue;
        try {
            final String sVal = mainColl.CollPropertyValue(sProperty);
            bRet = StringUtils.toBoolean(sVal, bDefaultValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bRet;
    }

    /**
     * Returns the default for an empty or unparsable value and for any exception while reading.
     */
    private static int getSafeCollPropertyValueInt(IXoneCollection mainColl, String sProperty, int defaultValue) {
        try {
            final String sLimit = mainColl.CollPropertyValue(sProperty);
            return NumberUtils.parseIntOrDefault(sLimit, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * A null object or empty property name gives the default without a lookup; empty values give
     * the default too.
     */
    private static boolean getSafeFieldPropertyValueBoolean(IXoneObject dataObject, String propName, String fieldPropertyName, boolean defaultValue) {
        try {
            if ((dataObject != null) && (!TextUtils.isEmpty(propName))) {
                final String ret = dataObject.FieldPropertyValue(propName, fieldPropertyName);
                if (TextUtils.isEmpty(ret)) {
                    return defaultValue;
                } else {
                    return StringUtils.toBoolean(ret, defaultValue);
                }
            }
            return defaultValue;
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Lower-casing with Locale.US keeps the token match independent of the device language. true,
     * yes, 1 and -1 mean true; false, no and 0 mean false; anything else, an empty value or an
     * exception, such as a null object, gives the default.
     */
    private static Boolean getSafeFieldPropertyValueBooleanWithNull(IXoneObject dataObject, String propName, String fieldPropertyName, Boolean defaultValue) {
        try {
            String propValue = dataObject.FieldPropertyValue(propName, fieldPropertyName);
            if (StringUtils.isEmpty(propValue)) {
                return defaultValue;
            }
            switch (propValue.toLowerCase(Locale.US)) {
                case "true":
                case "yes":
                case "1":
                case "-1": {
                    return true;
                }
                case "false":
                case "no":
                case "0": {
                    return false;
                }
                default: {
                    return defaultValue;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    private static String getSafeFieldPropertyValue(IXoneObject dataObject, String propName, String fieldPropertyName, String defaultValue) {
        try {
            if ((dataObject != null) && (!TextUtils.isEmpty(propName))) {
                final String ret = dataObject.FieldPropertyValue(propName, fieldPropertyName);
                if (TextUtils.isEmpty(ret)) {
                    return defaultValue;
                } else {
                    return ret;
                }
            }
            return defaultValue;
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Scans the collection's properties in index order and returns the first one flagged datefrom;
     * null for a null collection or when none is flagged, while read failures are wrapped and
     * rethrown rather than swallowed.
     */
    private static String getDateFromProperty(IXoneCollection mainColl) {
        if (mainColl == null) {
            return null;
        }
        try {
            final int nPropCount = mainColl.getPropertyCount();
            for (int i = 0; i < nPropCount; i++) {
                final String propName = mainColl.PropertyName(i);
                final String isDateFrom = mainColl.FieldPropertyValue(propName, CALENDAR_PROP_DATEFROM);
                final boolean bFrom = StringUtils.toBoolean(isDateFrom, false);
                if (bFrom) {
                    return propName;
                }
            }
        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e);
        }
        return null;
    }

    /**
     * Same scan as getDateFromProperty for the dateto flag; null when no property is flagged.
     */
    private static String getDateToProperty(IXoneCollection mainColl) {
        if (mainColl == null) {
            return null;
        }
        try {
            final int nPropCount = mainColl.getPropertyCount();
            for (int i = 0; i < nPropCount; i++) {
                final String propName = mainColl.PropertyName(i);
                final String isDateTo = mainColl.FieldPropertyValue(propName, CALENDAR_PROP_DATETO);
                final boolean bTo = StringUtils.toBoolean(isDateTo, false);
                if (bTo) {
                    return propName;
                }
            }
        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e);
        }
        return null;
    }

    /**
     * Null when no cell font is configured; otherwise the font is loaded from the app files path
     * on each call, and a load failure is rethrown wrapped.
     */
    private Typeface getCellTypeface() {
        if (TextUtils.isEmpty(sCellFontName)) {
            return null;
        }

        final AppContext ac = (AppContext) getContext().getApplicationContext();
        try {
            return AttributeUtils.loadTypeface(ac.getAppFilesPath(), ac.getAppName(), sCellFontName);
        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * An empty value or one that does not parse to a non-zero integer gives the raw default of 16;
     * an integer is treated as sp and converted to pixels with the display metrics, e.g. 12 at a
     * scaled density of 2 gives 24.
     */
    private float getCellFontSize(String fieldPropertyName) {
        try {
            String cellPropValue = dataObject.FieldPropertyValue(sPropName, fieldPropertyName);
            if (TextUtils.isEmpty(cellPropValue)) {
                return DEFAULT_CELL_FONTSIZE;
            } else {
                int fontSize = NumberUtils.parseIntOrDefault(cellPropValue, 0);
                if (fontSize == 0) {
                    return DEFAULT_CELL_FONTSIZE;
                } else {
                    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSize, getResources().getDisplayMetrics());
                }
            }
        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    private float getDayCellFontSize() {
        return getCellFontSize("day-cell-fontsize");
    }

    private float getWeekCellFontSize() {
        return getCellFontSize("week-cell-fontsize");
    }

    private float getMonthCellFontSize() {
        return getCellFontSize("month-cell-fontsize");
    }

    /**
     * Defaults to true when month-select-today-on-move is empty or unrecognized.
     */
    private boolean getMonthSelectTodayOnMove() {
        try {
            return StringUtils.toBoolean(dataObject.FieldPropertyValue(sPropName, "month-select-today-on-move"), true);
        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * Header grid with one column per day; disabled and fixed-size since its content is driven
     * only by adapter.update.
     */
    private static RecyclerView getNewCalendarHeader(Context context, int nDaysHeader) {
        RecyclerView calendarHeader = new RecyclerView(context);
        calendarHeader.setBackgroundColor(Color.TRANSPARENT);
        calendarHeader.setLayoutManager(new GridLayoutManager(context, nDaysHeader));
        calendarHeader.setEnabled(false);
        calendarHeader.setHasFixedSize(true);
        return calendarHeader;
    }

    /**
     * The "##GRIDVIEW##" tag is how onPageSelected, refreshDataset and the refresh builders find
     * the grid inside a page.
     */
    private static RecyclerView getNewCalendar(Context context, int nDaysHeader) {
        RecyclerView calendarGrid = new RecyclerView(context);
        calendarGrid.setLayoutManager(new GridLayoutManager(context, nDaysHeader));
        calendarGrid.setBackgroundColor(Color.TRANSPARENT);
        calendarGrid.setTag("##GRIDVIEW##");
        calendarGrid.setHasFixedSize(true);
        return calendarGrid;
    }

    /**
     * Reuses a header already found among this layout's children or adds a new horizontal one and
     * inflates the header layout into it. Previous, next, add and the two mode switches, when
     * present, each get the date as tag and a listener that routes to onItemClick, which
     * dispatches by view id. The title is then written by refreshHeader.
     */
    private void createHeader(final Calendar date, final CalendarMode calendarMode) {
        vHeader = (LinearLayout) findViewById(LayoutIds.layoutTenth);
        if (vHeader == null) {
            vHeader = new LinearLayout(getContext());
            vHeader.setOrientation(LinearLayout.HORIZONTAL);
            addView(vHeader, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            LayoutInflater.from(getContext()).inflate(LayoutIds.calendar_header, vHeader, true);
        }

        vHeader.setVisibility(View.VISIBLE);

        final ImageButton vBtnPrevious = (ImageButton) vHeader.findViewById(LayoutIds.layoutFifth);
        if (vBtnPrevious != null) {
            vBtnPrevious.setTag(date);
            vBtnPrevious.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(v);
                }
            });
        }

        final ImageButton vBtnNext = (ImageButton) vHeader.findViewById(LayoutIds.layoutFourth);
        if (vBtnNext != null) {
            vBtnNext.setTag(date);
            vBtnNext.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(v);
                }
            });
        }

        final ImageButton vAddItem = (ImageButton) vHeader.findViewById(LayoutIds.layoutThird);
        if (vAddItem != null) {
            // Collection action icons are inserted right after the add button in its container;
            // the container is assumed present whenever the add button is.
            final LinearLayout vCollActions = (LinearLayout) vHeader.findViewById(LayoutIds.layoutEighth);
            final int nPosAdd = vCollActions.indexOfChild(vAddItem) + 1;
            createCollActions(vCollActions, nPosAdd);

            vAddItem.setTag(date);
            vAddItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(v);
                }
            });
            // Add button visibility follows bit 1 of the edit mask; the default mask 255 shows it.
            if (Utils.hasBits(nCollMask, 1)) {
                vAddItem.setVisibility(View.VISIBLE);
            } else {
                vAddItem.setVisibility(View.GONE);
            }
        }

        final ImageButton vSwitchDay = (ImageButton) vHeader.findViewById(LayoutIds.layoutSixth);
        if (vSwitchDay != null) {
            if (this.calendarMode == CalendarMode.Day) {
                vSwitchDay.setBackgroundResource(DrawableIds.iconQuaternary);
            } else {
                vSwitchDay.setBackgroundResource(DrawableIds.iconPrimary);
            }
            vSwitchDay.setTag(date);
            vSwitchDay.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(v);
                }
            });
        }

        final ImageButton vSwitchMonth = (ImageButton) vHeader.findViewById(LayoutIds.layoutSeventh);
        if (vSwitchMonth != null) {
            if (this.calendarMode == CalendarMode.Month) {
                vSwitchMonth.setBackgroundResource(DrawableIds.iconQuaternary);
            } else {
                vSwitchMonth.setBackgroundResource(DrawableIds.iconTertiary);
            }
            vSwitchMonth.setTag(date);
            vSwitchMonth.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(v);
                }
            });
        }

        final LinearLayout vLayoutExt = (LinearLayout) vHeader.findViewById(LayoutIds.layoutNinth);
        // Widths up to 600 px use the extended header: its block is shown and the first title view
        // is cleared because refreshHeader writes to the second one.
        bHeaderExtended = nWidth > 600 ? false : true;
        if (bHeaderExtended) {
            vLayoutExt.setVisibility(View.VISIBLE);
            final TextView vHeaderText = (TextView) vHeader.findViewById(LayoutIds.layoutFirst);
            vHeaderText.setText(null);
        } else {
            vLayoutExt.setVisibility(View.GONE);
        }
        refreshHeader(date, calendarMode);
    }

    /**
     * Chooses a per-mode collection property naming another collection; when it is set and the
     * owner app returns that collection, the developed link filter and filter of the contents
     * collection are copied onto it. In every other case, including a null contents collection or
     * a mode without a mapping, the contents collection itself is returned.
     */
    private IXoneCollection getRemoteCollection() {
        String remoteColl = null;
        switch (calendarMode) {
            case Day: {
                remoteColl = "remote-coll-day";
                break;
            }
            case Month: {
                remoteColl = "remote-coll-month";
                break;
            }
            case Week: {
                remoteColl = "remote-coll-week";
                break;
            }
            case DayEvents: {
                remoteColl = "remote-coll-events";
                break;
            }
        }
        if (TextUtils.isEmpty(remoteColl)) {
            return dataCollection;
        }
        try {
            if ((dataCollection == null) || (StringUtils.isEmpty(dataCollection.CollPropertyValue(remoteColl)))) {
                return dataCollection;
            } else {
                final IXoneCollection relatedColl = dataCollection.getOwnerApp().GetCollection(dataCollection.CollPropertyValue(remoteColl));
                if (relatedColl != null) {
                    relatedColl.setLinkFilter(dataCollection.getDevelopedLinkFilter());
                    relatedColl.setFilter(dataCollection.getDevelopedFilter());
                    return relatedColl;
                } else {
                    return dataCollection;
                }
            }
        } catch (Exception ex) {
            throw ExceptionWrapper.wrap(ex);
        }
    }

    /**
     * Writes the header title in the form the mode needs; nothing happens when the title view is
     * missing.
     */
    private void refreshHeader(Calendar date, CalendarMode calendarMode) {
        final int nWidgetId = (bHeaderExtended) ? LayoutIds.layoutSecond : LayoutIds.layoutFirst;
        final TextView vHeaderText = (TextView) vHeader.findViewById(nWidgetId);
        if (vHeaderText != null) {
            switch (calendarMode) {
                case Day:
                case DayEvents: {
                    vHeaderText.setText(DateUtils.formatDateTime(getContext(), date.getTimeInMillis(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE));
                    break;
                }
                case Month: {
                    vHeaderText.setText(DateUtils.formatDateTime(getContext(), date.getTimeInMillis(), DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY));
                    break;
                }
                // Week title: the week string, the week number and the month and year of the first
                // day, plus the month and year of the seventh day only when the week crosses into
                // another month.
                case Week: {
                    Calendar firstDayOfWeek = (Calendar) date.clone();
                    firstDayOfWeek.set(Calendar.DAY_OF_WEEK, firstDayOfWeek.getFirstDayOfWeek());
                    final long firstDay = firstDayOfWeek.getTimeInMillis();
                    final StringBuilder sbWeekHeader = new StringBuilder();
                    sbWeekHeader.append(getContext().getString(StringIds.calendar_by_week));
                    sbWeekHeader.append(" ");
                    sbWeekHeader.append(date.get(Calendar.WEEK_OF_YEAR));
                    sbWeekHeader.append(" (");
                    sbWeekHeader.append(DateUtils.formatDateTime(getContext(), firstDay, DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY));
                    final Calendar lastDayOfWeek = (Calendar) firstDayOfWeek.clone();
                    lastDayOfWeek.add(Calendar.DAY_OF_YEAR, 6);
                    final long lastDay = lastDayOfWeek.getTimeInMillis();
                    if (firstDayOfWeek.get(Calendar.MONTH) != lastDayOfWeek.get(Calendar.MONTH)) {
                        sbWeekHeader.append(" - ");
                        sbWeekHeader.append(DateUtils.formatDateTime(getContext(), lastDay, DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY));
                    }
                    sbWeekHeader.append(")");
                    vHeaderText.setText(sbWeekHeader.toString());
                    break;
                }
            }
        }
    }

    /**
     * Script entry taking one argument, day, week or month, matched case-sensitively; the value is
     * stored in the calendar-viewmode field property and the calendar is rebuilt on the UI thread.
     * Any other value, including an empty one, throws IllegalArgumentException, so DayEvents
     * cannot be chosen this way.
     */
    @ScriptAllowed
    public void changeMode(Object... args) {
        Utils.checkNullParameters("ChangeMode", args);
        Utils.checkIllegalParameters("ChangeMode", args, 1);
        final String sMode = StringUtils.safeToString(args[0], "");
        if (TextUtils.isEmpty(sMode)) {
            throw new IllegalArgumentException("ChangeMode(): Empty mode argument");
        }
        switch (sMode) {
            case "day":
            case "week":
            case "month":
                try {
                    dataObject.SetFieldPropertyValue(sPropName, "calendar-viewmode", sMode);
                    UiThreadRunner.callOnUiThread(this::recreateCalendarInternal);
                    return;
                } catch (Exception e) {
                    throw ExceptionWrapper.wrap(e);
                }
            default:
                throw new IllegalArgumentException("ChangeMode(): Unknown mode argument " + sMode);
        }
    }

    /**
     * Clears cssItem so doCreateInternal rebuilds the settings from the layout item; returns Void
     * so it fits the callable passed to callOnUiThread. It relies on dataLayout, which only the
     * layout-node createView and Refresh set.
     */
    public Void recreateCalendarInternal() {
        removeAllViews();
        cssItem = null;
        bIsCreated = false;
        doCreateInternal();
        return null;
    }

    /**
     * Optional first argument is a language tag; an empty tag or a platform older than Lollipop
     * uses the default locale. The selected page's collection id indexes the month names, so 0
     * gives the first month, and "" is returned before any page is selected.
     */
    @ScriptAllowed
    public String getStringMonth(Object... aArguments) {
        final String sLangName = (String) Utils.getRawArg(aArguments, 0, null);
        if (calendarAdapter == null) {
            return "";
        }
        final Locale locale;
        if ((TextUtils.isEmpty(sLangName)) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)) {
            locale = null;
        } else {
            locale = Locale.forLanguageTag(sLangName);
        }
        final Locale myLocale = locale == null ? Locale.getDefault() : locale;
        return new DateFormatSymbols(myLocale).getMonths()[calendarAdapter.getCollectionId()];
    }

    @ScriptAllowed
    public String getStringNextMonth(Object... aArguments) {
        final String sLangName = (String) Utils.getRawArg(aArguments, 0, null);
        if (calendarAdapter == null) {
            return "";
        }
        final Locale locale;
        if ((!TextUtils.isEmpty(sLangName)) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            locale = Locale.forLanguageTag(sLangName);
        } else {
            locale = null;
        }
        final Locale myLocale = locale == null ? Locale.getDefault() : locale;
        // Wraps forward: id 11 gives index 0.
        int nMonth = calendarAdapter.getCollectionId() + 1;
        if (nMonth > 11) {
            nMonth = 0;
        }

        return new DateFormatSymbols(myLocale).getMonths()[nMonth];
    }

    @ScriptAllowed
    public String getStringPreviousMonth(Object... aArguments) {
        final String sLangName = (String) Utils.getRawArg(aArguments, 0, null);
        if (calendarAdapter == null) {
            return "";
        }
        final Locale locale;
        if ((!TextUtils.isEmpty(sLangName)) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            locale = Locale.forLanguageTag(sLangName);
        } else {
            locale = null;
        }
        final Locale myLocale = locale == null ? Locale.getDefault() : locale;
        // Wraps backward: id 0 gives index 11.
        int nMonth = calendarAdapter.getCollectionId() - 1;
        if (nMonth < 0) {
            nMonth = 11;
        }

        return new DateFormatSymbols(myLocale).getMonths()[nMonth];
    }

    /**
     * Default step is one page forward; a supplied argument must be an Integer or the cast throws
     * ClassCastException.
     */
    @ScriptAllowed
    public int moveNext(Object... args) {
        return doInternalMoveCalendar((Integer) Utils.getRawArg(args, 0, 1));
    }

    @ScriptAllowed
    public int movePrevious(Object... args) {
        return doInternalMoveCalendar((Integer) Utils.getRawArg(args, 0, -1));
    }

    @ScriptAllowed
    public int getMonth() {
        // Returns 0 before any page is selected, the same value as the first month.
        if (calendarAdapter == null) {
            return 0;
        }
        return calendarAdapter.getCollectionId();
    }

    @ScriptAllowed
    public int getNextMonth() {
        if (calendarAdapter == null) {
            return 0;
        }
        final int nCollectionId = calendarAdapter.getCollectionId() + 1;
        if (nCollectionId <= 11) {
            return nCollectionId;
        }
        return 0;
    }

    @ScriptAllowed
    public int getPreviousMonth() {
        if (calendarAdapter == null) {
            return 0;
        }
        int nCollectionId = calendarAdapter.getCollectionId() - 1;
        if (nCollectionId < 0) {
            nCollectionId = 11;
        }
        return nCollectionId;
    }

    /**
     * Main build path for the layout-node route. It notifies the parent first, builds the settings
     * from the layout item when none were given, and falls back to the screen size, not the parent
     * size, when width or height are unresolved. After the pager is built it applies the layout
     * and zoom-scaled layout params and tags the view with the property name; all of that is
     * skipped when the contents collection is missing.
     */
    private void doCreateInternal() {
        this.vParent.onViewTapped(this);
        this.setBackgroundColor(Color.TRANSPARENT);
        final LayoutItem item = dataLayout.getLayoutItem();
        if (cssItem == null) {
            cssItem = new CalendarSettings(dataObject, item);
        }

        final String propWidth = dataObject.FieldPropertyValue(sPropName, "width");
        final String propHeight = dataObject.FieldPropertyValue(sPropName, "height");
        final AppContext ac = getApp();

        this.nWidth = Utils.getDimensionPxWithBaseAll(getContext(), propWidth, ac.getThemeId(), nParentWidth, nScreenWidth);
        this.nHeight = Utils.getDimensionPxWithBaseAll(getContext(), propHeight, ac.getVersionCode(), nParentHeight, nScreenHeight);
        if (this.nWidth <= 0) {
            this.nWidth = nScreenWidth;
        }
        if (this.nHeight <= 0) {
            this.nHeight = nScreenHeight;
        }
        this.calendarMode = CalendarMode.fromProperty(dataObject, sPropName);
        this.setOrientation(VERTICAL);

        this.sContentsName = getContentName(dataObject, this.sPropName);
        if (this.lstPropData == null) {
            this.lstPropData = new ArrayList<ConfigSource>();
        } else {
            this.lstPropData.clear();
        }

        // Returning here leaves bIsCreated false, so the next Refresh tries creation again.
        dataCollection = dataObject.Contents(sContentsName);
        if (dataCollection == null) {
            return;
        }

        final String sMask = dataCollection.CollPropertyValue("editmask");
        try {
            if (StringUtils.isEmpty(sMask)) {
                nCollMask = 255;
            } else {
                nCollMask = Integer.parseInt(sMask);
            }
        } catch (NumberFormatException ne) {
        }

        XmlNode collProperties = dataCollection.getProperties();
        xmlOnCellDraw = collProperties.createTextNode(CALENDAR_EVENT_ONCELLDRAW);
        bOnPageSelected = collProperties.createTextNode(CALENDAR_EVENT_ONPAGESELECTED) != null;
        bOnDateSelected = collProperties.createTextNode(CALENDAR_EVENT_ONDATESELECTED) != null;

        lstPropData = CollectionQueries.queryConfigList(dataCollection, 4);
        this.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });

        //Всегда устанавливаем текущий день для календаря
        final Calendar calendarNow = Calendar.getInstance();
        CalendarUtils.truncateTime(calendarNow);
        currentViewDate = calendarNow;

        bIsDayEvents = StringUtils.toBoolean(dataObject.FieldPropertyValue(sPropName, "show-events"), false);
        bPageSwipe = StringUtils.toBoolean(dataObject.FieldPropertyValue(sPropName, "page-swipe"), true);
        sCellFontName = getSafeFieldPropertyValue(dataObject, sPropName, "cell-fontname", "");
        nDayCellFontSize = getDayCellFontSize();
        nWeekCellFontSize = getWeekCellFontSize();
        nMonthCellFontSize = getMonthCellFontSize();
        bMonthSelectTodayOnMove = getMonthSelectTodayOnMove();
        bEventLineWidthSplit = getSafeFieldPropertyValueBooleanWithNull(dataObject, sPropName, "event-line-width-split", null);
        bUseUnixEpoch = getSafeFieldPropertyValueBoolean(dataObject, sPropName, "use-unix-epoch", false);
        sMacros = createMacrosArray(dataObject, sPropName);

        createCalendarView(calendarNow, getExtendedPropertyMap());
        // Selects the initial page by hand so calendarAdapter is set without waiting for a
        // page-change callback.
        this.onPageSelected(vCalendarViewAnimator.getCurrentItem());

        this.bIsCreated = true;

        ViewUtils.applyLayout(this, dataObject, sPropName, nWidth, nHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY);
        ViewGroup.LayoutParams layout = getLayoutParams();
        if (layout == null) {
            // Layout params are created when the view has none yet and otherwise adjusted in
            // place; both use the sizes scaled by the zoom factors.
            layout = new LinearLayout.LayoutParams(Utils.percentOf(nWidth, nZoomX), Utils.percentOf(nHeight, nZoomY));
        } else {
            layout.width = Utils.percentOf(nWidth, nZoomX);
            layout.height = Utils.percentOf(nHeight, nZoomY);
        }
        setLayoutParams(layout);

        setTag(sPropName);
    }

    /**
     * When the stored mode differs from the mode property, it re-reads the display settings and
     * rebuilds the pager at the current view date, which truncateTime sets to midnight in place,
     * and returns without touching visibility or data. Otherwise it applies visibility and, only
     * when visible, a pending page shift and a reload of the current page.
     */
    public void doRefreshInternal() {
        final CalendarMode calendarMode = CalendarMode.fromProperty(dataObject, sPropName);
        if (this.calendarMode != calendarMode) {
            this.calendarMode = calendarMode;

            final Calendar calendarNow = this.currentViewDate;
            CalendarUtils.truncateTime(calendarNow);
            this.currentViewDate = calendarNow;
            bIsDayEvents = getSafeFieldPropertyValueBoolean(dataObject, sPropName, "show-events", false);
            bPageSwipe = getSafeFieldPropertyValueBoolean(dataObject, sPropName, "page-swipe", true);
            sCellFontName = getSafeFieldPropertyValue(dataObject, sPropName, "cell-fontname", "");
            nDayCellFontSize = getDayCellFontSize();
            nWeekCellFontSize = getWeekCellFontSize();
            nMonthCellFontSize = getMonthCellFontSize();
            bMonthSelectTodayOnMove = getMonthSelectTodayOnMove();
            bEventLineWidthSplit = getSafeFieldPropertyValueBooleanWithNull(dataObject, sPropName, "event-line-width-split", null);
            bUseUnixEpoch = getSafeFieldPropertyValueBoolean(dataObject, sPropName, "use-unix-epoch", false);
            createCalendarView(calendarNow, getExtendedPropertyMap());

            return;
        }

        refreshVisibility();

        if (isHidden()) {
            return;
        }

        refreshData();
        refreshDataset();
    }

    @ScriptAllowed
    public String getMode() {
        try {
            final String sMode = dataObject.FieldPropertyValue(sPropName, "calendar-viewmode");
            // An empty calendar-viewmode property reports month.
            return TextUtils.isEmpty(sMode) ? "month" : sMode;
        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * Without a layout node the view counts as visible.
     */
    private boolean isHidden() {
        if (dataLayout == null)
            return false;

        try {
            return dataLayout.isHiddenFlag();
        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * Reruns the load for the current page with the collection already configured on its adapter;
     * filters and macros are not reapplied. With the calendar pager adapter the task key is the
     * selected date's field for the mode, e.g. the month index in Month mode. It returns quietly
     * when the page, grid or adapter is missing, but throws when no datefrom property exists.
     */
    public void refreshDataset() {
        final PagerAdapter pageAdapter = vCalendarViewAnimator.getAdapter();
        if (pageAdapter == null) {
            return;
        }
        final Object view = pageAdapter.instantiateItem(vCalendarViewAnimator, vCalendarViewAnimator.getCurrentItem());
        if (!(view instanceof ViewGroup)) {
            return;
        }
        final View vGrid = ((ViewGroup) view).findViewWithTag("##GRIDVIEW##");
        if (!(vGrid instanceof RecyclerView)) {
            return;
        }
        final CalendarCellAdapter adapter = (CalendarCellAdapter) ((RecyclerView) vGrid).getAdapter();
        if (adapter == null) {
            return;
        }

        // Set up adapter and populate this cell's data.
        final IXoneCollection loadCollection = adapter.getCollection();
        final int nCollectionId = adapter.getCollectionId();
        final int nCollectionIdInner = vCalendarViewAnimator.getAdapter() instanceof CalendarPagerAdapter ? adapter.getSelectedDate().get(getIntervalType()) : nCollectionId;

        //Получаем данные только по текущим настройкам. Не по контексту, нечего и думать.
        final String datefield = getDateFromProperty(loadCollection);
        final String datetofield = getDateToProperty(loadCollection);
        if (TextUtils.isEmpty(datefield)) {
            throw new IllegalArgumentException("No datefrom property specified");
        }

        final int nLimit = getSafeCollPropertyValueInt(loadCollection, "records-limit", DEFAULT_RECORDS_LIMIT);
        final CalendarDataLoadTask task = new CalendarDataLoadTask(adapter, loadCollection, null, lstPropData, datefield, datetofield, nHeight, nLimit, getCellTypeface());
        runDataLoadTask(loadCollection, nCollectionIdInner, task);
    }

    /**
     * Runs the ondateselected script asynchronously with the date, hour and event index only when
     * the node exists; returning true tells onCellItemClick the click is handled.
     */
    private boolean executeOnDateSelected(Calendar selDate, int nSelHour, int nSelEvent) {
        if (!bOnDateSelected) {
            return false;
        }

        new CollActionTask(getApp(), vParent.getXoneActivity(), dataCollection, handler, CALENDAR_EVENT_ONDATESELECTED, new Object[]{selDate, nSelHour, nSelEvent}).runSeriallyAsyncTask();
        return true;
    }

    /**
     * Updates currentViewDate from the selected page and passes the selected date, month index,
     * first cell date and cell count to the onpageselected script; skipped when the node is absent
     * or no page adapter is known.
     */
    private void executeOnPageSelected() {
        if (!bOnPageSelected) {
            return;
        }
        if (calendarAdapter == null) {
            return;
        }
        currentViewDate = calendarAdapter.getSelectedDate();
        int nMonth = calendarAdapter.getCollectionId();
        int nCellCount = calendarAdapter.getCellCount();
        Calendar calFirstDate = calendarAdapter.getStartDate();

        new CollActionTask(getApp(), vParent.getXoneActivity(), dataCollection, handler, CALENDAR_EVENT_ONPAGESELECTED, new Object[]{currentViewDate, nMonth, calFirstDate, nCellCount}).runSeriallyAsyncTask();
    }

    /**
     * Safety notify
     */
    @SuppressLint("NotifyDataSetChanged")
    private void safeNotifyAdapter() {
        if (calendarAdapter == null) {
            return;
        }
        calendarAdapter.notifyDataSetChanged();
    }

    /**
     * First drops map entries whose reference is null or cleared or whose Future is done, then
     * cancels, with interrupt, an unfinished load under the same key, then starts the new task
     * serially and stores a weak reference to it. Example: a collection named A with id 3 uses the
     * key A##3##. The parameter shadows the field dataCollection.
     */
    private void runDataLoadTask(IXoneCollection dataCollection, int nCollectionId, CalendarDataLoadTask task) {
        List<String> markedForRemoval = new ArrayList<>();
        for (Map.Entry<String, WeakReference<Future<Exception>>> entry : mapDataLoadTasks.entrySet()) {
            String key = entry.getKey();
            WeakReference<Future<Exception>> ref = entry.getValue();
            if (ref == null) {
                markedForRemoval.add(key);
                continue;
            }

            Future value = ref.get();
            if (value == null) {
                markedForRemoval.add(key);
                continue;
            }

            if (value.isDone()) {
                markedForRemoval.add(key);
            }
        }

        for (String key : markedForRemoval) {
            mapDataLoadTasks.remove(key);
        }

        final String sKey = dataCollection.getName() + "##" + nCollectionId + "##";
        WeakReference<Future<Exception>> weakTaskReference = mapDataLoadTasks.remove(sKey);
        if (weakTaskReference != null) {
            Future<Exception> taskByKey = weakTaskReference.get();
            if (taskByKey != null) {
                if (!taskByKey.isDone()) {
                    taskByKey.cancel(true);
                }
            }
        }

        final Future<Exception> newTask = task.runSeriallyAsyncTask();
        mapDataLoadTasks.put(sKey, new WeakReference<>(newTask));
    }

    /**
     * Same flow as doRefreshInternal, but the mode, show-events and page-swipe are read from the
     * argument while the other getters read the stored dataObject, which this method does not
     * replace.
     */
    public void refresh(IXoneObject dataObject) {
        //Только если изменился календарный режим - только тогда и только обновляем его
        final CalendarMode calendarMode = CalendarMode.fromProperty(dataObject, sPropName);
        if (this.calendarMode != calendarMode) {
            this.calendarMode = calendarMode;

            final Calendar calendarNow = this.currentViewDate;
            CalendarUtils.truncateTime(calendarNow);
            this.currentViewDate = calendarNow;
            bIsDayEvents = StringUtils.toBoolean(dataObject.FieldPropertyValue(sPropName, "show-events"), false);
            bPageSwipe = StringUtils.toBoolean(dataObject.FieldPropertyValue(sPropName, "page-swipe"), true);
            sCellFontName = getSafeFieldPropertyValue(dataObject, sPropName, "cell-fontname", "");
            nDayCellFontSize = getDayCellFontSize();
            nWeekCellFontSize = getWeekCellFontSize();
            nMonthCellFontSize = getMonthCellFontSize();
            bMonthSelectTodayOnMove = getMonthSelectTodayOnMove();
            bEventLineWidthSplit = getSafeFieldPropertyValueBooleanWithNull(dataObject, sPropName, "event-line-width-split", null);
            bUseUnixEpoch = getSafeFieldPropertyValueBoolean(dataObject, sPropName, "use-unix-epoch", false);
            createCalendarView(calendarNow, getExtendedPropertyMap());

            return;
        }

        refreshVisibility();

        if (isHidden()) {
            return;
        }

        refreshData();
        refreshDataset();
    }

    /**
     * Dispatches by view id: ids 1 to 999 are collection action icons, then add, previous, next
     * and the two mode switches. The switches only change calendarMode in memory (Day and Week, or
     * Month and Week) and apply a pending shift; failures go to handleError.
     */
    @SuppressLint("ResourceType")
    private void onItemClick(View v) {
        try {
            if ((v.getId() > 0) && (v.getId() < 1000)) {
                executeCollAction(v);

            } else if (v.getId() == LayoutIds.layoutThird) {
                editItem(null);

            } else if (v.getId() == LayoutIds.layoutFifth) {
                doInternalMoveCalendar(-1);

            } else if (v.getId() == LayoutIds.layoutFourth) {
                doInternalMoveCalendar(1);

            } else if (v.getId() == LayoutIds.layoutSixth) {
                if (calendarMode == CalendarMode.Day) {
                    calendarMode = CalendarMode.Week;
                } else {
                    calendarMode = CalendarMode.Day;
                }
                refreshData();

            } else if (v.getId() == LayoutIds.layoutSeventh) {
                if (calendarMode == CalendarMode.Month) {
                    calendarMode = CalendarMode.Week;
                } else {
                    calendarMode = CalendarMode.Month;
                }
                refreshData();
            }
        } catch (Exception ex) {
            this.handleError(ex);
        }
    }

    /**
     * Consumes the collection variable moveto once: next shifts by +1, prev by -1, any other
     * string by 0 and a non-string through toInt, then the variable is cleared before the pager
     * moves and its adapter is notified. Nothing happens when the variable is unset.
     */
    private void refreshData() {
        if (dataObject == null) {
            return;
        }
        final Object tag = dataCollection.getVariables("moveto");
        if (tag == null) {
            return;
        }
        int shift = 0;
        if (tag instanceof String) {
            if (tag.equals("next")) {
                shift = 1;
            } else if (tag.equals("prev")) {
                shift = -1;
            }
        } else {
            shift = NumberUtils.toInt(tag);
        }

        dataCollection.setVariables("moveto", null);
        PagerAdapter adapter = vCalendarViewAnimator.getAdapter();
        if (adapter == null) {
            return;
        }

        vCalendarViewAnimator.setCurrentPage(vCalendarViewAnimator.getCurrentItem() + shift, true);
        adapter.notifyDataSetChanged();
    }

    /**
     * Syncs visibility with the node's hidden flag, setting it only when it changes; no-op without
     * a layout node.
     */
    private void refreshVisibility() {
        if (dataLayout == null) {
            return;
        }
        if (isHidden()) {
            if (getVisibility() != GONE) {
                setVisibility(GONE);
            }

        } else {
            if (getVisibility() != VISIBLE) {
                setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Runs the collection action named by the view's tag after making sure an action element with
     * that name exists under coll-actions. A value popped from the owner app afterwards is passed
     * to the parent controller's getObjectView. An owner-app error whose number equals -8100 ends
     * the method silently; other failures go to handleError.
     */
    private void executeCollAction(View v) {
        final String sActionName = (String) v.getTag();
        if (TextUtils.isEmpty(sActionName))
            return;

        if (dataCollection == null)
            return;

        //Now load actions attached to collection.
        final XmlNode nodeAction = dataCollection.getProperties().createTextNode("coll-actions");
        if (nodeAction == null)
            return;

        final XmlNode nodeInserted = nodeAction.createChildElement("action", "name", sActionName);
        if (nodeInserted == null) {
            return;
        }

        try {
            dataCollection.ExecuteAction(sActionName);

            final IXoneObject retObject = (IXoneObject) dataCollection.getOwnerApp().PopValue();
            if (retObject != null) {
                ((ScreenController) vParent).getObjectView(retObject);
            }

        } catch (Exception e) {
            if (dataCollection != null) {
                if (dataCollection.getOwnerApp().getError() != null) {
                    if (dataCollection.getOwnerApp().getError().getNumber() == -8100)
                        return;
                }
            }
            this.handleError(e);
        }
    }

    /**
     * Opens the edit activity for a new object when the id is empty, otherwise for that id, using
     * the first of two activity classes found by name. The activity is taken from the parent
     * itself, its context or that context's base context; failing all of these throws
     * IllegalArgumentException. The guard flag is reset in finally, so it only blocks re-entry
     * during this synchronous call, and request code 503 goes with the start.
     */
    private void editItem(String sObjectId) {
        if (bIsEditOneObject) {
            return;
        }
        try {
            bIsEditOneObject = true;
            final Intent intent = new Intent();

            // Позволят перейти на новый активити.
            Class<?> activityClass = ReflectionUtils.findClass("com.pelvera.android.framework.activities.EditViewHyper");
            if (activityClass == null) {
                activityClass = ReflectionUtils.findClass("com.pelvera.android.framework.EditView");
            }
            if (activityClass == null) {
                throw new IllegalArgumentException("Cannot find valid EditView activity");
            }

            intent.setClass(getContext(), activityClass);
            intent.setAction(Intent.ACTION_MAIN);
            intent.putExtra("collname", dataCollection.getName());
            if (TextUtils.isEmpty(sObjectId)) {
                intent.putExtra("newobject", true);
            } else {
                intent.putExtra("ID", sObjectId);
            }
            intent.putExtra("locked", false);

            final Activity activity;
            if (vParent instanceof Activity) {
                activity = (Activity) vParent;
            } else if (vParent instanceof View) {
                final Context ctx = ((View) vParent).getContext();
                if (ctx instanceof Activity) {
                    activity = (Activity) ctx;
                } else if (ctx instanceof ContextThemeWrapper) {
                    final Context baseCtx = ((ContextThemeWrapper) ctx).getBaseContext();
                    if (baseCtx instanceof Activity) {
                        activity = (Activity) baseCtx;
                    } else {
                        activity = null;
                    }
                } else {
                    activity = null;
                }
            } else {
                activity = null;
            }

            if (activity == null) {
                throw new IllegalArgumentException("Cannot find suitable activity");
            }
            activity.startActivityForResult(intent, 503);
        } finally {
            bIsEditOneObject = false;
        }
    }

    /**
     * The adapter's event text at the given index is used as the object id to edit.
     */
    private void showEvent(Calendar selDate, int nSelEvent) {
        final String sObjectId = calendarAdapter.getEventText(selDate, nSelEvent);
        editItem(sObjectId);
    }

    /**
     * Shows the error through the context when it is a ScreenController; otherwise only prints the
     * stack trace. Null is ignored.
     */
    private void handleError(final Throwable ex) {
        if (ex == null) {
            return;
        }
        final Context ctx = getContext();
        if (ctx instanceof ScreenController) {
            ((ScreenController) ctx).showError(ex);
        } else {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Called by the pager and once by hand after each creation. It takes the page object for the
     * position from the adapter, finds its grid by tag and makes that grid's adapter current; a
     * pending clicked date is applied and cleared only when its month equals the page's collection
     * id, then the page script event runs.
     */
    @Override
    public void onPageSelected(int position) {
        final PagerAdapter adapter = vCalendarViewAnimator.getAdapter();
        if (adapter == null) {
            return;
        }
        final Object vv = adapter.instantiateItem(vCalendarViewAnimator, position);
        if (!(vv instanceof ViewGroup)) {
            return;
        }
        final ViewGroup vNewlyPage = (ViewGroup) vv;
        final View vGrid = vNewlyPage.findViewWithTag("##GRIDVIEW##");
        if (!(vGrid instanceof RecyclerView)) {
            return;
        }
        final RecyclerView vList = (RecyclerView) vGrid;
        calendarAdapter = (CalendarCellAdapter) vList.getAdapter();
        if (calendarAdapter == null) {
            return;
        }

        if ((clickViewDate != null) && (calendarAdapter.getCollectionId() == clickViewDate.get(Calendar.MONTH))) {
            calendarAdapter.setSelectedDate(clickViewDate);
            clickViewDate = null;
        }

        executeOnPageSelected();
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    /**
     * A cell's tag must be a Calendar or the click is ignored. The clicked date and hour are
     * published as the collection variables DATECALENDAR and TIMECALENDAR, and an ondateselected
     * script takes over the click. Otherwise Day mode opens the event or a new item, Month
     * switches calendarMode to Day or DayEvents per default-day-view, and Week opens the event or
     * switches to Day and applies a pending shift. Errors go to handleError.
     */
    @Override
    public void onCellItemClick(CalendarCellView view) {
        try {
            final Calendar calendar = (Calendar) view.getTag();
            if (calendar == null) {
                return;
            }
            //Выставили указатель текущей даты
            currentViewDate = view.getDate();
            clickViewDate = currentViewDate;
            dataCollection.setVariables("DATECALENDAR", currentViewDate);
            dataCollection.setVariables("TIMECALENDAR", view.getSelectedHour());
            final int nCell = view.getSelectedEvent();
            if (calendarAdapter != null) {
                calendarAdapter.setSelectedDate(currentViewDate);
                setClickedCalendar(calendar);
            }

            if (executeOnDateSelected(currentViewDate, view.getSelectedHour(), nCell)) {
                safeNotifyAdapter();
                return;
            }

            switch (calendarMode) {
                case Day: {
                    if (nCell >= 0) {
                        showEvent(calendar, nCell);
                    } else {
                        editItem(null);
                    }
                    break;
                }
                case Month: {
                    final String sDefaultCalendarView = dataCollection.CollPropertyValue("default-day-view");
                    if (TextUtils.equals("day", sDefaultCalendarView)) {
                        calendarMode = CalendarMode.Day;
                    } else {
                        calendarMode = CalendarMode.DayEvents;
                    }
                    break;
                }
                case Week: {
                    if (nCell >= 0) {
                        showEvent(calendar, nCell);
                    } else {
                        calendarMode = CalendarMode.Day;
                        refreshData();
                    }
                    break;
                }
            }
            safeNotifyAdapter();
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Returns false when no oncelldrop callback is bound. Otherwise it passes the target day,
     * month (Calendar-style, starting at 0) and year with the original coordinates and the dragged
     * object as event e to the callback, run serially; any failure, including a context that is
     * not a ScreenController, is reported and returns false.
     */
    @Override
    public boolean onViewDroppedInCell(CalendarCellView vCalendarCell, Calendar calEvent, int nOriginalX, int nOriginalY, Object oDraggedObject) {
        try {
            final BindingList fSelEvent = dataObject.getEventCallback("oncelldrop", sPropName);
            if (fSelEvent == null) {
                return false;
            }

            if (calEvent == null) {
                throw new IllegalArgumentException("Empty calendar argument");
            }

            final int nDay = calEvent.get(Calendar.DAY_OF_MONTH);
            final int nMonth = calEvent.get(Calendar.MONTH);
            final int nYear = calEvent.get(Calendar.YEAR);
            final EventOnCellDrop evintOnCellDrop = new EventOnCellDrop(dataObject.getOwnerApp(), dataObject, sPropName, nDay, nMonth, nYear, nOriginalX, nOriginalY, oDraggedObject);
            final ScreenController screen = (ScreenController) getContext();
            final EventCallbackAsyncTask task = new EventCallbackAsyncTask(screen, dataObject, screen.getHandler(), fSelEvent, new Object[]{new KeyValue("e", evintOnCellDrop)}, null, null);
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
            return true;
        } catch (Exception ex) {
            handleError(ex);
            return false;
        }
    }

    /**
     * True only with an object, a property name and a bound oncelldrop callback.
     */
    @Override
    public boolean hasOnCellDropEvent() {
        return dataObject != null && !TextUtils.isEmpty(sPropName) && dataObject.getEventCallback("oncelldrop", sPropName) != null;
    }

    /**
     * Reads the macros attribute of the contents node named by the property, split on semicolons,
     * e.g. A;B gives A and B; null when empty, when the object or key is null, or when the read
     * fails.
     */
    private static String[] createMacrosArray(final IXoneObject dataObject, final String runKey) {
        if (dataObject == null || runKey == null) {
            return null;
        }

        try {
            final String contents = dataObject.FieldPropertyValue(runKey, "contents");
            final String macros = dataObject.getOwnerCollection().NodePropertyValue("contents", contents, "macros");
            return TextUtils.isEmpty(macros) ? null : macros.split(";");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public boolean onTouchDisabled(View view, MotionEvent event) {
        return true;
    }

    /**
     * Called by onCellItemClick when a page adapter is known; the stored value is returned by
     * getClickedCalendar.
     */
    public void setClickedCalendar(Calendar calendarClicked) {
        this.calendarClicked = calendarClicked;
    }
}
