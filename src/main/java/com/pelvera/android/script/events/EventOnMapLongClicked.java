package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/**
 * The map point that was pressed and held.
 */
@ScriptAllowed
public final class EventOnMapLongClicked extends EventParamObject {
    @ScriptAllowed
    public final double latitude;

    @ScriptAllowed
    public final double longitude;

    public EventOnMapLongClicked(
            IXoneApp app,
            IXoneObject obj,
            String name,
            double latitude,
            double longitude){

        super(app, obj, name);

        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override @ScriptAllowed
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append("onMapLongClicked event object.");
        sb.append("\nLatitude: ").append(this.latitude);
        sb.append("\nLongitude: ").append(this.longitude);
        sb.append(super.toString());

        return sb.toString();
    }
}
