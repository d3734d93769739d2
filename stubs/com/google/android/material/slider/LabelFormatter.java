package com.google.android.material.slider;

/**
 * Stand-in for Material's LabelFormatter: the text of a slider value.
 */
public interface LabelFormatter {
    String getFormattedValue(float value);
}
