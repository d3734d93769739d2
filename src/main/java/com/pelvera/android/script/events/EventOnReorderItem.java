package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/**
 * Sent when a row of a contents list is moved: where it was and where it is now.
 */
@ScriptAllowed
public final class EventOnReorderItem extends EventParamObject {
    @ScriptAllowed
    public int previousPosition;
    @ScriptAllowed
    public int currentPosition;

    public EventOnReorderItem(IXoneApp app, IXoneObject obj, String name) {
        super(app, obj, name);
    }

    @ScriptAllowed
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("onReorderItem event object.");
        sb.append("\npreviousPosition: ").append(this.previousPosition);
        sb.append("\ncurrentPosition: ").append(this.currentPosition);
        sb.append(super.toString());
        return sb.toString();
    }
}
