// Stand-in for com.google.android.material.progressindicator.CircularProgressIndicator: a round progress bar of a given size.
package com.google.android.material.progressindicator;

import android.content.Context;
import android.util.AttributeSet;

public class CircularProgressIndicator extends BaseProgressIndicator {

    public static final int INDICATOR_DIRECTION_CLOCKWISE = 0;
    public static final int INDICATOR_DIRECTION_COUNTERCLOCKWISE = 1;

    private int mIndicatorDirection;
    private int mIndicatorSize;

    public CircularProgressIndicator(Context context) {
        this(context, null);
    }

    public CircularProgressIndicator(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyle);
        mIndicatorSize = Math.round(40 * context.getResources().getDisplayMetrics().density);
    }

    public void setIndicatorDirection(int indicatorDirection) {
        mIndicatorDirection = indicatorDirection;
        // Counterclockwise is done by mirroring the whole view, which overwrites any scaleX set
        // elsewhere; Material draws the arc the other way instead.
        setScaleX(indicatorDirection == INDICATOR_DIRECTION_COUNTERCLOCKWISE ? -1f : 1f);
    }

    public int getIndicatorDirection() {
        return mIndicatorDirection;
    }

    public int getIndicatorSize() {
        return mIndicatorSize;
    }

    public void setIndicatorSize(int indicatorSize) {
        if (mIndicatorSize != indicatorSize) {
            mIndicatorSize = indicatorSize;
            requestLayout();
        }
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(resolveSize(mIndicatorSize + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(mIndicatorSize + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }
}
