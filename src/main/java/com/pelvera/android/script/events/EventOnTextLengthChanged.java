/*
 * Carries a text length to a script handler. The constructor takes only the base data, and
 * setLength fills in the value afterwards, so the field reads 0 until then.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/**
 * Sent when the length of the text of a field changes.
 */
@ScriptAllowed
public final class EventOnTextLengthChanged extends EventParamObject {
    @ScriptAllowed
    public int length;

    public EventOnTextLengthChanged(IXoneApp app, IXoneObject obj, String name) {
        super(app, obj, name);
    }

    /**
     * Call this before the event reaches a script, since toString prints whatever value is set at
     * that moment.
     */
    public void setLength(int length) {
        this.length = length;
    }

    @ScriptAllowed
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("onTextLengthChanged event object.");
        sb.append("\nlength: ").append(this.length);
        sb.append(super.toString());
        return sb.toString();
    }
}
