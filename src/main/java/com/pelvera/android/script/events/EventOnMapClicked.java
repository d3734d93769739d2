/*
 * Carries a latitude and longitude, fixed at construction, to a script handler along with the base
 * event data. The description comes from the package-private toString(String), which the
 * long-press subclass reuses with its own label, so both print the same layout.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/**
 * The map point that was tapped.
 */
@ScriptAllowed
public class EventOnMapClicked extends EventParamObject {
    @ScriptAllowed
    public final double latitude;

    @ScriptAllowed
    public final double longitude;

    public EventOnMapClicked(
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
        return toString("onMapClicked");
    }

    /**
     * Being final, this keeps the coordinate layout identical in every subclass; only the leading
     * label varies.
     */
    final String toString(String event){
        StringBuilder sb = new StringBuilder();
        sb.append(event).append(" event object.");
        sb.append("\nLatitude: ").append(this.latitude);
        sb.append("\nLongitude: ").append(this.longitude);
        sb.append(super.toString());

        return sb.toString();
    }
}
