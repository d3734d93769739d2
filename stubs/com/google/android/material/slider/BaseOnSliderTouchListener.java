package com.google.android.material.slider;

/**
 * Stand-in for Material's BaseOnSliderTouchListener: told when a drag on a slider starts and
 * stops.
 */
public interface BaseOnSliderTouchListener<S> {
    void onStartTrackingTouch(S slider);

    void onStopTrackingTouch(S slider);
}
