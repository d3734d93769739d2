/*
 * Makes a child view follow one named dependency view in a CoordinatorLayout. The child takes the
 * dependency's horizontal translation and is placed one dependency height above its vertical
 * translation. For example, a 48 px tall dependency at translationY 0 puts the child at -48.
 */
package com.pelvera.android.framework.behaviors;

import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;
import com.pelvera.interfaces.IXoneView;

import activitysupport.XoneNamedObject;

public final class MoveBehavior extends CoordinatorLayout.Behavior {
    public final String targetName;

    public MoveBehavior(final String targetName) {
        this.targetName = targetName;
    }

    @Override
    public boolean layoutDependsOn(@NonNull final CoordinatorLayout parent,
                     @NonNull final View child,
                     @NonNull final View dependency) {
        // The name "snackbar" matches any snackbar layout. Otherwise matching is exact and
        // case-sensitive.
        if (targetName.compareTo("snackbar") == 0) {
            return dependency instanceof Snackbar.SnackbarLayout;
        }

        // For an IXoneView, only a CharSequence tag is compared. Its name is never checked,
        // because the name branch is an else-if.
        if (dependency instanceof IXoneView) {
            final Object tag = dependency.getTag();

            if (tag instanceof CharSequence) {
                return tag.toString().compareTo(targetName) == 0;
            }
        }
        else if (dependency instanceof XoneNamedObject) {
            final String viewName = ((XoneNamedObject) dependency).getName();
            if (!TextUtils.isEmpty(viewName)) {
                return viewName.compareTo(targetName) == 0;
            }
        }

        return false;
    }

    @Override
    public boolean onDependentViewChanged(@NonNull final CoordinatorLayout parent,
                     @NonNull final View child,
                     @NonNull final View dependency) {
        child.setTranslationX(dependency.getTranslationX());
        child.setTranslationY(dependency.getTranslationY() - dependency.getHeight());
        return true;
    }
}
