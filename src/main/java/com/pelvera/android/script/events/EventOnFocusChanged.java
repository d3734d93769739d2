/*
 * Holds whether a field gained or lost the focus beside the base fields, and prints that flag in
 * toString.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/**
 * Sent when a field gains or loses the focus.
 */
@ScriptAllowed
public final class EventOnFocusChanged extends EventParamObject {
    /**
     * true when the field gained the focus and false when it lost it, stored as passed.
     */
    @ScriptAllowed
    public boolean hasFocus;

    public EventOnFocusChanged(IXoneApp app, IXoneObject obj, String name, boolean hasFocus) {
        super(app, obj, name);
        this.hasFocus = hasFocus;
    }

    @ScriptAllowed
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("onFocusChanged event object.");
        sb.append("\nhasFocus: ").append(this.hasFocus);
        // The base then adds the event name and any bound data.
        sb.append(super.toString());
        return sb.toString();
    }
}
