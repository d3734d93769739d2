/*
 * Supplies 24 hour labels for a list, each a white TextView of fixed height. Label text is built
 * from the position alone, so getItem and getView agree without stored data.
 */
package com.pelvera.android.calendarview;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Locale;

/**
 * The hour gutter of a day or week page: 24 rows, "00:00" to "23:00", each as tall as an hour of
 * the 1440 px timeline beside it.
 */
public final class MonthAdapter extends BaseAdapter {
    /**
     * Raw pixels, set on the layout params without density scaling.
     */
    private static final int HOUR_HEIGHT = 60;
    public final Context context;

    public MonthAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return 24;
    }

    @Override
    public Object getItem(int position) {
        // Locale.US keeps ASCII digits whatever the device locale; position 7 gives "07:00".
        return String.format(Locale.US, "%02d:00", position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView label = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        label.setText((String) getItem(position));
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // Set on every call, so recycled views also get the fixed height.
        label.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, HOUR_HEIGHT));
        return label;
    }
}
