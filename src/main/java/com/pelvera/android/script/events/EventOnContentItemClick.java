/*
 * Holds the position of a tapped row in a contents list beside the base fields, and prints it in
 * toString.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/**
 * Sent when a row of a contents list is tapped: its position.
 */
@ScriptAllowed
public final class EventOnContentItemClick extends EventParamObject {
    /**
     * The position is stored as passed, with no range check.
     */
    @ScriptAllowed
    public int position;

    public EventOnContentItemClick(IXoneApp app, IXoneObject obj, String name, int position) {
        super(app, obj, name);
        this.position = position;
    }

    @ScriptAllowed
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("onContentItemClick event object.");
        sb.append("\nposition: ").append(this.position);
        // The base then adds the event name and any bound data.
        sb.append(super.toString());
        return sb.toString();
    }
}
