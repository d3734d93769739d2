/*
 * Carries an id and a text, set in the constructor, to a script handler, along with the app, data
 * object and event name kept by EventParamObject. toString lists both fields and then the base
 * description.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/**
 * Sent when the user removes an item (a chip) from a field.
 */
@ScriptAllowed
public final class EventOnItemRemoved extends EventParamObject {
    @ScriptAllowed
    public long id;
    @ScriptAllowed
    public String text;

    public EventOnItemRemoved(IXoneApp app, IXoneObject obj, String name, long id, String text) {
        super(app, obj, name);
        this.id = id;
        this.text = text;
    }

    @ScriptAllowed
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("onItemRemoved event object.");
        sb.append("\nid: ").append(this.id);
        sb.append("\ntext: ").append(this.text);
        // The base text starts with its own newline, so it follows the text line directly.
        sb.append(super.toString());
        return sb.toString();
    }
}
