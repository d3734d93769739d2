// Stand-in for com.google.android.material.progressindicator.LinearProgressIndicator: a horizontal progress bar.
package com.google.android.material.progressindicator;

import android.content.Context;
import android.util.AttributeSet;

public class LinearProgressIndicator extends BaseProgressIndicator {

    public static final int INDETERMINATE_ANIMATION_TYPE_CONTIGUOUS = 0;
    public static final int INDETERMINATE_ANIMATION_TYPE_DISJOINT = 1;
    public static final int INDICATOR_DIRECTION_LEFT_TO_RIGHT = 0;
    public static final int INDICATOR_DIRECTION_RIGHT_TO_LEFT = 1;
    public static final int INDICATOR_DIRECTION_START_TO_END = 2;
    public static final int INDICATOR_DIRECTION_END_TO_START = 3;

    private int mIndeterminateAnimationType;
    private int mIndicatorDirection;

    public LinearProgressIndicator(Context context) {
        this(context, null);
    }

    public LinearProgressIndicator(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public void setIndeterminateAnimationType(int indeterminateAnimationType) {
        mIndeterminateAnimationType = indeterminateAnimationType;
    }

    public int getIndeterminateAnimationType() {
        return mIndeterminateAnimationType;
    }

    public void setIndicatorDirection(int indicatorDirection) {
        mIndicatorDirection = indicatorDirection;
        // Start and end are resolved against the layout direction only at this call and applied by
        // mirroring through scaleX; Material resolves them again on layout.
        boolean rightToLeft = indicatorDirection == INDICATOR_DIRECTION_RIGHT_TO_LEFT
                || (indicatorDirection == INDICATOR_DIRECTION_START_TO_END && getLayoutDirection() == LAYOUT_DIRECTION_RTL)
                || (indicatorDirection == INDICATOR_DIRECTION_END_TO_START && getLayoutDirection() == LAYOUT_DIRECTION_LTR);
        setScaleX(rightToLeft ? -1f : 1f);
    }

    public int getIndicatorDirection() {
        return mIndicatorDirection;
    }
}
