/*
 * Declares a view bound to a data object and CSS descriptor. createView builds it from a layout
 * node, visibility and interaction flags, geometry, padding, gravity, data type and web display
 * requests. Refresh later re-applies the same inputs, and isCreated tells whether creation has
 * happened.
 */
package com.pelvera.interfaces;

import app.webcommand.ViewRequest;

import android.content.Context;

import androidx.annotation.Keep;

import java.util.List;

import activitysupport.WebInteractionListener;
import activitysupport.AppContext;
import activitysupport.PropertyDescriptor;

import layout.LayoutNode;

@Keep
public interface IXoneView {

    PropertyDescriptor getCssItem();
    IXoneObject getDataObject();
    String getPropName();
    boolean isCreated();

    /**
     * Takes the same inputs as createView except the focusable, clickable and externalEnabled
     * flags.
     */
    void Refresh(
            Context context,
            AppContext applicationContext,
            WebInteractionListener webInteractionListener,
            IXoneObject dataObject,
            LayoutNode layoutNode,
            Boolean p_bVisible,
            PropertyDescriptor cssItem,
            int nWidth,
            int nHeight,
            int nLeft,
            int nTop,
            int nPadding,
            List<ViewRequest> lstWebDisplayRequests,
            int gravity,
            int datatype);

    /**
     * Geometry is passed as width, height, left, top and padding in that order; keep the order
     * when calling.
     */
    void createView(
            Context context,
            AppContext applicationContext,
            WebInteractionListener webInteractionListener,
            IXoneObject dataObject,
            final LayoutNode layoutNode,
            Boolean visible,
            Boolean focusable,
            Boolean clickable,
            Boolean externalEnabled,
            final PropertyDescriptor p_xCSSItem,
            int p_nWidth,
            int p_nHeight,
            int p_nLeft,
            int p_nTop,
            int p_nPadding,
            List<ViewRequest> p_lstWebDisplayRequests,
            int gravity,
            int datatype);

    void setExternalEnabled(boolean p_bValue);
}
