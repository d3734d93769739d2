package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/**
 * Sent when a link in the text of a field is touched: the kind of link and its target.
 */
@ScriptAllowed
public final class EventOnLinkClicked extends EventParamObject {
    @ScriptAllowed
    public String linkType;
    @ScriptAllowed
    public String url;

    public EventOnLinkClicked(IXoneApp app, IXoneObject obj, String name, String linkType, String url) {
        super(app, obj, name);
        this.linkType = linkType;
        this.url = url;
    }

    @ScriptAllowed
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("onLinkClicked event object.");
        sb.append("\nlinkType: ").append(this.linkType);
        sb.append("\nurl: ").append(this.url);
        sb.append(super.toString());
        return sb.toString();
    }
}
