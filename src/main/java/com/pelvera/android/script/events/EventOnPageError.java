/*
 * Reports a failed page load to a script handler: an error code, its description and the address
 * that failed. Each is set once in the constructor but left public and writable. toString prints
 * them in that order before the base text.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/**
 * Sent when the page of a web view fails to load.
 */
@ScriptAllowed
public final class EventOnPageError extends EventParamObject {
    @ScriptAllowed
    public int errorCode;
    @ScriptAllowed
    public String description;
    @ScriptAllowed
    public String failingUrl;

    public EventOnPageError(IXoneApp app, IXoneObject obj, String name, int errorCode, String description, String failingUrl) {
        super(app, obj, name);
        this.errorCode = errorCode;
        this.description = description;
        this.failingUrl = failingUrl;
    }

    @ScriptAllowed
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("onPageError event object.");
        // The code is printed as a plain int, with no translation to a name.
        sb.append("\nerrorCode: ").append(this.errorCode);
        sb.append("\ndescription: ").append(this.description);
        sb.append("\nfailingUrl: ").append(this.failingUrl);
        sb.append(super.toString());
        return sb.toString();
    }
}
