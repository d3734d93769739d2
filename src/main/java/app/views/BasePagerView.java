package app.views;

import android.content.Context;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * A pager of pages that keeps the orientation its pages are laid out in
 * (LinearLayout.HORIZONTAL or VERTICAL).
 */
public class BasePagerView extends ViewPager {
    public int orientation = LinearLayout.HORIZONTAL;

    public BasePagerView(Context context) {
        super(context);
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getOrientation() {
        return orientation;
    }
}
