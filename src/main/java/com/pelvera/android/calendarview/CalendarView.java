/*
 * Shows the records of a collection as a calendar in one of four modes, lets the user page between
 * dates, and opens records or runs collection actions. setup stores the collection, sizes and
 * start date, then calls showForMode. showForMode picks a per-mode collection (a configured remote
 * collection or the same one) and rebuilds the header and the page animator. It then adds one page
 * made by a build*Page method, which sets a date filter on its collection and gives that
 * collection and an empty events-by-date map to a CalendarDataThread and to the adapter or grid.
 * Previous/next clicks build a page for the adjacent date and flip the animator. Day taps post the
 * ondateselected action, switch mode or open the edit activity. The fields adapter, animator,
 * gridView and currentDate, and the collection's filter, are replaced whenever a page or layout is
 * built, so a show*Layout call must come before any show*View call.
 */
package com.pelvera.android.calendarview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import app.task.DrawableDecoder;
import activitysupport.ErrorReporter;
import utils.CalendarUtils;
import utils.NumberUtils;
import utils.StringUtils;
import errors.ExceptionWrapper;

import app.list.CollectionQueries;

import activitysupport.ScreenController;
import activitysupport.XmlNode;
import activitysupport.XmlNodeList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Calendar view for a collection.
 * View modes: 0 month, 1 day, 2 week, 3 day events grid.
 */
