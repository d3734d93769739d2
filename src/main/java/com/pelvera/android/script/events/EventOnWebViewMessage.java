package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/**
 * Event object of "onwebviewmessage": a message that the page in a web view sent to the app.
 * data is the message, parsed from JSON when it was JSON.
 */
@ScriptAllowed
public final class EventOnWebViewMessage extends EventParamObject {
    @ScriptAllowed
    public final Object data;

    public EventOnWebViewMessage(IXoneApp app, IXoneObject obj, String name, Object data) {
        super(app, obj, name);
        this.data = data;
    }

    @Override
    public Object Invoke(String funcName, int mode, Object[] parameters) {
        if ("data".equalsIgnoreCase(funcName)) {
            return this.data;
        }
        return super.Invoke(funcName, mode, parameters);
    }

    @ScriptAllowed
    @Override
    public String toString() {
        return "Event onWebViewMessage.\nData: " + this.data + super.toString();
    }
}
