/*
 * Holds the position, direction and data collection of a row swiped out of a contents list. The
 * constructor fills only the base, so the caller sets these fields afterwards.
 */
package com.pelvera.android.script.events;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/**
 * Sent when a row of a contents list is swiped away: its position and direction.
 */
@ScriptAllowed
public final class EventOnDismissItemClick extends EventParamObject {
    /**
     * Until set, position is 0 and direction and dataCollection are null.
     */
    @ScriptAllowed
    public int position;
    @ScriptAllowed
    public String direction;
    @ScriptAllowed
    public IXoneCollection dataCollection;

    public EventOnDismissItemClick(IXoneApp app, IXoneObject obj, String name) {
        super(app, obj, name);
    }

    @ScriptAllowed
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The printed label reads "onDismissItem", not the class name.
        sb.append("onDismissItem event object.");
        sb.append("\nposition: ").append(this.position);
        sb.append("\ndirection: ").append(this.direction);
        // The collection is printed through its own toString.
        sb.append("\ndataCollection: ").append(this.dataCollection);
        sb.append(super.toString());
        return sb.toString();
    }
}
