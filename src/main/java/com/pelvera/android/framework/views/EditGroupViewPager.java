/*
 * Provides a ViewPager whose touch paging is off until setGroupSwipe(true) is called. When it is
 * on, a GestureDetector with GroupSwipeGestureListener decides whether a touch sequence is taken
 * from the children, while the pager's own handling still sees every event. onMeasure keeps the
 * measured width and sets the height from the first child, bounded by the height spec.
 */
package com.pelvera.android.framework.views;


import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.pelvera.android.utils.Utils;

import android.view.GestureDetector;

public final class EditGroupViewPager extends ViewPager {

    public final GestureDetector gestureDetector;
    public boolean groupSwipe;

    public EditGroupViewPager(Context context) {
        super(context);
        groupSwipe = false;
        // GestureDetector needs a looper. When constructed off the main thread, it is given a
        // main-looper Handler so construction and its timing callbacks still work.
        gestureDetector = new GestureDetector(
                context,
                new GroupSwipeGestureListener(this),
                Utils.isMainThread() ? null : new Handler(Looper.getMainLooper())
        );
    }

    public EditGroupViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        groupSwipe = false;
        gestureDetector = new GestureDetector(
                context,
                new GroupSwipeGestureListener(this),
                Utils.isMainThread() ? null : new Handler(Looper.getMainLooper())
        );
    }

    public void onGroupSwipeStart() {

    }

    public void onGroupSwipeEnd() {

    }

    public void onGroupSwipeReset() {

    }

    public void onGroupSwipeCancel() {

    }

    // Height follows the first child unless the spec is exact
    private int measureHeight(int measureSpec, View view) {
        int mode = MeasureSpec.getMode(measureSpec);
        int available = MeasureSpec.getSize(measureSpec);
        if (mode == MeasureSpec.EXACTLY) return available;

        int desired = 0;
        if (view != null) {
            desired = view.getMeasuredHeight();
        }

        if (mode == MeasureSpec.AT_MOST) {
            return Math.min(desired, available);
        }

        return desired;
    }

    public void setGroupSwipe(boolean groupSwipe) {
        this.groupSwipe = groupSwipe;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The && short-circuits, so while group swipe is off the pager's own touch handling never
        // runs and touches are not consumed here.
        return groupSwipe && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!groupSwipe) {
            return false;
        }

        if (!gestureDetector.onTouchEvent(ev)) {
            return super.onInterceptTouchEvent(ev);
        }

        // The superclass still sees the event, keeping its drag tracking consistent, even though
        // this method returns true on the detector's decision.
        super.onInterceptTouchEvent(ev);
        return true;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        View tab = getChildAt(0);
        if ( tab != null) {
            // The first child is measured again with the pager's own specs, so its measured height
            // is current before measureHeight reads it. Examples: AT_MOST 800 with a 600 px child
            // gives 600; with a 1000 px child it gives 800; EXACTLY 500 always gives 500.
            tab.measure(widthMeasureSpec, heightMeasureSpec);
        }

        int measuredWidth = getMeasuredWidth();
        int measuredHeight = measureHeight(heightMeasureSpec, tab);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }
}
