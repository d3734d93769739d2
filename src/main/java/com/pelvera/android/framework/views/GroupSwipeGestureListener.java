package com.pelvera.android.framework.views;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Tells the group pager to take a gesture when it is a swipe that runs more sideways than up or
 * down, so that vertical scrolling stays with the page's content.
 */
public final class GroupSwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final EditGroupViewPager pager;

    public GroupSwipeGestureListener(EditGroupViewPager pager) {
        this.pager = pager;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return Math.abs(distanceX) > Math.abs(distanceY);
    }
}
