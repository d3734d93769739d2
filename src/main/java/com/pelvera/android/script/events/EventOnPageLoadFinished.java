/*
 * Hands the address of the loaded page to a script handler together with the base event data.
 * toString prints the url line, then the base event name and any bound data.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/**
 * Sent when the page of a web view has loaded.
 */
@ScriptAllowed
public final class EventOnPageLoadFinished extends EventParamObject {
    @ScriptAllowed
    public String url;

    public EventOnPageLoadFinished(IXoneApp app, IXoneObject obj, String name, String url) {
        super(app, obj, name);
        this.url = url;
    }

    @ScriptAllowed
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("onPageLoadFinished event object.");
        sb.append("\nurl: ").append(this.url);
        sb.append(super.toString());
        return sb.toString();
    }
}
