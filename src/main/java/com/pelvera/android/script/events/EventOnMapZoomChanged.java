/*
 * Passes a map's new zoom level and its visible bounds to scripts; both are final and set once in
 * the constructor.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import org.mozilla.javascript.NativeArray;

@ScriptAllowed
public final class EventOnMapZoomChanged extends EventParamObject {
    @ScriptAllowed
    public final double zoom;

    @ScriptAllowed
    public final NativeArray bounds;

    public EventOnMapZoomChanged(
            IXoneApp app,
            IXoneObject obj,
            String name,
            double zoom,
            NativeArray bounds){

        super(app, obj, name);

        this.zoom = zoom;
        this.bounds = bounds;
    }

    @Override @ScriptAllowed
    public String toString(){
        // The bounds array is printed through its own toString, after the zoom level.
        StringBuilder sb = new StringBuilder();
        sb.append("onMapZoomChanged event object.");
        sb.append("\nZoom: ").append(this.zoom);
        sb.append("\nBounds: ").append(this.bounds);
        sb.append(super.toString());

        return sb.toString();
    }
}
