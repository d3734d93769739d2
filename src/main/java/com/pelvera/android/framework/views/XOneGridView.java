package com.pelvera.android.framework.views;

import android.content.Context;
import android.widget.GridView;

/**
 * A contents grid: the views that look a check box or page container up treat it, like
 * ContentPager, as a contents view that holds its own rows.
 */
public class XOneGridView extends GridView {
    public XOneGridView(Context context) {
        super(context);
    }
}
