/*
 * A NestedScrollView whose touch scrolling can be switched off and which reports scroll changes to
 * one listener. While scrollingEnabled is false, neither touch method reaches the superclass, so
 * the view neither scrolls by touch nor takes gestures from its children. scrollByOffset and
 * scrollFocus still move it.
 */
package app.views;

import activitysupport.Scrollable;

import android.content.Context;
import android.view.MotionEvent;

import androidx.core.widget.NestedScrollView;

public final class ScrollingScrollView extends NestedScrollView implements Scrollable {
    /**
     * Holds a single listener. Setting another replaces it, and null stops notifications.
     */
    public OnScrollChangedListener scrollListener;
    public boolean scrollingEnabled;

    public ScrollingScrollView(Context context) {
        super(context);
        enableScrolling();
    }

    private void enableScrolling() {
        this.scrollingEnabled = true;
    }

    public boolean isScrollingEnabled() {
        return this.scrollingEnabled;
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Once content moves, the parent is asked not to intercept, so ancestors stop taking over
        // the ongoing gesture.
        getParent().requestDisallowInterceptTouchEvent(true);
        if (this.scrollListener != null) {
            this.scrollListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    @Override // androidx.core.widget.NestedScrollView
    public boolean onTouchEvent(MotionEvent ev) {
        if (isScrollingEnabled()) {
            return super.onTouchEvent(ev);
        }
        // Returning false leaves the event unconsumed, so it passes on to the views behind.
        return false;
    }

    @Override // androidx.core.widget.NestedScrollView
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isScrollingEnabled() && super.onInterceptTouchEvent(ev);
    }

    @Override
    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        this.scrollListener = listener;
    }

    public void setScrollingEnabled(boolean enabled) {
        this.scrollingEnabled = enabled;
    }

    /** Scrolls smoothly by the offset. */
    public void scrollByOffset(int dx, int dy) {
        smoothScrollBy(dx, dy);
    }

    /** Scrolls to the top (View.FOCUS_UP) or the bottom (View.FOCUS_DOWN). */
    public boolean scrollFocus(int direction) {
        return fullScroll(direction);
    }
}
