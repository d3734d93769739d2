/*
 * Exposes the drag margin calculator of a view.
 */
package com.pelvera.interfaces;

import androidx.annotation.Keep;

import activitysupport.DragMarginCalculator;

@Keep
public interface IXoneViewInfo {
    DragMarginCalculator getXoneViewInfo();
}
