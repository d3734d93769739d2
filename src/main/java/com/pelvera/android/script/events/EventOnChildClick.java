/*
 * Holds the group and child positions of a tapped row of an expandable list beside the base
 * fields, and prints both in toString.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/**
 * Sent when a child row of an expandable list is tapped.
 */
@ScriptAllowed
public final class EventOnChildClick extends EventParamObject {
    /**
     * Both positions are stored unchecked, so a script sees whatever index the caller passed,
     * negatives included.
     */
    @ScriptAllowed
    public int groupPosition;
    @ScriptAllowed
    public int childPosition;

    public EventOnChildClick(IXoneApp app, IXoneObject obj, String name, int groupPosition, int childPosition) {
        super(app, obj, name);
        this.groupPosition = groupPosition;
        this.childPosition = childPosition;
    }

    @ScriptAllowed
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("onChildClick event object.");
        sb.append("\ngroupPosition: ").append(this.groupPosition);
        sb.append("\nchildPosition: ").append(this.childPosition);
        // The base adds the event name and any bound data after the positions.
        sb.append(super.toString());
        return sb.toString();
    }
}
