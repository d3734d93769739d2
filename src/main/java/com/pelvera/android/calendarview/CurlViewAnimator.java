/*
 * Shows the calendar's pages as children of a ViewAnimator and switches to the most recently added
 * child, sliding it in unless animation is off. The animated flag is read at each flip, so
 * changing it affects the next flip only.
 */
package com.pelvera.android.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ViewAnimator;

/**
 * The pages of the calendar, turned with a slide when animated: each turn shows the page that was added last.
 */
public final class CurlViewAnimator extends ViewAnimator {
    public boolean animated = true;

    public CurlViewAnimator(Context context) {
        super(context);
    }

    public CurlViewAnimator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public View getCurrentPage() {
        return getCurrentView();
    }

    public void flipNext() {
        // Animations are set at each flip, so a change to animated since the last flip takes
        // effect here.
        setAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        // The last child is the page added most recently.
        setDisplayedChild(getChildCount() - 1);
    }

    public void flipPrevious() {
        // Same slide and same target as flipNext: the last added page.
        setAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        setDisplayedChild(getChildCount() - 1);
    }

    private void setAnimations(int in, int out) {
        // Loaded fresh on each call; null clears the animation so the switch is immediate.
        setInAnimation(animated ? AnimationUtils.loadAnimation(getContext(), in) : null);
        setOutAnimation(animated ? AnimationUtils.loadAnimation(getContext(), out) : null);
    }
}
