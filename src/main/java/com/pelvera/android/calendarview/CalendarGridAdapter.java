/*
 * Adapter for a calendar grid of itemCount day cells, where position n shows the day n days after
 * startDate. Building the adapter starts the given CalendarDataThread, which fills eventsByDate in
 * the background. Each getView binds a DayCellView to that map, to the cell's day, to whether that
 * day equals selectedDate, and to its colours. An optional cell-draw hook lets the collection set
 * the colours per day. AutoHeightGridView pushes cellHeight in after measuring, and the new value
 * takes effect on the next bind.
 */
package com.pelvera.android.calendarview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;

import app.data.AttributeUtils;

import activitysupport.XmlNode;

import utils.CalendarUtils;
import utils.StringUtils;

import java.util.Calendar;
import java.util.Map;

public final class CalendarGridAdapter extends BaseAdapter {
    public final IXoneCollection collection;
    public final Calendar startDate;
    public final XmlNode cellDrawHandler;
    public final Context context;
    public final Map eventsByDate;
    public final int itemCount;
    public final int month;
    public final int viewType;
    public int cellHeight;
    public Calendar selectedDate;

    /**
     * Starts dataThread, so the thread passed in must not have been started already, because
     * Thread.start throws IllegalThreadStateException on a second start. Clearing selectedDate's
     * time lets compareTo against each cell's cleared day match whole days.
     */
    public CalendarGridAdapter(Context context, CalendarDataThread dataThread, IXoneCollection collection,
                               Map eventsByDate, int preferredViewType, int month, Calendar startDate,
                               Calendar date, int itemCount, int cellHeight, XmlNode cellDrawHandler) {
        this.context = context;
        this.collection = collection;
        this.eventsByDate = eventsByDate;
        this.viewType = preferredViewType;
        this.month = month;
        this.startDate = startDate;
        this.selectedDate = date;
        this.cellDrawHandler = cellDrawHandler;
        this.itemCount = itemCount;
        this.cellHeight = cellHeight;
        CalendarUtils.clearTime(selectedDate);
        dataThread.start();
    }

    public Map getEventsByDate() {
        return eventsByDate;
    }

    /**
     * Read only when a cell is bound, so cells that are already bound keep their old height until
     * they are bound again.
     */
    public void setCellHeight(int cellHeight) {
        this.cellHeight = cellHeight;
    }

    public void setSelectedDate(Calendar d) {
        this.selectedDate = d;
        CalendarUtils.clearTime(selectedDate);
    }

    @Override
    public int getCount() {
        return itemCount;
    }

    @Override
    public Object getItem(int position) {
        // Items are plain positions; getView derives the cell's day from the position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View theView, ViewGroup parent) {
        try {
            Utils.logMessage("XOneAndroidFramework", "position: " + position);
            int itemCount2 = this.itemCount;

            if (position >= itemCount2) {
                return new LinearLayout(this.context);
            }

            // For example, 42 cells give 6 weeks, and in month view each cell's minimum height
            // becomes cellHeight / 6. Fewer than 7 cells still count as one week, which keeps the
            // division in DayCellView.bind from dividing by zero.
            int weekCount = itemCount2 / 7;

            if (weekCount <= 0) {
                weekCount = 1;
            }

            // Cloning startDate keeps adding days from moving the adapter's own start; position 3
            // from a Monday start gives Thursday.
            Calendar day = (Calendar) this.startDate.clone();

            day.add(Calendar.DAY_OF_YEAR, position);
            CalendarUtils.clearTime(day);
            String foregroundColor = "#FFFFFF";
            String bgColor = "#483D8B,#6A5ACD";

            // When a cell-draw handler is set, the collection's "oncelldraw" action runs with the
            // day. Its cell-bgcolor and cell-forecolor variables then replace the default colours,
            // with those same defaults as fallbacks.
            if (cellDrawHandler != null) {
                collection.ExecuteCollAction("oncelldraw", "", new Object[]{day});
                bgColor = AttributeUtils.valueOrDefault(StringUtils.asString(
                        collection.getVariables("cell-bgcolor"))
                        , "#483D8B,#6A5ACD");
                foregroundColor = AttributeUtils.valueOrDefault(StringUtils.asString(
                        collection.getVariables("cell-forecolor")), "#FFFFFF");
            }

            // Reuses the recycled view only when it is a DayCellView; anything else, including
            // null, gets a new cell with fill-parent layout params.
            if (!(theView instanceof DayCellView)) {
                DayCellView view = new DayCellView(this.context);
                view.bind(
                        this.eventsByDate, day, this.selectedDate.compareTo(day) == 0,
                        this.viewType, this.month, foregroundColor, bgColor, weekCount, this.cellHeight
                );
                view.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT
                ));
                return view;
            } else {
                DayCellView gridColumn = ((DayCellView) theView);

                gridColumn.bind(eventsByDate, day, selectedDate.compareTo(day) == 0,
                        viewType, month, foregroundColor, bgColor, weekCount, cellHeight);
                return theView;
            }
        } catch (Exception ex) {
            // Any failure is printed and an empty layout is returned, so the grid still gets a
            // view.
            ex.printStackTrace();
        }
        return new LinearLayout(this.context);
    }
}
