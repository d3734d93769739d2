// Stand-in for com.google.android.material.bottomsheet.BottomSheetBehavior: keeps a CoordinatorLayout child at the bottom, showing its peek height when collapsed, all of it when expanded and none when hidden, and tells its callbacks of each state.
package com.google.android.material.bottomsheet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BottomSheetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

    public static final int STATE_DRAGGING = 1;
    public static final int STATE_SETTLING = 2;
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_COLLAPSED = 4;
    public static final int STATE_HIDDEN = 5;
    public static final int STATE_HALF_EXPANDED = 6;
    public static final int PEEK_HEIGHT_AUTO = -1;

    /** Told when the sheet changes state or moves. */
    public abstract static class BottomSheetCallback {
        public abstract void onStateChanged(View bottomSheet, int newState);

        public abstract void onSlide(View bottomSheet, float slideOffset);
    }

    int mState = STATE_COLLAPSED;
    private int mPeekHeight = PEEK_HEIGHT_AUTO;
    private boolean mHideable;
    private final List<BottomSheetCallback> mCallbacks = new ArrayList<>();
    private WeakReference<V> mViewRef;
    private int mParentHeight;

    public BottomSheetBehavior() {
    }

    public BottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> BottomSheetBehavior<V> from(V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }
        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) params).getBehavior();
        if (!(behavior instanceof BottomSheetBehavior)) {
            throw new IllegalArgumentException("The view is not associated with BottomSheetBehavior");
        }
        return (BottomSheetBehavior<V>) behavior;
    }

    private int peek() {
        // With PEEK_HEIGHT_AUTO this stub peeks nine sixteenths of the parent's height, so a 1600
        // px parent gives 900. The library works the auto height out from the parent's width and a
        // minimum peek height instead.
        return mPeekHeight == PEEK_HEIGHT_AUTO ? mParentHeight * 9 / 16 : mPeekHeight;
    }

    private int topFor(V child, int state) {
        int height = child.getHeight();
        int expanded = Math.max(0, mParentHeight - height);
        switch (state) {
            case STATE_EXPANDED:
                return expanded;
            case STATE_HALF_EXPANDED:
                return Math.max(expanded, mParentHeight / 2);
            case STATE_HIDDEN:
                return mParentHeight;
            default:
                return Math.max(expanded, mParentHeight - peek());
        }
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
        mViewRef = new WeakReference<>(child);
        mParentHeight = parent.getHeight();
        if (mState == STATE_DRAGGING || mState == STATE_SETTLING || mState < STATE_DRAGGING) {
            mState = STATE_COLLAPSED;
        }
        child.offsetTopAndBottom(topFor(child, mState) - child.getTop());
        return true;
    }

    public void setPeekHeight(int peekHeight) {
        mPeekHeight = peekHeight;
        V view = mViewRef == null ? null : mViewRef.get();
        if (view != null && mState == STATE_COLLAPSED) {
            view.requestLayout();
        }
    }

    public int getPeekHeight() {
        return mPeekHeight;
    }

    public void setHideable(boolean hideable) {
        mHideable = hideable;
        if (!hideable && mState == STATE_HIDDEN) {
            setState(STATE_COLLAPSED);
        }
    }

    public boolean isHideable() {
        return mHideable;
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        if (state == STATE_DRAGGING || state == STATE_SETTLING) {
            throw new IllegalArgumentException("STATE_" + (state == STATE_DRAGGING ? "DRAGGING" : "SETTLING")
                    + " should not be set externally.");
        }
        if (!mHideable && state == STATE_HIDDEN) {
            return;
        }
        if (state == mState) {
            return;
        }
        mState = state;
        V view = mViewRef == null ? null : mViewRef.get();
        if (view != null) {
            // The sheet moves at once and only the new state is reported, so onSlide is never
            // called and the sheet cannot be dragged here. The library animates the move, reports
            // STATE_SETTLING and calls onSlide along the way.
            view.offsetTopAndBottom(topFor(view, state) - view.getTop());
            for (BottomSheetCallback callback : new ArrayList<>(mCallbacks)) {
                callback.onStateChanged(view, state);
            }
        }
    }

    public void addBottomSheetCallback(BottomSheetCallback callback) {
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void removeBottomSheetCallback(BottomSheetCallback callback) {
        mCallbacks.remove(callback);
    }
}
