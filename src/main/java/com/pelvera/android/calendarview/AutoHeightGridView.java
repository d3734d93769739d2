/*
 * A GridView that, after its normal measure pass, gives its measured height to a
 * CalendarGridAdapter as the cell height, so day cells bound later size themselves from the grid's
 * real height.
 */
package com.pelvera.android.calendarview;

import android.content.Context;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

public final class AutoHeightGridView extends GridView {
    public AutoHeightGridView(Context context) {
        super(context);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        ListAdapter adapter = getAdapter();

        if (adapter instanceof CalendarGridAdapter) {
            ((CalendarGridAdapter) adapter).setCellHeight(getMeasuredHeight());
        }

    }
}
