/*
 * A black grid with one column and no vertical scroll bar, given a new MonthAdapter when it is
 * constructed.
 */
package com.pelvera.android.calendarview;

import android.content.Context;
import android.graphics.Color;
import android.widget.GridView;

public final class SingleColumnGridView extends GridView {
    public SingleColumnGridView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        setNumColumns(1);
        setVerticalScrollBarEnabled(false);
        setAdapter(new MonthAdapter(getContext()));
    }
}
