/*
 * Carries the drop position and the dragged marker to a script handler. The coordinates are final,
 * while marker stays a writable public field. toString lists the position, then the marker, then
 * the base text.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/**
 * A marker was dropped after a drag: its new position and the marker itself.
 */
@ScriptAllowed
public final class EventOnMarkerDragEnd extends EventParamObject {
    @ScriptAllowed
    public final double latitude;

    @ScriptAllowed
    public final double longitude;

    /**
     * Unlike the coordinates, this is not final, so code holding the event can replace the marker
     * after construction.
     */
    @ScriptAllowed
    public Object marker;

    public EventOnMarkerDragEnd(
            IXoneApp app,
            IXoneObject obj,
            String name,
            double latitude,
            double longitude,
            Object marker){

        super(app, obj, name);

        this.latitude = latitude;
        this.longitude = longitude;
        this.marker = marker;
    }

    @Override @ScriptAllowed
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append("onMarkerDragEnd event object.");
        sb.append("\nLatitude: ").append(this.latitude);
        sb.append("\nLongitude: ").append(this.longitude);
        sb.append("\nMarker: ").append(this.marker);
        sb.append(super.toString());

        return sb.toString();
    }
}
