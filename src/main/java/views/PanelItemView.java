package views;

import android.content.Context;
import android.widget.GridView;

import app.data.ImageTextListAdapter;

import java.util.List;

/**
 * One level of the launcher's menu: the entries of a panel as icons with labels, in one column
 * (menu mode 1) or in as many columns as the width holds (menu mode 2).
 */
public class PanelItemView extends GridView {
    /**
     * Width of one column in menu mode 2, in dp.
     */
    private static final int COLUMN_WIDTH_DP = 96;

    public PanelItemView(final Context context) {
        super(context);
    }

    public void setup(final List panels, final int menuMode, final int width) {
        setAdapter(new ImageTextListAdapter(getContext(), panels));
        applyMode(menuMode, width);
    }

    public void applyMode(final int menuMode, final int width) {
        if (menuMode == 2) {
            final int columnWidth = (int) (COLUMN_WIDTH_DP * getResources().getDisplayMetrics().density);
            setColumnWidth(columnWidth);
            setNumColumns(width > 0 ? Math.max(1, width / columnWidth) : AUTO_FIT);
        } else {
            setNumColumns(1);
        }
    }
}
