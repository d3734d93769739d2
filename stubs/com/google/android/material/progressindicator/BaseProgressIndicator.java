// Stand-in for com.google.android.material.progressindicator.BaseProgressIndicator: a ProgressBar with indicator and track colours and a track thickness.
package com.google.android.material.progressindicator;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public abstract class BaseProgressIndicator extends ProgressBar {

    private int[] mIndicatorColors = new int[0];
    private int mTrackColor;
    private int mTrackThickness;

    protected BaseProgressIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setIndicatorColor(int... indicatorColors) {
        mIndicatorColors = indicatorColors == null ? new int[0] : indicatorColors.clone();
        // Only the first colour tints the bar, whereas Material cycles through several colours
        // when indeterminate; an empty list leaves the tint unchanged.
        if (mIndicatorColors.length > 0) {
            setProgressTintList(ColorStateList.valueOf(mIndicatorColors[0]));
            setIndeterminateTintList(ColorStateList.valueOf(mIndicatorColors[0]));
        }
    }

    public int[] getIndicatorColor() {
        return mIndicatorColors.clone();
    }

    public void setTrackColor(int trackColor) {
        mTrackColor = trackColor;
        setProgressBackgroundTintList(ColorStateList.valueOf(trackColor));
    }

    public int getTrackColor() {
        return mTrackColor;
    }

    public void setTrackThickness(int trackThickness) {
        mTrackThickness = trackThickness;
        requestLayout();
    }

    public int getTrackThickness() {
        return mTrackThickness;
    }

    public void setProgressCompat(int progress, boolean animated) {
        setProgress(progress, animated);
    }
}
