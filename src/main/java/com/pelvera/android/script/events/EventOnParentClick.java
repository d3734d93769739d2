/*
 * Reports a tap on a group row to a script handler: an expanded flag and the group's position.
 * Both are set once in the constructor but left writable. toString prints them in that order, then
 * the base event name and bound data.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/**
 * Sent when a group row of an expandable list is tapped: whether it was expanded.
 */
@ScriptAllowed
public final class EventOnParentClick extends EventParamObject {
    @ScriptAllowed
    public boolean isExpanded;
    @ScriptAllowed
    public int groupPosition;

    public EventOnParentClick(IXoneApp app, IXoneObject obj, String name, boolean isExpanded, int groupPosition) {
        super(app, obj, name);
        this.isExpanded = isExpanded;
        this.groupPosition = groupPosition;
    }

    @ScriptAllowed
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("onParentClick event object.");
        sb.append("\nisExpanded: ").append(this.isExpanded);
        sb.append("\ngroupPosition: ").append(this.groupPosition);
        sb.append(super.toString());
        return sb.toString();
    }
}
