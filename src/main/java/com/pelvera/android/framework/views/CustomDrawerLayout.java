package com.pelvera.android.framework.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;

import app.views.PageGroupLayout;

/**
 * Tracks PageGroupLayout children with START or END gravity so that touches at those edges go to
 * the layout.
 */
public final class CustomDrawerLayout extends DrawerLayout {

    public PageGroupLayout startDrawerView;
    public PageGroupLayout endDrawerView;

    public CustomDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);

        if (!(child instanceof PageGroupLayout)) return;

        ViewGroup.LayoutParams childLayoutParams = child.getLayoutParams();
        if (!(childLayoutParams instanceof LayoutParams)) {
            return;
        }

        int gravity = ((LayoutParams) childLayoutParams).gravity;
        // Exact match only. LEFT, RIGHT or combined gravities are not tracked.
        if (gravity == Gravity.START) {
            startDrawerView = (PageGroupLayout) child;
        } else if (gravity == Gravity.END) {
            endDrawerView = (PageGroupLayout) child;
        }
    }

    // Touches within a drawer's scroll margin at either edge are taken by the layout
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev == null) return false;

        if (startDrawerView == null && endDrawerView == null) {
            return super.onInterceptTouchEvent(ev);
        }

        boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;

        if (startDrawerView != null) {
            float drawerTouchMargin = startDrawerView.getTouchScrollMargin();
            // X is measured from the left edge, whatever the layout direction. With a 48 px margin
            // and a width of 1080, the start band is x ≤ 48 and the end band is x ≥ 1032 in a
            // left-to-right layout; the bands swap sides in a right-to-left layout.
            if (rtl ? ev.getX() >= getWidth() - drawerTouchMargin : ev.getX() <= drawerTouchMargin) {
                return true;
            }
        }

        if (endDrawerView != null) {
            float drawerTouchMargin = endDrawerView.getTouchScrollMargin();
            if (rtl ? ev.getX() <= drawerTouchMargin : ev.getX() >= getWidth() - drawerTouchMargin) {
                return true;
            }
        }

        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Both drawer references are cleared here as well.
     */
    @Override
    public void removeAllViews() {
        super.removeAllViews();
        startDrawerView = null;
        endDrawerView = null;
    }

    @Override
    public void removeView(View view) {
        super.removeView(view);

        if (!(view instanceof PageGroupLayout)) return;

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (!(layoutParams instanceof LayoutParams)) {
            return;
        }

        int gravity = ((LayoutParams) layoutParams).gravity;
        if (gravity == Gravity.START) {
            startDrawerView = null;
        } else if (gravity == Gravity.END) {
            endDrawerView = null;
        }
    }
}