public final class CalendarView extends LinearLayout 
					  implements View.OnCreateContextMenuListener,
								 View.OnClickListener,
								 View.OnLongClickListener,
								 AdapterView.OnItemClickListener,
								 AbsListView.OnScrollListener
{
	/**
	 * Chooses which page builder showForMode and the previous/next buttons use. It is changed by
	 * the header mode buttons and by day taps, and setupHeader reads it to pick the background of
	 * the active mode button.
	 */
	public int viewMode;
	public Handler handler;
	/**
	 * Date of the most recently built page or tapped day. setCurrentViewDate stores the caller's
	 * Calendar object itself, not a copy. redraw and the mode buttons rebuild at this date.
	 */
	public Calendar currentDate;
	public Activity activity;
	/**
	 * Set once in setup. When no remote collection is configured for a mode, the build*Page
	 * methods call setFilter on this same object, so its filter matches the most recently built
	 * page.
	 */
	public IXoneCollection collection;
	/**
	 * Set in setup from the editmask property, or 0xff when that is empty. Only bit 0 is read
	 * here: setupHeader shows the add button when it is set and hides it otherwise.
	 */
	public int editMask;
	/**
	 * Header that setupHeader finds or creates. updateTitle and the list and week page builders
	 * read it, so it must exist before they run.
	 */
	public LinearLayout headerLayout;
	/**
	 * Page container made by each show*Layout method. The show*View methods add pages to it, and
	 * onClick reads the date tag of its current page.
	 */
	public CurlViewAnimator animator;
	/**
	 * Adapter of the last month, week or day list page. buildGridPage and rebuildAt set it to
	 * null, which is why refresh and onItemClick check it before use.
	 */
	public CalendarGridAdapter adapter;
	public ObjectSelectionListener listener;
	/**
	 * Object list that setup loads from the collection. It is handed to every CalendarDataThread.
	 */
	public List items;
	/**
	 * Pixel sizes passed to setup. They size the month halves and adapters, and width decides
	 * compactMode.
	 */
	public int height, width;
	/**
	 * Blocks re-entrant calls to openEditView while it is building and sending its intent.
	 */
	public boolean launchingEdit;
	/**
	 * The collection's "oncelldraw" node, or null. It is passed to every CalendarGridAdapter.
	 */
	public XmlNode cellDrawAction;
	/**
	 * True when width is 600 or less. It decides which title view updateTitle writes to.
	 */
	public boolean compactMode;
	/**
	 * Single-column grid of the day list page. onScroll moves it to match the scrolled grid.
	 */
	public AutoHeightGridView timeList;
	/**
	 * Events grid of the last month or day-events page. refresh reloads it.
	 */
	public MonthGridView gridView;

	public CalendarView(Context context)
	{
		super(context);
	}
	
	/**
	 * Scans the collection's properties in order and returns the first field whose "datefrom"
	 * property parses as true. It returns null when the collection is null or no field matches.
	 * Every page builder stops early on an empty result, because there is no field to filter by.
	 */
	public static String getDateFieldName(IXoneCollection collection)
	{
		if (collection == null) return null;
		
		try 
		{
			for (int i = 0; i < collection.getPropertyCount(); i++)
			{
				String fieldName = collection.PropertyName(i); 
				boolean isDate = StringUtils.parseBoolean(collection.FieldPropertyValue(fieldName, "datefrom"), false);				
				if (isDate) return fieldName;
			}
			return null;
		} 
		catch (Exception ex)
		{
			// Rethrows any exception from the property calls as the wrapper's unchecked type, so
			// callers need no throws clause.
			throw ExceptionWrapper.wrap(ex);
		}
	}

	
	/**
	 * Returns the object id of the event at index pressedEventNumber among the adapter's events
	 * for date, or null if there is no such list, index or event. The map is keyed by Calendar,
	 * and Calendar.equals compares both the time in milliseconds and the calendar settings, so
	 * date must match a stored key exactly. adapter must not be null when this is called.
	 */
	public final String getCellText(Calendar date, int pressedEventNumber)
	{
		List list = (List)adapter.getEventsByDate().get(date);

		if (list == null) return null;
		if (pressedEventNumber < 0) return null;
		if (list.size() <= pressedEventNumber) return null;
		
		CalendarEvent ce = (CalendarEvent)list.get(pressedEventNumber);

		if (ce == null) return null;
		
		return ce.getObjectId();		
	}
	
	/**
	 * For modes 0 to 3, looks up the collection named by the matching remote-coll-* property and
	 * gives it the developed link filter and filter of coll. For example, mode 2 with
	 * remote-coll-week set returns that collection. If nothing is configured, the mode is unknown,
	 * or a lookup throws, coll itself is returned, so callers can compare the result with coll to
	 * tell whether a remote collection is in use.
	 */
	public final IXoneCollection resolveRemoteCollection(IXoneCollection coll, int viewMode)
	{
		IXoneCollection remoteColl = null;
		try {
			switch (viewMode)
			{
				case 0:
					if (coll != null && !StringUtils.isEmpty(coll.CollPropertyValue("remote-coll-month")))
					{
						remoteColl = coll.getOwnerApp().GetCollection(coll.CollPropertyValue("remote-coll-month"));
					}
					break;
				case 1:
					if (coll != null && !StringUtils.isEmpty(coll.CollPropertyValue("remote-coll-day")))
					{
						remoteColl = coll.getOwnerApp().GetCollection(coll.CollPropertyValue("remote-coll-day"));
					}
					break;
				case 3:
					if (coll != null && !StringUtils.isEmpty(coll.CollPropertyValue("remote-coll-events")))
					{
						remoteColl = coll.getOwnerApp().GetCollection(coll.CollPropertyValue("remote-coll-events"));
					}
					break;
				case 2:
					if (coll != null && !StringUtils.isEmpty(coll.CollPropertyValue("remote-coll-week")))
					{
						remoteColl = coll.getOwnerApp().GetCollection(coll.CollPropertyValue("remote-coll-week"));
					}
					break;
			}
			// The remote collection inherits the source's current filters before a page builder
			// adds its own date filter.
			if (remoteColl != null) 
			{ 
				remoteColl.setLinkFilter(coll.getDevelopedLinkFilter());
				remoteColl.setFilter(coll.getDevelopedFilter());
				return remoteColl;
			} 
		} catch (Exception ex)
		{
			// A failed lookup is printed and the local collection is used instead.
			ex.printStackTrace();
		}
		return coll;
	}

	/**
	 * Sends errors to the hosting ScreenController when there is one; otherwise only prints the
	 * stack trace.
	 */
	public final void handleError(Exception e)
	{
		Context context = this.getContext();
		if (context instanceof ScreenController)
		{
			((ScreenController)context).handleError(e);
		} else
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs the collection's "ondateselected" action, then pops a value from the owner app. If the
	 * value is an object and a listener is set, that object is passed to the listener. Any failure
	 * goes to handleError.
	 */
	public final void runDateSelectedAction()
	{
		try
		{
			collection.ExecuteCollAction("ondateselected");
			IXoneObject ixo = (IXoneObject)collection.getOwnerApp().PopValue();
			if (ixo != null && listener != null)
			{
				listener.onObjectSelected(ixo);
			}
		} catch (Exception e)
		{
			this.handleError(e);
		}		
	}

	/**
	 * Always tells the current adapter (if any) to redraw. With reloadData it also reloads the
	 * events grid and redraws its adapter, using the gridView field first and otherwise looking
	 * the grid up by id.
	 */
	public void refresh(boolean reloadData)
	{
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
		
		if (reloadData)
		{
			MonthGridView grid = gridView;
			if (grid == null)
			{
				grid = (MonthGridView)findViewById(ViewIds.eventsGrid);
			}
			if (grid != null)
			{
				grid.reload();
				grid.getEventsAdapter().notifyDataSetChanged();
			}
		}		
	}
	
	/**
	 * Only String tags are treated as object ids. Other tags and null are ignored.
	 */
	public final void openTaggedItem(View view)
	{
		Object oValue = view.getTag();
		if (oValue == null) return;
		

		if (oValue instanceof String)
			openEditView((String)oValue);
	}
	
	public void redraw()
	{
		rebuildAt(currentDate);
	}
	
	/**
	 * Clearing adapter and animator before showForMode means nothing from the old layout survives.
	 * showForMode then rebuilds the header, animator and page for the current viewMode at the
	 * given date.
	 */
	public final void rebuildAt(Calendar date)
	{
		adapter = null;
		animator = null;
		this.showForMode(collection, date, this.viewMode);
	}
	
	/**
	 * Must run before any other method, because it sets the collection, sizes, handler and
	 * listener that the rest of the class uses. When aCollection is null, the collection comes
	 * from ixo's contents, named by the field's "contents" property, so ixo must then be non-null.
	 * If no collection results, it returns before anything is drawn.
	 */
	public void setup(Activity activity, CalendarHost host, ObjectSelectionListener selectionListener, Handler handler, IXoneObject ixo, String fieldName, int viewMode, Calendar date, IXoneCollection aCollection, int width, int height)
	{
		this.width = width; 
		this.height = height;
		this.activity = activity;
		this.listener = selectionListener;
		this.viewMode = viewMode;
		this.handler = handler;
		this.setOrientation(LinearLayout.VERTICAL);
		// Read before the collection is chosen, because it is needed only when aCollection is
		// null.
		String objectContents = getObjectContents(ixo, fieldName);
		
		if (items == null)
			items = new ArrayList();
		else
			items.clear();
		
		if (aCollection == null)
			this.collection = ixo.Contents(objectContents);
		else this.collection = aCollection;
		
		IXoneCollection fullColl = this.collection;
		if (fullColl == null) return;
		
		// Integer.parseInt throws NumberFormatException if the editmask property is set but not
		// numeric.
		String editMaskStr = fullColl.CollPropertyValue("editmask");
		if (StringUtils.isEmpty(editMaskStr))
			editMask = 0xff;
		else
			editMask = Integer.parseInt(editMaskStr);
		
		cellDrawAction = collection.getProperties().getChildNode("oncelldraw");
		
		// Replaces the list prepared just above with the objects loaded from the collection.
		this.items = CollectionQueries.getObjects(collection, 4);
		setOnLongClickListener(this);
		// Works on a normalized clone, so the caller's Calendar is never modified.
		Calendar currentDate = (Calendar)date.clone();
		CalendarUtils.normalize(currentDate);
		this.currentDate = currentDate;
		
		showForMode(fullColl, currentDate, this.viewMode);
	}

	/**
	 * If no event exists at that index, getCellText returns null, and openEditView then opens a
	 * new object instead of an existing one.
	 */
	public final void openCellItem(Calendar date, int pressedEventNumber)
	{
		openEditView(getCellText(date, pressedEventNumber));
	}
	
	/**
	 * Writes the title into the compact title view when compactMode is on, and into the normal
	 * title otherwise. Does nothing if the header lacks that view.
	 */
	public final void updateTitle(Calendar value, int viewMode)
	{
		TextView tvTitle = null;
		if (compactMode)
		{
			tvTitle = (TextView)headerLayout.findViewById(ViewIds.titleCompact);
		} else
		{
			tvTitle = (TextView)headerLayout.findViewById(ViewIds.title);
		}
		
		if (tvTitle != null)
		{
			Context context = this.getContext();
			switch (viewMode)
			{
				case 0:
				{
					// Month mode shows month and year without a day number.
					tvTitle.setText(DateUtils.formatDateTime(context, value.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY));
				}
				break;
				case 1:
				case 3:
				{
					tvTitle.setText(DateUtils.formatDateTime(context, value.getTimeInMillis(), DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY));
				}
				break;
				case 2:
				{
					// Week mode builds "<week label> N (month year)" from the first day of value's
					// week. The end month is appended only when the week crosses a month. For
					// example, a week starting on the 29th of a 31-day month ends on the 4th of
					// the next month, so both months are shown.
					Calendar selDate = value;
					Calendar startDate = (Calendar)selDate.clone();
					// Moves the clone to the first day of its own week, using the calendar's
					// first-day-of-week setting.
					startDate.set(Calendar.DAY_OF_WEEK, selDate.getFirstDayOfWeek());
					
					long startTime = startDate.getTimeInMillis();
					StringBuilder str = new StringBuilder();
					str.append(getContext().getString(StringIds.weekLabel)).append(" ").append(value.get(Calendar.WEEK_OF_YEAR)).append(" (");
					str.append(DateUtils.formatDateTime(context, startTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY));
					Calendar endDate = (Calendar)startDate.clone();
					endDate.add(Calendar.DAY_OF_YEAR, 6);
					long endTime = endDate.getTimeInMillis();
					
					if (startDate.get(Calendar.MONTH) != endDate.get(Calendar.MONTH))
						str.append(" - ").append(DateUtils.formatDateTime(context, endTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY));
					str.append(")");
					tvTitle.setText(str.toString());
				}
				break;
			}
		}
	}
	/**
	 * Builds a page for date and tags it with that date, which onClick later reads to step back or
	 * forward. It records the date as current and adds the page to animator, so a show*Layout call
	 * must have set animator first. The other three show*View methods follow the same pattern.
	 */
	public final void showGridView(IXoneCollection coll, Calendar date)
	{		
		View view = buildGridPage(coll, date);
		view.setTag(date);
		setCurrentViewDate(date);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		animator.addView(view, layoutParams);
	}
	
	public final void showListView(IXoneCollection coll, Calendar date)
	{
		View view = buildListPage(coll, date);
		view.setTag(date);
		setCurrentViewDate(date);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		animator.addView(view, layoutParams);
	}
	
	public final void showMonthView(IXoneCollection coll, IXoneCollection remoteColl, Calendar date)
	{		
		View view = buildMonthPage(coll, remoteColl, date);
		view.setTag(date);
		setCurrentViewDate(date);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		animator.addView(view, layoutParams);
	}
	
	
	public final void showWeekView(IXoneCollection coll, Calendar date)
	{
		View view = buildWeekPage(coll, date);
		view.setTag(date);
		setCurrentViewDate(date);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		animator.addView(view, layoutParams);
	}
	
	public Calendar getCurrentViewDate()
	{
		return currentDate;
	}
	
	public int getViewMode()
	{
		return viewMode;
	}
	
	/**
	 * Returns false when the collection defines no "ondateselected" node. Otherwise it queues
	 * runDateSelectedAction on the handler, so the action runs after the current click callback
	 * returns, and reports true so the caller skips its own tap handling.
	 */
	public final boolean postDateSelected()
	{
		if (collection.getProperties().getChildNode("ondateselected") == null) 
			return false;
		
		final CalendarView that = this;
		handler.post(
			new Runnable()
			{
				public void run() 
				{
					that.runDateSelectedAction();
				}
			}
		);
		
		return true;
	}
	
	/**
	 * Builds a new events grid view for a single day
	 * @param dateInMonth The date whose events are displayed
	 * @return The view that shows the events of the day for given collection and fields
	 */
	public final View buildGridPage(IXoneCollection collection, Calendar dateInMonth)
	{
		// Builds the day-events page: a vertical layout holding one MonthGridView for a single
		// day.
		Context context = getContext();
		Calendar firstDate = (Calendar)dateInMonth.clone();		
		CalendarUtils.normalize(firstDate);
		LinearLayout view = new LinearLayout(context);
		view.setOrientation(LinearLayout.VERTICAL);		
		
		String dateFieldName = getDateFieldName(collection);
		// Without a date field, the returned layout is empty and gridView and adapter keep their
		// previous values.
		if (TextUtils.isEmpty(dateFieldName)) return view;
		
		// Filter items by date
		collection.setFilter(dateFieldName + ">='" + collection.variantToString(firstDate, 8) + "' AND " + dateFieldName + "<='" + collection.variantToString(firstDate, 12) + "'");
		
		// Add events to increase performance in grid generation
		Map eventsByDate = new HashMap();
		// The grid gets its own CalendarDataThread and events map; this page does not use a
		// CalendarGridAdapter.
		MonthGridView grid = new MonthGridView(context);
		grid.bind(new CalendarDataThread(this.handler, height, collection, items, eventsByDate, dateFieldName), eventsByDate, dateInMonth, 31, 30);
		grid.setBackgroundColor(Color.DKGRAY);
		grid.setOnItemClickListener(this);
		grid.setId(ViewIds.eventsGrid);
		view.addView(grid, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		gridView = grid;
		// Cleared so that refresh and onItemClick do not act on the adapter of a previous page.
		adapter = null;

		return view;
	}
	
	/**
	 * Builds the day list page: a scrolling row with a narrow disabled SingleColumnGridView on the
	 * left and a one-column AutoHeightGridView on the right. The right grid shows the day's events
	 * through a new CalendarGridAdapter, which replaces the adapter field.
	 */
	public final View buildListPage(IXoneCollection collection, Calendar dateInDay)
	{
		Context context = getContext();
		Calendar firstDate = (Calendar)dateInDay.clone();
		
		LinearLayout view = new LinearLayout(context);
		view.setOrientation(LinearLayout.VERTICAL);		

		Paint measurePaint = new Paint();
		measurePaint.setColor(Color.WHITE);
		measurePaint.setStrokeWidth(2);
		measurePaint.setTextSize(16);
		measurePaint.setTextAlign(Paint.Align.LEFT);
		measurePaint.setAntiAlias(true);

		// The narrow column is as wide as the text "MM" measured at text size 16.
		int firstColumnWidth = (int)measurePaint.measureText("MM");
		
		ScrollView scrollView = new ScrollView(context);
		view.addView(scrollView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		// The scrolled content has a fixed height of 24 * 3 * 20 = 1440 pixels.
		scrollView.addView(layout, ViewGroup.LayoutParams.FILL_PARENT, 24 * 3 * 20);
		SingleColumnGridView simpleGrid = new SingleColumnGridView(context);
		simpleGrid.setEnabled(false);
		simpleGrid.setFocusable(false);
		simpleGrid.setFocusableInTouchMode(false);
		layout.addView(simpleGrid, firstColumnWidth, ViewGroup.LayoutParams.FILL_PARENT);
		timeList  = new AutoHeightGridView(context);
		timeList.setOnItemClickListener(this);
		timeList.setNumColumns(1);
		
		String dateFieldName = getDateFieldName(collection);
		// Without a date field, the page is returned without the event list and the adapter field
		// is left unchanged.
		if (TextUtils.isEmpty(dateFieldName)) return view;
		
		// Filter items by date
		collection.setFilter(dateFieldName + ">='" + collection.variantToString(firstDate, 8) + "' AND " + dateFieldName + "<='" + collection.variantToString(firstDate, 12) + "'");
		
		// Add events to increase performance in grid generation
		Map eventsByDate = new HashMap();
		CalendarDataThread dataThread = new CalendarDataThread(this.handler, height, collection, items, eventsByDate, dateFieldName);
		// headerLayout.getHeight() is 0 before the header has been laid out, in which case the
		// whole height is passed to the adapter.
		adapter = new CalendarGridAdapter(context, dataThread, collection, eventsByDate, viewMode, dateInDay.get(Calendar.MONTH), firstDate, currentDate, 1, height - headerLayout.getHeight(), cellDrawAction);
		timeList.setAdapter(adapter);
		layout.addView(timeList, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

		return view;
	}
	/**
	 * Builds a new Month view 
	 * @param dateInMonth The date for which the fragment is building to display a Month.
	 * For example a date in October will build a view from October 1st to October 31st (including days from the months before and after that are displayed because they fit in the first week of the month and the last one)
	 * @return The fragment that shows the month for given collection and fields
	 */
	public final View buildMonthPage(IXoneCollection collection, IXoneCollection remoteColl, Calendar dateInMonth)
	{
		Context context = getContext();
		Calendar firstDate = (Calendar)dateInMonth.clone(); 
		// Moves to the first day of the month at 00:00:00. Milliseconds are not reset, but
		// lastDate copies this time, so the day count below stays whole.
		firstDate.set(Calendar.DAY_OF_MONTH, 1);
		firstDate.set(Calendar.HOUR_OF_DAY, 00);
		firstDate.set(Calendar.MINUTE, 00);
		firstDate.set(Calendar.SECOND, 00);
		
		long firstDateTimeInMillis = firstDate.getTimeInMillis();
				
		
		// Starts at the same instant as firstDate, then jumps to the last day of its month.
		GregorianCalendar lastDate = (GregorianCalendar)GregorianCalendar.getInstance(); 
		lastDate.setTime(firstDate.getTime()); 
		lastDate.set(Calendar.DAY_OF_MONTH, firstDate.getActualMaximum(Calendar.DAY_OF_MONTH));
		long lastDateTimeInMillis = lastDate.getTimeInMillis();

		// Holds 0 when weeks start on Sunday and 1 when they start on Monday. It is added after
		// the forward walk so the span ends on the day before the next week starts.
		int lastExtraDaysOfLastWeek = lastDate.getFirstDayOfWeek() - 1;
		int lastDatesOfMonthWeek = lastDate.getActualMaximum(Calendar.DAY_OF_WEEK);
		int lastDayInMonthWeekDay = 0;
		
		// Walks forward until the last weekday value, Saturday (7). For example, a 31-day month
		// whose 31st is a Friday moves one day to Saturday. With Monday-first weeks, one more day
		// is then added, ending on Sunday.
		while((lastDayInMonthWeekDay = lastDate.get(Calendar.DAY_OF_WEEK)) < lastDatesOfMonthWeek)
		{
			lastDate.add(Calendar.DAY_OF_MONTH, 1);
			
			if (lastDate.get(Calendar.DAY_OF_WEEK) == lastDatesOfMonthWeek) break;
		}
		lastDateTimeInMillis = lastDate.getTimeInMillis();
		lastDate.add(Calendar.DAY_OF_YEAR, lastExtraDaysOfLastWeek);
		lastDateTimeInMillis = lastDate.getTimeInMillis();
		
		int firstDateOfWeekDayWeek = firstDate.getFirstDayOfWeek();
		int firstDayInMonthWeekDay = 0;
		
		// Walks back while the weekday value is above the first day of the week. For example, a
		// 1st falling on Wednesday (4) moves back three days to Sunday (1) when weeks start on
		// Sunday.
		while((firstDayInMonthWeekDay = firstDate.get(Calendar.DAY_OF_WEEK)) > firstDateOfWeekDayWeek)
		{
			firstDate.add(Calendar.DAY_OF_MONTH, -1);
		}
		firstDateTimeInMillis = firstDate.getTimeInMillis();
		
		LinearLayout view = new LinearLayout(context);
		
		// Portrait stacks the day grid above the events grid; landscape puts them side by side.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			view.setOrientation(LinearLayout.VERTICAL);
		else view.setOrientation(LinearLayout.HORIZONTAL);

		LinearLayout layHours = new LinearLayout(context);
		layHours.setOrientation(LinearLayout.VERTICAL);
		WeekGridView weekGridView = new WeekGridView(context);
		weekGridView.bindWeek(firstDate, 1);
		layHours.addView(weekGridView, ViewGroup.LayoutParams.FILL_PARENT, Utils.dpToPxInt(getContext(), 18f));


		GridView hourGrid = new GridView(context);
		hourGrid.setOnItemClickListener(this);
		hourGrid.setNumColumns(7);
				
		// Counts whole days, inclusive of both ends. For the month above, Sunday before the 1st
		// through the Saturday after the 31st is 3 + 31 + 1 = 35 days, which is exactly 5 weeks.
		int days = (int)((lastDateTimeInMillis - firstDateTimeInMillis) / (1000 * 60 * 60 * 24)) + 1;
		
		// Round the number of days up to whole weeks
		int weeks = days / 7;
		// For example, 36 days gives weeks = 5, and since 35 < 36, days becomes 42. An exact
		// multiple of 7 is left unchanged.
		if (weeks * 7  < days) days = (weeks + 1) * 7;
		
		String dateFieldName = getDateFieldName(collection);
		if (TextUtils.isEmpty(dateFieldName)) return view;
		
		// The upper bound of the filter is firstDate plus the rounded day count.
		Calendar endDate = (Calendar)firstDate.clone();
		endDate.add(Calendar.DAY_OF_YEAR, days);
		endDate.getTime();
		
		// Filter items and order by date
		collection.setFilter(new StringBuilder(dateFieldName).append(">='").append(collection.variantToString(firstDate, 8)).append("' AND ")
										 .append(dateFieldName).append("<='").append(collection.variantToString(endDate, 8)).append("'").toString());
		// Sorting by the date field orders the results by date.
		collection.setSort(dateFieldName);
		
		// Add events to increase performance in grid generation
		Map eventsByDate = new HashMap();
		CalendarDataThread dataThread = new CalendarDataThread(this.handler, height, collection, items, eventsByDate, dateFieldName);
		
		// Screenheight minus half to make it fit in the UI,
		// Leave space for button bar + title bar
		int controlHeight = 0;
		
		
		// In landscape, 48dp and 22dp are subtracted from the height to leave room for the bars.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			controlHeight = height / 2;
		else controlHeight = (int)(height - Utils.dpToPx(context, 48f) - Utils.dpToPx(context, 22f));
			
		adapter = new CalendarGridAdapter(context, dataThread, collection, eventsByDate, viewMode, dateInMonth.get(Calendar.MONTH), firstDate, currentDate, days, controlHeight, cellDrawAction);
		
		hourGrid.setAdapter(adapter);
		
		// Portrait gives the day grid half the height; landscape gives it half the width and the
		// full height.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			layHours.addView(hourGrid, ViewGroup.LayoutParams.WRAP_CONTENT, height / 2);
		else layHours.addView(hourGrid, width / 2, height);
		
		view.addView(layHours, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		String maxEventsValue;
		try
		{
			maxEventsValue = collection.CollPropertyValue("max-events");
		} catch (Exception ex)
		{
			throw ExceptionWrapper.wrap(ex);
		}
		// A missing or non-numeric max-events value falls back to 20 on tablets and 10 otherwise.
		int maxEvents = NumberUtils.parseInt(maxEventsValue, Utils.isTablet(getContext()) ? 20 : 10); 

		MonthGridView grid = null;
		// With no remote collection, the events grid gets no data thread of its own and shares the
		// adapter's events map. With a remote collection, it gets its own filtered, sorted
		// collection, map and thread, with 10 passed both to that thread and as the grid's event
		// limit.
		if (collection.equals(remoteColl))
		{
			grid = createGridView(null, eventsByDate, dateInMonth, maxEvents);
		} else
		{
			Map remoteEventsByDate = new HashMap();
			remoteColl.setFilter(new StringBuilder(dateFieldName).append(">='").append(collection.variantToString(firstDate, 8)).append("' AND ")
					 .append(dateFieldName).append("<='").append(collection.variantToString(endDate, 8)).append("'").toString());
			remoteColl.setSort(dateFieldName);
			dataThread = new CalendarDataThread(this.handler, height, remoteColl, items, remoteEventsByDate, dateFieldName, 10);
			grid = createGridView(dataThread, remoteEventsByDate, dateInMonth, 10);
		}
		
		grid.setOnItemClickListener(this);
		grid.setId(ViewIds.eventsGrid);
		view.addView(grid, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		gridView = grid;

		return view;
	}
	
	/**
	 * Builds a new week view 
	 * @param dateInWeek The date for which the fragment is building to display a week.
	 * @return The fragment that shows the week for given collection and fields
	 */
	public final View buildWeekPage(IXoneCollection collection, Calendar dateInWeek)
	{
		Context context = getContext();
		// Builds the week page from a normalized clone, so the caller's date is not changed.
		Calendar firstDate = (Calendar)dateInWeek.clone();		
		CalendarUtils.normalize(firstDate);
		
		long firstDateTimeInMillis = firstDate.getTimeInMillis();
				
		
		GregorianCalendar lastDate = (GregorianCalendar)GregorianCalendar.getInstance(); 
		lastDate.setTime(firstDate.getTime());
		int lastDatesOfMonthWeek = lastDate.getActualMaximum(Calendar.DAY_OF_WEEK);
		int lastDayInMonthWeekDay = 0;
		
		while((lastDayInMonthWeekDay = lastDate.get(Calendar.DAY_OF_WEEK)) < lastDatesOfMonthWeek)
		{
			lastDate.add(Calendar.DAY_OF_MONTH, 1);
			
			if (lastDate.get(Calendar.DAY_OF_WEEK) == lastDatesOfMonthWeek) break;
		}
		long lastDateTimeInMillis = lastDate.getTimeInMillis();
		int lastExtraDaysOfLastWeek = lastDate.getFirstDayOfWeek() - 1;
		
		lastDate.add(Calendar.DAY_OF_YEAR, lastExtraDaysOfLastWeek);
		lastDateTimeInMillis = lastDate.getTimeInMillis();
		
		int firstDateOfWeekDayWeek = firstDate.getFirstDayOfWeek();
		int firstDayInMonthWeekDay = 0;
		
		// Moves firstDate back to the first day of its week; the filter and the day labels both
		// start there.
		while((firstDayInMonthWeekDay = firstDate.get(Calendar.DAY_OF_WEEK)) > firstDateOfWeekDayWeek)
		{
			firstDate.add(Calendar.DAY_OF_MONTH, -1);
		}
		firstDateTimeInMillis = firstDate.getTimeInMillis();
		
		
		LinearLayout view = new LinearLayout(context);
		view.setOrientation(LinearLayout.VERTICAL);		
		
		// Top row: a black spacer as wide as the hour column, then the day labels of the week.
		LinearLayout layHours = new LinearLayout(context);
		layHours.setOrientation(LinearLayout.HORIZONTAL);		
		view.addView(layHours, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		ImageView borderImage = new ImageView(context);
		borderImage.setBackgroundColor(Color.BLACK);
		
		Paint measurePaint = new Paint();
		measurePaint.setColor(Color.WHITE);
		measurePaint.setStrokeWidth(2);
		measurePaint.setTextSize(16);
		measurePaint.setTextAlign(Paint.Align.LEFT);
		measurePaint.setAntiAlias(true);

		int firstColumnWidth = (int)measurePaint.measureText("MM");
		
		layHours.addView(borderImage, firstColumnWidth, ViewGroup.LayoutParams.FILL_PARENT);
		WeekGridView weekGridView = new WeekGridView(context);
		weekGridView.bindWeek(firstDate, 3);
		layHours.addView(weekGridView, ViewGroup.LayoutParams.FILL_PARENT, Utils.dpToPxInt(getContext(), 18f));

		
		
		// Bottom row: a 1440-pixel scrolling area holding the hour column and a seven-column grid
		// of day cells.
		ScrollView scrollView = new ScrollView(context);
		view.addView(scrollView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		layHours = new LinearLayout(context);
		layHours.setOrientation(LinearLayout.HORIZONTAL);
		scrollView.addView(layHours, ViewGroup.LayoutParams.FILL_PARENT, 24 * 3 * 20);
		
		SingleColumnGridView simpleGrid = new SingleColumnGridView(context);
		simpleGrid.setEnabled(false);
		simpleGrid.setFocusable(false);
		simpleGrid.setFocusableInTouchMode(false);
		layHours.addView(simpleGrid, firstColumnWidth, ViewGroup.LayoutParams.FILL_PARENT);
		GridView hourGrid = new GridView(context);
		hourGrid.setOnItemClickListener(this);
		hourGrid.setNumColumns(7);
		// Scroll events from this grid go to onScroll.
		hourGrid.setOnScrollListener(this);
				
		
		String dateFieldName = getDateFieldName(collection);
		if (TextUtils.isEmpty(dateFieldName)) return view;
		
		// The filter covers firstDate through seven days later, both ends included.
		Calendar endDate = (Calendar)firstDate.clone();
		endDate.add(Calendar.DAY_OF_YEAR, 7);
		endDate.getTime();
		
		// Filter items by date
		collection.setFilter(new StringBuilder(dateFieldName).append(">='").append(collection.variantToString(firstDate, 8)).append("' AND ")
										 .append(dateFieldName).append("<='").append(collection.variantToString(endDate, 8)).append("'").toString());
		
		// Add events to increase performance in grid generation
		Map eventsByDate = new HashMap();
		CalendarDataThread dataThread = new CalendarDataThread(this.handler, height, collection, items, eventsByDate, dateFieldName);
		// The adapter gets 7 cells and the height minus the header's current height.
		adapter = new CalendarGridAdapter(context, dataThread, collection, eventsByDate, viewMode, dateInWeek.get(Calendar.MONTH), firstDate, currentDate, 7, height - headerLayout.getHeight(), cellDrawAction);
		hourGrid.setAdapter(adapter);
		
		layHours.addView(hourGrid, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		
		return view;
	}
	
	/**
	 * Dispatches on viewMode to the matching show*Layout, passing the per-mode collection.
	 * viewMode must be 0 to 3, because animator is set only by those layouts and is used right
	 * after the switch.
	 */
	public final void showForMode(IXoneCollection collection, Calendar date, int viewMode)
	{
		switch (viewMode)
		{
			case 2:
				showWeekLayout(resolveRemoteCollection(collection, 2), date);
				break;
			case 3:
				showGridLayout(resolveRemoteCollection(collection, 3), date);
				break;
			case 1:
				showListLayout(resolveRemoteCollection(collection, 1), date);
				break;
			case 0:
				// Month mode also resolves the mode-3 collection. buildMonthPage compares it with
				// the month collection to decide whether the events grid needs its own data.
				showMonthLayout(resolveRemoteCollection(collection, 0), resolveRemoteCollection(collection, 3), date);
				break;
		}
		
		// The first page of a freshly built layout is shown without the animation.
		animator.setAnimated(false);
	}

	/**
	 * Clears this view, rebuilds the header, inflates a fresh animator page and adds the first
	 * page. showMonthLayout, showGridLayout and showWeekLayout follow the same order.
	 */
	public final void showListLayout(IXoneCollection collection, Calendar date)
	{
		Context context = getContext();
		removeAllViews();
		setupHeader(date, viewMode);
		FrameLayout layout = new FrameLayout(context);
		addView(layout, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		LayoutInflater.from(context).inflate(LayoutIds.animatorPage, layout, true);
		animator = (CurlViewAnimator)findViewById(ViewIds.animator);
		
		showListView(collection, date);
	}

	@Override
	public void onClick(View view)
	{
		try
		{
			// Local lookup of the animator; it shadows the field.
			CurlViewAnimator animator = (CurlViewAnimator)findViewById(ViewIds.animator);

			// Ids from 1 to 999 are the action buttons, which addActionButtons numbers from 100
			// upward, and they run the action named in their tag.
			if (view.getId() > 0 && view.getId() < 1000)
			{
				runCollAction(view);
			} else if (view.getId() == ViewIds.previousButton)
			{
				// Clones the date tag of the current page so that tag is not altered. The page for
				// the adjacent date is added before the flip, so the animator has a page to flip
				// to.
				Calendar value = (Calendar)((Calendar)animator.getCurrentPage().getTag()).clone();
				switch (viewMode)
				{
					// Day-events and day-list pages step one day, month pages one month and week
					// pages one week. Any other mode returns without changes.
					case 3:
						value.add(Calendar.DAY_OF_MONTH, -1);
						value.getTimeInMillis();
						showGridView(resolveRemoteCollection(collection, viewMode), value);
						break;
					case 0:
						value.add(Calendar.MONTH, -1);
						value.getTimeInMillis();
						showMonthView(resolveRemoteCollection(collection, viewMode), resolveRemoteCollection(collection, 3), value);
						break;
					case 1:
						value.add(Calendar.DAY_OF_MONTH, -1);
						value.getTimeInMillis();
						showListView(resolveRemoteCollection(collection, viewMode), value);
						break;
					case 2:
						value.add(Calendar.WEEK_OF_YEAR, -1);
						value.getTimeInMillis();
						showWeekView(resolveRemoteCollection(collection, viewMode), value);
						break;
					default:
						return;
				}
				updateTitle(value, viewMode);
				animator.flipPrevious();
			} else if (view.getId() == ViewIds.nextButton)
			{
				Calendar value = (Calendar)((Calendar)animator.getCurrentPage().getTag()).clone();
				switch (viewMode)
				{
					case 3:
						value.add(Calendar.DAY_OF_MONTH, 1);
						value.getTimeInMillis();
						showGridView(resolveRemoteCollection(collection, viewMode), value);
						break;
					case 0:
						value.add(Calendar.MONTH, 1);
						value.getTimeInMillis();
						showMonthView(resolveRemoteCollection(collection, viewMode), resolveRemoteCollection(collection, 3), value);
						break;
					case 1:
						value.add(Calendar.DAY_OF_MONTH, 1);
						value.getTimeInMillis();
						showListView(resolveRemoteCollection(collection, viewMode), value);
						break;
					case 2:
						value.add(Calendar.WEEK_OF_YEAR, 1);
						value.getTimeInMillis();
						showWeekView(resolveRemoteCollection(collection, viewMode), value);
						break;
					default:
						return;
				}
				updateTitle(value, viewMode);
				animator.flipNext();
			} else if (view.getId() == ViewIds.addButton)
			{
				openEditView(null);
			} else if (view.getId() == ViewIds.dayWeekButton)
			{
				// The day/week button switches mode 1 to 2 and every other mode to 1.
				viewMode = viewMode == 1 ? 2 : 1;
				rebuildAt(currentDate);
			} else if (view.getId() == ViewIds.monthButton)
			{
				// The month button switches mode 0 to 2 and every other mode to 0.
				viewMode = (viewMode == 0) ? 2 : 0;
				rebuildAt(currentDate);
			}
		} catch (Exception e)
		{
			handleError(e);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo)
	{
		
	}
	/**
	 * Returning false leaves long presses unconsumed.
	 */
	@Override
	public boolean onLongClick(View v)
	{
		return false;
	}

	/**
	 * Only DayCellView items with a date tag count as day taps; any other item is opened through
	 * its String tag. A day tap sets the date and minute variables, then either hands off to
	 * ondateselected or acts according to the mode. adapter must be non-null when a day cell is
	 * tapped.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id)
	{
		try
		{
			if (view instanceof DayCellView)
			{
				Calendar tag = (Calendar)view.getTag();
				if (tag != null)
				{
					currentDate = ((DayCellView)view).getDate();
					adapter.setSelectedDate(currentDate);
					
					// These variables are set before postDateSelected, so the queued action can
					// read them.
					collection.setVariables("DATECALENDAR", currentDate);
					collection.setVariables("TIMECALENDAR", ((DayCellView)view).getPressedMinute());
					int pressedEventNumber = ((DayCellView)view).getPressedEvent();
					if (postDateSelected())
					{
						// Do nothing
					} else
					{
						switch (viewMode)
						{
							case 0:
								// A month tap opens the day list when default-day-view is "day"
								// and the day-events grid otherwise.
								viewMode = TextUtils.equals("day", collection.CollPropertyValue("default-day-view")) ? 1 : 3;
								rebuildAt(currentDate);
								break;
							case 1:
								// In the day list, a tap on an event opens that record, and a tap
								// on empty space opens a new object.
								if (pressedEventNumber >= 0)
									openCellItem(tag, pressedEventNumber);
								else openEditView(null);
								break;
							case 2:
								if (pressedEventNumber >= 0)
									openCellItem(tag, pressedEventNumber);
								else
								{
									// In the week view, a tap outside any event switches to the
									// day list at the tapped date.
									viewMode = 1;
									rebuildAt(currentDate);
								}
								break;
						}
						
						// rebuildAt may have replaced or cleared the adapter, hence the null
						// check.
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				
			} else
				openTaggedItem(view);
		} catch (Exception e)
		{
			handleError(e);
		}
	}

	/**
	 * Applies only to SingleColumnGridView sources, and only after the day list has set timeList.
	 * It scrolls timeList by the negated top of a visible child, so a child 40 pixels above the
	 * top scrolls the list to y = 40.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		if (!(view instanceof SingleColumnGridView)) return;
		if (timeList == null) return;
		if (view.getChildCount() <= 0) return;
		
		View v = view.getChildAt(firstVisibleItem);
		int top = v.getTop(); 
		timeList.scrollTo(v.getScrollX(), -top);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
	}

	public final void showMonthLayout(IXoneCollection collection, IXoneCollection remoteColl, Calendar date)
	{
		Context context = getContext();
		removeAllViews();
		
		setupHeader(date, viewMode);

		FrameLayout layout = new FrameLayout(context);
		addView(layout, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		LayoutInflater.from(context).inflate(LayoutIds.animatorPage, layout, true);
		animator = (CurlViewAnimator)findViewById(ViewIds.animator);
		
		showMonthView(collection, remoteColl, date);
	}
	
	public final void showGridLayout(IXoneCollection collection, Calendar date)
	{
		Context context = getContext();
		removeAllViews();
		setupHeader(date, viewMode);

		FrameLayout layout = new FrameLayout(context);
		addView(layout, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		LayoutInflater.from(context).inflate(LayoutIds.animatorPage, layout, true);
		animator = (CurlViewAnimator)findViewById(ViewIds.animator);
		
		showGridView(collection, date);
	}
	
	public final void showWeekLayout(IXoneCollection collection, Calendar date)
	{
		Context context = getContext();
		removeAllViews();
		setupHeader(date, viewMode);

		FrameLayout layout = new FrameLayout(context);
		addView(layout, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		LayoutInflater.from(context).inflate(LayoutIds.animatorPage, layout, true);
		animator = (CurlViewAnimator)findViewById(ViewIds.animator);
		
		showWeekView(collection, date);
	}
	
	/**
	 * Stores date as-is and sets the calendar variables, with the time variable always reset to
	 * "8:00".
	 */
	public void setCurrentViewDate(Calendar date)
	{
		currentDate = date;
		
		collection.setVariables("DATECALENDAR", currentDate);
		collection.setVariables("TIMECALENDAR", "8:00");
	}
	
	public void setViewMode(int viewMode)
	{
		this.viewMode = viewMode;
	}

	/**
	 * Adds a 48dp ImageButton for each child of the collection's coll-actions node. Each button's
	 * tag is the action name and its id is the action's index plus 100, so onClick sends it to
	 * runCollAction. Every button is inserted at the same index, so later actions end up to the
	 * left of earlier ones.
	 */
	public final void addActionButtons(LinearLayout header, int parentAddBtnIndex, IXoneCollection collection)
	{
		if (collection == null || header == null) return;
		
		XmlNode definition = collection.getProperties().getChildNode("coll-actions");
		if (definition == null) return;
		
		XmlNodeList actions = definition.getChildNodes();
		if (actions == null || actions.count() == 0) return;
		
		Context context = getContext();
		for (int i = 0; i < actions.count(); i++)
		{
			XmlNode node = actions.get(i);
			String value = node.getAttribute("name");
			String icon = node.getAttribute("icon");
			int lmargin = Utils.parseSize(getContext(), node.getAttribute("lmargin"), width);
			int tmargin = Utils.parseSize(getContext(), node.getAttribute("tmargin"), width);
			
			// A zero left margin becomes 5. Both margins are then converted from dp to pixels.
			if (lmargin == 0)
				lmargin = 5;
			
			
			ImageButton button = new ImageButton(context);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)Utils.dpToPx(context, 48f), (int)Utils.dpToPx(context, 48f));
			params.setMargins((int)Utils.dpToPx(context, lmargin), (int)Utils.dpToPx(context, tmargin), 0, 0);
			header.addView(button, parentAddBtnIndex, params);
			
			if (TextUtils.isEmpty(icon))
				button.setBackgroundResource(DrawableIds.defaultAction);
			else
				button.setBackgroundDrawable(DrawableDecoder.loadDrawable(context, collection.getOwnerApp().getAppPath(), icon, DrawableIds.defaultAction));
			
			button.setId(i + 100);
			button.setTag(value);
			button.setOnClickListener(this);
		}
	}

	/**
	 * dataThread may be null, as in the month page when no remote collection is used. In that case
	 * the grid relies on eventsMap being filled elsewhere.
	 */
	public final MonthGridView createGridView(CalendarDataThread dataThread, Map eventsMap, Calendar currentDate, int maxEvents)
	{
		Context context = getContext();
		MonthGridView grid = new MonthGridView(context);
		grid.bind(dataThread, eventsMap, currentDate, 31, maxEvents);
		grid.setBackgroundColor(Color.DKGRAY);
		
		return grid;
	}
	
	/**
	 * Reuses an existing header or inflates a new one. The show*Layout methods call removeAllViews
	 * first, so on those paths a new header is always inflated and action buttons are not added
	 * twice. Every header button gets the date as its tag and this view as its click listener.
	 */
	public final void setupHeader(Calendar date, int viewMode)
	{
		Context context = getContext(); 
		headerLayout = (LinearLayout)findViewById(ViewIds.header);

		if (headerLayout == null)
		{
			headerLayout = new LinearLayout(context);
			headerLayout.setOrientation(LinearLayout.HORIZONTAL);		
			addView(headerLayout, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			LayoutInflater.from(context).inflate(LayoutIds.calendarHeader, headerLayout, true);			
		}
		
		
		ImageButton button = (ImageButton)headerLayout.findViewById(ViewIds.previousButton);
		if (button != null)
		{
			button.setTag(date);
			button.setOnClickListener(this);
		}
			
		
		button = (ImageButton)headerLayout.findViewById(ViewIds.nextButton);
		if (button != null)
		{
			button.setTag(date);
			button.setOnClickListener(this);
		}
		
		button = (ImageButton)headerLayout.findViewById(ViewIds.addButton);
		if (button != null)
		{
			LinearLayout layAdd = (LinearLayout)headerLayout.findViewById(ViewIds.addButtonLayout);
			// Action buttons go right after the add button inside its layout, so the header must
			// contain that layout whenever it contains the add button.
			addActionButtons(layAdd, layAdd.indexOfChild(button) + 1, this.collection);
			
			button.setTag(date);
			button.setOnClickListener(this);
			if ((editMask & 1) != 0)
				button.setVisibility(View.VISIBLE);
			else
				button.setVisibility(View.GONE);
		}
		
		button = (ImageButton)headerLayout.findViewById(ViewIds.dayWeekButton);
		if (button != null)
		{
			// The active-mode background marks the mode button that matches the current view, day
			// list or month.
			if (this.viewMode == 1)
			{
				button.setBackgroundResource(DrawableIds.activeMode);
			} else 
			{
				button.setBackgroundResource(DrawableIds.dayWeekMode);
			}
				
			button.setTag(date);
			button.setOnClickListener(this);
		}

		button = (ImageButton)headerLayout.findViewById(ViewIds.monthButton);
		if (button != null)
		{
			if (this.viewMode == 0)
			{
				button.setBackgroundResource(DrawableIds.activeMode);
			} else 
			{
				button.setBackgroundResource(DrawableIds.monthMode);
			}
				
			button.setTag(date);
			button.setOnClickListener(this);
		}
		
		// At 600 pixels wide or less, the compact title area is shown and the main title is
		// cleared; otherwise the compact area is hidden. The header must contain both views.
		compactMode = width <= 600;
		if (compactMode)
		{
			((LinearLayout)headerLayout.findViewById(ViewIds.compactLayout)).setVisibility(View.VISIBLE);
			((TextView)headerLayout.findViewById(ViewIds.title)).setText(null);
		}
		else 
		{
			((LinearLayout)headerLayout.findViewById(ViewIds.compactLayout)).setVisibility(View.GONE);
		}
		updateTitle(date, viewMode);
	}

	/**
	 * Starts the edit activity for the collection. A null or empty value opens a new object;
	 * otherwise it opens the record with that id. The host activity receives the result under
	 * request code 503. launchingEdit is cleared in finally, so it only blocks calls made while
	 * this method is still running.
	 */
	public final void openEditView(String value)
	{
		if (launchingEdit) return;
		
		try
		{
			launchingEdit = true;
			Intent intent = new Intent();
			intent.setClassName(activity.getPackageName(), "com.pelvera.android.framework.EditView");
			intent.setAction("android.intent.action.MAIN");
			intent.putExtra("collname", collection.getName());
			if (TextUtils.isEmpty(value))
				intent.putExtra("newobject", true);
			else
				intent.putExtra("ID", value);
			intent.putExtra("locked", Boolean.FALSE);
			activity.startActivityForResult(intent, 503);
		} catch (Exception e)
		{
			handleError(e);
		} finally 
		{
			launchingEdit = false;
		}
	}

	public final void runCollAction(View view)
	{
		// The tag must be a String action name; an empty name does nothing.
		String action = (String)view.getTag();
		if (TextUtils.isEmpty(action)) return;
		
		IXoneCollection coll = collection;
		if (coll == null) return;
	
		XmlNode definition = coll.getProperties().getChildNode("coll-actions");
		if (definition == null) return;
	
		// Returns when the coll-actions node yields no element for this action name.
		XmlNode node = definition.createChildElement("action", "name", action);
		if (node == null) return;
		
		try 
		{
			// Try again later while a script is still running
			if (collection.getOwnerApp().IsScriptExecute())
			{
				// Retries every 50 ms on the handler, on the same view, until no script is
				// running.
				final View target = view;
				handler.postDelayed(new Runnable()
				{
					public void run()
					{
						runCollAction(target);
					}
				}, 50);
				return;
			}
			
			collection.ExecuteAction(action);
			// An object popped after the action, if any, is passed to the listener, as in
			// runDateSelectedAction.
			IXoneObject ixo = (IXoneObject)collection.getOwnerApp().PopValue();
			if (ixo != null && listener != null)
			{
				listener.onObjectSelected(ixo);
			}
		} catch (Exception e)
		{
			// Errors are ignored when the owner app's error number is -8100. Any other failure is
			// shown with the exception message.
			if (collection != null && collection.getOwnerApp().getError() != null && collection.getOwnerApp().getError().getNumber() == -8100) return;
			String message = e.getMessage();
			ErrorReporter.showError(handler, 0, null, "Error", message, false);
		}
		
	}
	
	
	
	/**
	 * Returns the field's "contents" property, or null when ixo or fieldName is null. setup uses
	 * it to name the collection to load.
	 */
	public final String getObjectContents(IXoneObject ixo, String fieldName)
	{
		if (ixo == null || fieldName == null) return null;
		
		return ixo.FieldPropertyValue(fieldName, "contents");
	}
	
	
	/**
	 * Receives an object popped from the owner app after an action or the ondateselected action
	 * runs.
	 */
	public interface ObjectSelectionListener
	{
		void onObjectSelected(IXoneObject ixo);
	}
	
	/**
	 * Has no members; setup accepts one as a parameter.
	 */
	public interface CalendarHost
	{
		
	}
}
