/*
 * Holds a console message of a web view page. The constructor sets only the base fields, so the
 * caller must assign the message fields afterwards.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/**
 * A console message of the page of a web view.
 */
@ScriptAllowed
public final class EventOnConsoleMessage extends EventParamObject {
    /**
     * Until assigned, the strings stay null and lineNumber stays 0; toString then prints "null"
     * and 0.
     */
    @ScriptAllowed
    public String message;
    @ScriptAllowed
    public int lineNumber;
    @ScriptAllowed
    public String sourceId;
    @ScriptAllowed
    public String messageLevel;

    public EventOnConsoleMessage(IXoneApp app, IXoneObject obj, String name) {
        super(app, obj, name);
    }

    @ScriptAllowed
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("onConsoleMessage event object.");
        sb.append("\nmessage: ").append(this.message);
        sb.append("\nlineNumber: ").append(this.lineNumber);
        sb.append("\nsourceId: ").append(this.sourceId);
        sb.append("\nmessageLevel: ").append(this.messageLevel);
        // The base adds the event name and any bound data.
        sb.append(super.toString());
        return sb.toString();
    }
}
