/*
 * Wraps the clicked marker for a script handler; the marker is held as a plain Object and printed
 * through its own toString.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneObject;

/**
 * Event object handed to a marker's click callback: the clicked marker's script wrapper.
 */
@ScriptAllowed
public final class EventOnMarkerClick extends EventParamObject {
    @ScriptAllowed
    public final Object marker;

    public EventOnMarkerClick(IXoneObject obj, Object marker) {
        // The app comes from the data object, so a null object gives a null app. The name is
        // always null, so the description shows "Event: null".
        super(obj == null ? null : obj.getOwnerApp(), obj, null);

        this.marker = marker;
    }

    @Override @ScriptAllowed
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("onMarkerClick event object.");
        sb.append("\nMarker: ").append(this.marker);
        sb.append(super.toString());

        return sb.toString();
    }
}
