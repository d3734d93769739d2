/*
 * Carries no data beyond the base app, data object and event name. Its description is a single
 * label line followed by the base text, which adds the event name and, when set, the bound data.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/**
 * The map of the property has been built and can be used.
 */
@ScriptAllowed
public final class EventOnMapReady extends EventParamObject {

    public EventOnMapReady(
            IXoneApp app,
            IXoneObject obj,
            String name){

        super(app, obj, name);
    }

    @Override @ScriptAllowed
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append("onMapReady event object.");
        sb.append(super.toString());

        return sb.toString();
    }
}
