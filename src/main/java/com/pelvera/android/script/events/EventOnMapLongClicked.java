/*
 * Reuses EventOnMapClicked's fields and layout unchanged; only the leading label differs, giving
 * "onMapLongClicked event object." followed by the latitude and longitude lines and the base text.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/**
 * The map point that was pressed and held.
 */
@ScriptAllowed
public final class EventOnMapLongClicked extends EventOnMapClicked {
    public EventOnMapLongClicked(
            IXoneApp app,
            IXoneObject obj,
            String name,
            double latitude,
            double longitude){

        super(app, obj, name, latitude, longitude);
    }

    @Override @ScriptAllowed
    public String toString(){
        return toString("onMapLongClicked");
    }
}
