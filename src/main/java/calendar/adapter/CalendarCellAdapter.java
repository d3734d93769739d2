/*
 * Supplies RecyclerView cells for a calendar grid, where each position is the day that many days
 * after startDate. bindCell works out whether that day is selected, resolves colours and border
 * width, and passes them with that day's events to CalendarCellView.render. Events sit in a map
 * keyed by Calendar, and addEvent and clear move their map changes and notifyDataSetChanged onto
 * the main thread. The hosting calendar view is held weakly and treated as absent once its screen
 * is closing, and the clicked-day and today lookups fall back when it is absent. updateSettings
 * swaps configuration but does not call notifyDataSetChanged itself.
 */
package calendar.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.calendarcontent.views.XoneContentCalendar;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;

import activitysupport.ScreenController;
import activitysupport.XmlNode;

import utils.CalendarUtils;
import utils.NumberUtils;
import utils.StringUtils;

import holder.CellViewHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.calendar.CalendarCellListener;

import model.CalendarEventItem;
import model.CalendarMode;
import model.CalendarSettings;

import threading.UiThreadRunner;

import util.ColorParser;

import widget.CalendarCellView;

public final class CalendarCellAdapter
    extends RecyclerView.Adapter<CellViewHolder> {

  public final Context context;
  /**
   * Held weakly so the adapter does not keep the calendar view alive; it is read only through
   * getCalendarView, which also rejects a closing screen.
   */
  public final WeakReference<XoneContentCalendar> calendarRef;
  public CalendarCellListener renderer;
  /**
   * A list is found only when its key equals the cell date under Calendar.equals, which needs the
   * same instant and the same calendar parameters such as time zone; insertEvent writes it and
   * bindCell and getEventText read it.
   */
  public final Map<Calendar, List<CalendarEventItem>> eventsByDate;
  public CalendarMode mode;
  public CalendarSettings settings;
  public IXoneCollection collection;
  public int collectionId;
  public float cellWidth;
  public float cellHeight;
  public float cellPadding;
  /**
   * When true, selection compares against selectedDate; when false, it follows the view's clicked
   * day, or today if nothing is clicked.
   */
  public boolean singleSelection;
  public final Boolean highlightToday;
  public Calendar startDate;
  public Calendar selectedDate;
  /**
   * Drives getItemCount, the cut-off in bindCell and the row count, which is this value divided by
   * seven.
   */
  public int cellCount;
  public int weekStart;
  public Map cellParams;
  public XmlNode listener;

  public CalendarCellAdapter(
      XoneContentCalendar calendarView,
      Context context,
      CalendarMode mode,
      CalendarSettings settings,
      IXoneCollection collection,
      int collectionId,
      float cellWidth,
      float cellHeight,
      float cellPadding,
      boolean singleSelection,
      Boolean highlightToday,
      Calendar startDate,
      Calendar selectedDate,
      int cellCount,
      int weekStart,
      Map cellParams,
      XmlNode listener,
      CalendarCellListener renderer) {
    this.eventsByDate = new HashMap<>();
    this.calendarRef = new WeakReference<>(calendarView);
    this.context = context;

    this.mode = mode;
    this.settings = settings;
    this.collection = collection;
    this.collectionId = collectionId;
    this.cellWidth = cellWidth;
    this.cellHeight = cellHeight;
    this.cellPadding = cellPadding;
    this.singleSelection = singleSelection;
    this.highlightToday = highlightToday;
    this.startDate = startDate;
    this.selectedDate = selectedDate;
    this.cellCount = cellCount;
    this.weekStart = weekStart;
    this.cellParams = cellParams;
    this.listener = listener;
    this.renderer = renderer;
    // selectedDate goes through the same CalendarUtils.clearTime step that bindCell applies to
    // each cell date, so the compareTo there compares like with like.
    CalendarUtils.clearTime(this.selectedDate);
  }
  
  /**
   * The map and notifyDataSetChanged are touched only on the main thread; from another thread the
   * insert is posted, so the event is not yet in the map when addEvent returns.
   */
  public void addEvent(CalendarEventItem eventItem) {
    if (Utils.isMainThread()) {
      insertEvent(eventItem);
      return;
    }

    UiThreadRunner.runOnUiThread(() -> insertEventOnUi(eventItem));
  }

  public final void insertEventOnUi(CalendarEventItem eventItem) {
    insertEvent(eventItem);
  }

  /**
   * Appends to the day's list and creates it on first use; adding the same item twice stores two
   * entries, and each insert redraws every cell.
   */
  public void insertEvent(CalendarEventItem eventItem) {
    Calendar date = eventItem.getDate();
    List<CalendarEventItem> events = eventsByDate.get(date);

    if (events == null) {
      events = new ArrayList<>();
    }

    events.add(eventItem);
    // Needed for a newly created list; for an existing one it stores the same reference again.
    eventsByDate.put(date, events);
    notifyDataSetChanged();
  }

  public void clearEvents() {
    eventsByDate.clear();
    notifyDataSetChanged();
  }

  /**
   * Follows the same thread routing as addEvent.
   */
  public void clear() {
    if (Utils.isMainThread()) {
      clearEvents();
      return;
    }

    UiThreadRunner.runOnUiThread(this::clearEvents);
  }

  /**
   * Compares day of month, month and year, each read in that Calendar's own time zone, so 10:00
   * and 23:59 on one date count as the same day.
   */
  public static boolean isSameDay(Calendar c1, Calendar c2) {
    if (c1.get(Calendar.DAY_OF_MONTH) !=
        c2.get(Calendar.DAY_OF_MONTH)) {
      return false;
    }
    if (c1.get(Calendar.MONTH) !=
        c2.get(Calendar.MONTH)) {
      return false;
    }
    return c1.get(Calendar.YEAR) ==
        c2.get(Calendar.YEAR);
  }

  @NonNull
  @Override
  public CellViewHolder onCreateViewHolder(
      @NonNull ViewGroup parent,
      int viewType) {
    return new CellViewHolder(new CalendarCellView(context));
  }

  @Override
  public void onBindViewHolder(
      @NonNull CellViewHolder holder,
      int position) {
    bindCell(
        holder,
        position);
  }

  /**
   * Any exception while building the cell goes to reportError instead of propagating out of
   * onBindViewHolder.
   */
  public void bindCell(
      CellViewHolder cellHolder,
      int position) {
    CalendarCellView cellView = cellHolder.getCellView();

    try {
      // Positions at or past cellCount are left as they are, so a recycled view keeps its previous
      // content.
      if (position >= cellCount) {
        return;
      }

      // Integer division: 42 cells give 6 rows and 7 give 1, while fewer than 7 give 0, which is
      // raised to 1.
      int rows = cellCount / 7;
      if (rows <= 0) {
        rows = 1;
      }

      // Cloned so startDate itself is not moved; for example, position 3 from a Monday gives
      // Thursday, and adding to DAY_OF_YEAR carries into the next month or year.
      Calendar date = (Calendar) startDate.clone();
      date.add(Calendar.DAY_OF_YEAR, position);
      CalendarUtils.clearTime(date);

      // The listener node only gates the call; the collection action runs once per bind, with the
      // cell date as its single argument.
      if (listener != null) {
        collection.ExecuteCollAction(
            "oncelldraw",
            "",
            new Object[] { date });
      }

      int markerColor = ColorParser.parseOrDefault(
          settings.markerColor,
          Color.BLACK);
      int markerSize = (int) settings.markerSize;
      boolean selected;

      if (!singleSelection) {
        Calendar clickedCalendar = getClickedCalendar();
        selected = clickedCalendar == null
            ? isSameDay(
                getTodayCalendar(),
                date)
            : isSameDay(
                clickedCalendar,
                date);
      } else {
        // compareTo compares instants, so this is true only when both Calendars hold exactly the
        // same moment.
        selected = selectedDate.compareTo(date) == 0;
      }

      String bg = resolveBackground(settings, selected);
      String fg = resolveForeground(settings, selected);
      int borderWidth = resolveBorderWidth(settings, selected);

      // Null when the date has no events; it is passed on to render as null.
      List<CalendarEventItem> events = eventsByDate.get(date);
      cellView.render(
          settings,
          events,
          date,
          selected,
          mode,
          collectionId,
          cellWidth,
          cellHeight,
          cellPadding,
          fg,
          bg,
          markerColor,
          borderWidth,
          markerSize,
          rows,
          weekStart,
          position == 0,
          highlightToday,
          cellParams,
          renderer);
    } catch (Exception e) {
      reportError(e);
    }
  }

  public final String resolveBackground(CalendarSettings s, boolean selected) {
    // A non-empty collection variable overrides the settings colour for every cell, selected or
    // not; a null variable becomes "" and falls through to settings.
    String varBg = StringUtils.defaultIfNull(collection.getVariables("cell-bgcolor"), "");
    if (!TextUtils.isEmpty(varBg)) {
      return varBg;
    }
    return selected ? s.selectedBackground : s.background;
  }

  public final String resolveForeground(CalendarSettings s, boolean selected) {
    String fg = StringUtils.defaultIfNull(collection.getVariables("cell-forecolor"), "");
    if (!TextUtils.isEmpty(fg)) {
      return fg;
    }
    return selected ? s.selectedForeground : s.foreground;
  }

  /**
   * The variable wins only when it parses to a positive int: "3" gives 3, while "0", "-2" or text
   * that does not parse (default -1) fall back to settings.
   */
  public final int resolveBorderWidth(CalendarSettings s, boolean selected) {
    int renderWidth = NumberUtils.parseIntOrDefault(
        collection.getVariables(
            "cell-border-width"),
        -1);

    return renderWidth > 0
        ? renderWidth
        : (selected ? s.selectedBorderWidth : s.borderWidth);
  }

  public final Calendar getClickedCalendar() {
    XoneContentCalendar calendarView = getCalendarView();
    if (calendarView == null) {
      return null;
    }

    return calendarView.getClickedCalendar();
  }

  /**
   * Returns null when the view has been garbage collected or its ScreenController is closing, so
   * callers take their fallbacks instead of using that view.
   */
  public final XoneContentCalendar getCalendarView() {
    XoneContentCalendar calendarView = calendarRef.get();
    if (calendarView == null) {
      return null;
    }

    Context calendarContext = calendarView.getContext();
    if (calendarContext instanceof ScreenController &&
        ((ScreenController) calendarContext).isClosing()) {
      return null;
    }

    return calendarView;
  }

  @Override
  public int getItemCount() {
    return cellCount;
  }

  public void updateSettings(
      CalendarMode mode,
      CalendarSettings settings,
      IXoneCollection collection,
      int collectionId,
      float cellWidth,
      float cellHeight,
      float cellPadding,
      boolean singleSelection,
      Calendar startDate,
      int cellCount,
      int weekStart,
      Map cellParams,
      XmlNode listener,
      CalendarCellListener renderer) {
    this.mode = mode;
    this.settings = settings;
    this.collection = collection;
    this.collectionId = collectionId;
    this.cellWidth = cellWidth;
    this.cellHeight = cellHeight;
    this.cellPadding = cellPadding;
    this.singleSelection = singleSelection;
    this.startDate = startDate;
    this.cellCount = cellCount;
    this.weekStart = weekStart;
    this.cellParams = cellParams;
    this.listener = listener;
    this.renderer = renderer;
  }

  public void setSelectedDate(Calendar selectedDate) {
    this.selectedDate = selectedDate;
    if (this.selectedDate != null) {
      CalendarUtils.clearTime(this.selectedDate);
    }
  }

  public Context getContext() {
    return context;
  }

  public int getCollectionId() {
    return collectionId;
  }

  public IXoneCollection getCollection() {
    return collection;
  }

  public Calendar getStartDate() {
    return startDate;
  }

  public Calendar getSelectedDate() {
    return selectedDate;
  }

  public int getCellCount() {
    return cellCount;
  }

  /**
   * For example, with two events on the date, index 1 gives the second title and index 2 gives
   * null.
   */
  public String getEventText(
      Calendar date,
      int index) {
    List<CalendarEventItem> events =
        eventsByDate.get(date);

    if (events == null) {
      return null;
    }

    if (index < 0) {
      return null;
    }

    if (events.size() <= index) {
      return null;
    }

    CalendarEventItem event = events.get(index);

    if (event == null) {
      return null;
    }

    return event.getTitle();
  }

  /**
   * Errors are shown on the screen when the context is a ScreenController, and otherwise only
   * printed.
   */
  public void reportError(Exception e) {
    if (context instanceof ScreenController controller) {
      controller.showError(e);
    } else {
      e.printStackTrace();
    }
  }

  /**
   * Without an available view this is the device's current date and time, which isSameDay still
   * matches on day, month and year.
   */
  public final Calendar getTodayCalendar() {
    XoneContentCalendar calendarView = getCalendarView();

    if (calendarView == null) {
      return Calendar.getInstance();
    }

    return calendarView.getTodayCalendar();
  }
}
