/*
 * A swipe-to-dismiss behavior that allows only the one view given at construction to be swiped
 * away and refuses every other child.
 */
package com.pelvera.android.framework.behaviors;

import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.material.behavior.SwipeDismissBehavior;

public final class PatchedSwipeDismissBehavior extends SwipeDismissBehavior<View> {
    public final View dismissTarget;

    public PatchedSwipeDismissBehavior(final View dismissTarget) {
        this.dismissTarget = dismissTarget;
    }

    @Override
    public boolean canSwipeDismissView(@NonNull final View child) {
        return child == dismissTarget;
    }
}
