package app.views;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * A pager of pages that keeps the orientation its pages are laid out in
 * (LinearLayout.HORIZONTAL or VERTICAL), and whose pages can be swiped unless that is turned off
 * (page-swipe="false" of the group).
 */
public class BasePagerView extends ViewPager {
    public int orientation = LinearLayout.HORIZONTAL;
    public boolean groupSwipe = true;

    public BasePagerView(Context context) {
        super(context);
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setGroupSwipe(boolean groupSwipe) {
        this.groupSwipe = groupSwipe;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return groupSwipe && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return groupSwipe && super.onTouchEvent(ev);
    }
}
