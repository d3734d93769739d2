/*
 * A GridView that stays unconfigured until bindWeek makes it a black seven-column grid with 1 dp
 * horizontal spacing.
 */
package com.pelvera.android.calendarview;

import android.content.Context;
import android.graphics.Color;
import android.widget.GridView;

import com.pelvera.android.utils.Utils;

import java.util.Calendar;

public final class WeekGridView extends GridView {

    public WeekGridView(Context context) {
        super(context);
    }

    /**
     * Each call replaces the adapter with a new DayAdapter built from the date and view type.
     */
    public void bindWeek(Calendar date, int viewType) {
        setBackgroundColor(Color.BLACK);
        setNumColumns(7);
        setAdapter(new DayAdapter(this, date, viewType));
        setHorizontalSpacing(Utils.dpToPxInt(getContext(), 1));
    }
}
