/*
 * Supplies seven labels for a week grid's header, one for each consecutive day from a copied start
 * date. Each label gives the short weekday name, followed by the day of the month unless viewType
 * is 0.
 */
package com.pelvera.android.calendarview;

import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Calendar;

/**
 * The day header of a week page: from the first day given, seven day names with their day of
 * the month ("Mon 12"); a view type of 0 shows the names only.
 */
public final class DayAdapter extends BaseAdapter {
    public final WeekGridView grid;
    public final Calendar firstDay;
    public final int viewType;

    public DayAdapter(WeekGridView grid, Calendar firstDay, int viewType) {
        this.grid = grid;
        // Cloned so that later changes to the caller's calendar do not shift the header.
        this.firstDay = (Calendar) firstDay.clone();
        this.viewType = viewType;
    }

    @Override
    public int getCount() {
        return 7;
    }

    @Override
    public Object getItem(int position) {
        Calendar day = (Calendar) firstDay.clone();
        // Adding to DAY_OF_YEAR rolls over month and year: a start of Dec 30 at position 3 gives
        // Jan 2.
        day.add(Calendar.DAY_OF_YEAR, position);
        return day;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled TextView; otherwise makes a new one from the grid's context.
        TextView label = convertView instanceof TextView ? (TextView) convertView : new TextView(grid.getContext());
        Calendar day = (Calendar) getItem(position);
        // DateUtils gives the weekday name in the device's language.
        String name = DateUtils.getDayOfWeekString(day.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_SHORT);
        label.setText(viewType == 0 ? name : name + " " + day.get(Calendar.DAY_OF_MONTH));
        label.setTextColor(Color.WHITE);
        label.setBackgroundColor(Color.DKGRAY);
        label.setGravity(Gravity.CENTER);
        return label;
    }
}
