/*
 * Adds no fields of its own: the script handler gets only the base members, with this event's
 * label in toString.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/**
 * Sent when the camera of a camera field has opened.
 */
@ScriptAllowed
public final class EventOnCameraOpened extends EventParamObject {

    public EventOnCameraOpened(IXoneApp app, IXoneObject obj, String name) {
        // The name given here is what scripts read back as eventname.
        super(app, obj, name);
    }

    @ScriptAllowed
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("onCameraOpened event object.");
        sb.append(super.toString());
        return sb.toString();
    }
}
