/*
 * Carries the new bottom-sheet state as text beside the base fields, and prints it in toString
 * ahead of the base lines.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/**
 * Sent when the bottom sheet of a frame changes state (expanded, collapsed, hidden, ...).
 */
@ScriptAllowed
public final class EventOnBottomSheetStateChanged extends EventParamObject {
    /**
     * The state is kept exactly as the caller passes it; no value is checked.
     */
    @ScriptAllowed
    public String state;

    public EventOnBottomSheetStateChanged(IXoneApp app, IXoneObject obj, String name, String state) {
        super(app, obj, name);
        this.state = state;
    }

    @ScriptAllowed
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("onBottomSheetStateChanged event object.");
        sb.append("\nstate: ").append(this.state);
        // The base adds the event name and, when set, the bound data.
        sb.append(super.toString());
        return sb.toString();
    }
}
