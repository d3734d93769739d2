/*
 * Carries a measured distance and two script-side location objects to scripts; the app, object and
 * event name are stored by EventParamObject.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import org.mozilla.javascript.NativeObject;

@ScriptAllowed
public final class EventOnDistanceMeter extends EventParamObject {
    @ScriptAllowed
    public double distance;

    /**
     * Both endpoints stay script objects and are left out of toString.
     */
    @ScriptAllowed
    public NativeObject location1, location2;

    public EventOnDistanceMeter(
            IXoneApp app,
            IXoneObject obj, String name,
            double distance,
            NativeObject location1, NativeObject location2){
        super(app, obj, name);
        this.distance = distance;
        this.location1 = location1;
        this.location2 = location2;
    }

    @Override @ScriptAllowed
    public String toString(){
        // Prints the header, the distance and the base class description, in that order.
        StringBuilder sb = new StringBuilder();

        sb.append("onDistanceMeter event object.");
        sb.append("\nDistance: ").append(distance);
        sb.append(super.toString());

        return sb.toString();
    }
}
