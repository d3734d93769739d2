// Stand-in for com.google.android.material.behavior.SwipeDismissBehavior: a child dragged sideways past half its width is dismissed (moved out and reported to the listener); a shorter drag springs back.
package com.google.android.material.behavior;

import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class SwipeDismissBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

    public static final int STATE_IDLE = 0;
    public static final int STATE_DRAGGING = 1;
    public static final int STATE_SETTLING = 2;
    public static final int SWIPE_DIRECTION_START_TO_END = 0;
    public static final int SWIPE_DIRECTION_END_TO_START = 1;
    public static final int SWIPE_DIRECTION_ANY = 2;

    /** Told when the view is dismissed and when dragging starts or stops. */
    public interface OnDismissListener {
        void onDismiss(View view);

        void onDragStateChanged(int state);
    }

    private OnDismissListener mListener;
    private int mSwipeDirection = SWIPE_DIRECTION_ANY;
    private float mDownX;
    private boolean mDragging;

    public void setListener(OnDismissListener listener) {
        mListener = listener;
    }

    public OnDismissListener getListener() {
        return mListener;
    }

    public void setSwipeDirection(int direction) {
        mSwipeDirection = direction;
    }

    public boolean canSwipeDismissView(View view) {
        return true;
    }

    private static boolean inside(View child, MotionEvent ev) {
        return ev.getX() >= child.getLeft() && ev.getX() < child.getRight()
                && ev.getY() >= child.getTop() && ev.getY() < child.getBottom();
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDragging = child.getVisibility() == View.VISIBLE && inside(child, ev) && canSwipeDismissView(child);
            mDownX = ev.getX();
            return false;
        }
        return mDragging && ev.getActionMasked() == MotionEvent.ACTION_MOVE;
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent ev) {
        if (!mDragging) {
            return false;
        }
        float dx = ev.getX() - mDownX;
        if (mSwipeDirection == SWIPE_DIRECTION_START_TO_END && dx < 0
                || mSwipeDirection == SWIPE_DIRECTION_END_TO_START && dx > 0) {
            dx = 0;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (child.getTranslationX() == 0 && dx != 0 && mListener != null) {
                    mListener.onDragStateChanged(STATE_DRAGGING);
                }
                child.setTranslationX(dx);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(dx) >= child.getWidth() / 2f && child.getWidth() > 0) {
                    // The view jumps straight to a full width aside, with no settle animation, and
                    // STATE_SETTLING is never reported. A fast fling shorter than half the width
                    // springs back here, whereas the library also dismisses on a fling and fades
                    // the view as it is dragged.
                    child.setTranslationX(dx > 0 ? child.getWidth() : -child.getWidth());
                    if (mListener != null) {
                        mListener.onDismiss(child);
                    }
                } else {
                    child.setTranslationX(0);
                }
                if (mListener != null) {
                    mListener.onDragStateChanged(STATE_IDLE);
                }
                return true;
            default:
                return true;
        }
    }
}
