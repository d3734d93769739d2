/*
 * A bottom sheet behavior that moves the sheet to a configured state when a touch lands outside
 * it. A null autoCloseState turns this off. Every event is still passed to the standard behavior
 * afterwards, so dragging keeps working.
 */
package com.pelvera.android.framework.behaviors;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public final class AutoCloseBottomSheetBehavior extends BottomSheetBehavior<View> {
    public Integer autoCloseState;

    public void setAutoCloseState(final Integer autoCloseState) {
        this.autoCloseState = autoCloseState;
    }

    @Override
    public boolean onTouchEvent(@NonNull final CoordinatorLayout parent, @NonNull final View child, @NonNull final MotionEvent event) {
        if (autoCloseState != null) {
            final int action = event.getAction();
            final int currentState = getState();

            // A hidden sheet whose target is collapsed is left alone, so outside taps do not bring
            // it back into view.
            if ((currentState == STATE_HIDDEN) && (autoCloseState == STATE_COLLAPSED)) {
                return super.onTouchEvent(parent, child, event);
            }

            if ((action == MotionEvent.ACTION_DOWN) && (currentState != autoCloseState)) {
                // Both the global visible rect and the raw coordinates are in screen space, so
                // they can be compared directly.
                final Rect BS_box = new Rect();
                child.getGlobalVisibleRect(BS_box);

                if (!BS_box.contains((int) event.getRawX(), (int) event.getRawY())) {
                    setState(autoCloseState);
                }
            }
        }

        return super.onTouchEvent(parent, child, event);
    }

}
