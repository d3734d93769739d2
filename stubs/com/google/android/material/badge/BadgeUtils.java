/*
 * Unlike the library's attachBadgeDrawable, which places the badge once, this stub also places it
 * again after every layout of the anchor.
 */
package com.google.android.material.badge;

import android.graphics.Rect;
import android.view.View;

/**
 * Stand-in for Material's BadgeUtils: draws a badge in the overlay of the view it marks.
 */
public final class BadgeUtils {
    private BadgeUtils() {
    }

    public static void attachBadgeDrawable(BadgeDrawable badge, View anchor) {
        Rect bounds = new Rect();
        anchor.getDrawingRect(bounds);
        badge.updateBadgeCoordinates(bounds);
        anchor.getOverlay().add(badge);
        anchor.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            Rect rect = new Rect();
            v.getDrawingRect(rect);
            badge.updateBadgeCoordinates(rect);
        });
    }

    public static void detachBadgeDrawable(BadgeDrawable badge, View anchor) {
        anchor.getOverlay().remove(badge);
    }
}
