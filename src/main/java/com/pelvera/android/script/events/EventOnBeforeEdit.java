/*
 * Pairs the edited object with the collection it came from, and uses that collection's name as the
 * event name handed to the base.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

/**
 * Sent before an edit screen leaves: the object being edited and the collection it came from.
 */
@ScriptAllowed
public final class EventOnBeforeEdit extends EventParamObject {
    @ScriptAllowed
    public IXoneCollection collection;

    public EventOnBeforeEdit(IXoneApp app, IXoneObject obj, IXoneCollection collection) {
        // A null collection gives a null event name.
        super(app, obj, collection == null ? null : collection.getName());
        this.collection = collection;
    }

    @ScriptAllowed
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("onBeforeEdit event object.");
        // A null collection prints an empty value here, not "null"; the base then adds the event
        // name and any bound data.
        sb.append("\ncollection: ").append(this.collection == null ? "" : this.collection.getName());
        sb.append(super.toString());
        return sb.toString();
    }
}
