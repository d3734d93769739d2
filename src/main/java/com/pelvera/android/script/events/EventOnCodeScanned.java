/*
 * Gives a script the text and the type of a code read by a camera field, next to the base members,
 * and prints both in toString.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/**
 * Sent when the camera field reads a code: its text and type.
 */
@ScriptAllowed
public final class EventOnCodeScanned extends EventParamObject {
    /**
     * Both strings are stored exactly as given; a null shows as "null" in toString.
     */
    @ScriptAllowed
    public String value;
    @ScriptAllowed
    public String codeType;

    public EventOnCodeScanned(IXoneApp app, IXoneObject obj, String name, String value, String codeType) {
        super(app, obj, name);
        this.value = value;
        this.codeType = codeType;
    }

    @ScriptAllowed
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("onCodeScanned event object.");
        sb.append("\nvalue: ").append(this.value);
        sb.append("\ncodeType: ").append(this.codeType);
        // The event name and any bound data follow from the base.
        sb.append(super.toString());
        return sb.toString();
    }
}
