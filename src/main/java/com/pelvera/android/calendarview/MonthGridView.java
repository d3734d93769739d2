package com.pelvera.android.calendarview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import java.util.Calendar;
import java.util.Map;

import utils.CalendarUtils;

/**
 * The list of the days of a month, one row each with that day's events (as the data thread fills
 * the events map), for the month's event list page.
 */
public final class MonthGridView extends GridView {
    public EventsAdapter eventsAdapter;

    public MonthGridView(Context context) {
        super(context);
        setNumColumns(1);
        setVerticalSpacing(1);
    }

    /**
     * Shows the days of the month of the date (at most the count given), each row tall enough
     * for maxEvents event lines; starts the data thread that loads the events, if one is given.
     */
    public void bind(CalendarDataThread dataThread, Map eventsByDate, Calendar dateInMonth, int days, int maxEvents) {
        Calendar first = (Calendar) dateInMonth.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        CalendarUtils.clearTime(first);
        int count = Math.min(days, first.getActualMaximum(Calendar.DAY_OF_MONTH));
        eventsAdapter = new EventsAdapter(eventsByDate, first, count, maxEvents);
        setAdapter(eventsAdapter);
        if (dataThread != null && dataThread.getState() == Thread.State.NEW)
            dataThread.start();
    }

    /** Redraws the rows from the events map. */
    public void reload() {
        if (eventsAdapter != null)
            eventsAdapter.notifyDataSetChanged();
    }

    public BaseAdapter getEventsAdapter() {
        return eventsAdapter;
    }

    public final class EventsAdapter extends BaseAdapter {
        public final Map eventsByDate;
        public final Calendar firstDay;
        public final int count;
        public final int maxEvents;

        EventsAdapter(Map eventsByDate, Calendar firstDay, int count, int maxEvents) {
            this.eventsByDate = eventsByDate;
            this.firstDay = firstDay;
            this.count = count;
            this.maxEvents = maxEvents;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int position) {
            Calendar day = (Calendar) firstDay.clone();
            day.add(Calendar.DAY_OF_MONTH, position);
            return day;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DayCellView cell = convertView instanceof DayCellView ? (DayCellView) convertView : new DayCellView(getContext());
            Calendar day = (Calendar) getItem(position);
            int rowHeight = Math.round(maxEvents * 16 * getResources().getDisplayMetrics().density);
            cell.bind(eventsByDate, day, false, 0, day.get(Calendar.MONTH), "#FFFFFF", "#483D8B,#6A5ACD", 1, rowHeight);
            cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
            return cell;
        }
    }
}
