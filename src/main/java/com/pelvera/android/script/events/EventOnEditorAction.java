package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/**
 * Sent when the action key of the keyboard is pressed in a text field: the text.
 */
@ScriptAllowed
public final class EventOnEditorAction extends EventParamObject {
    @ScriptAllowed
    public String text;

    public EventOnEditorAction(IXoneApp app, IXoneObject obj, String name, String text) {
        super(app, obj, name);
        this.text = text;
    }

    @ScriptAllowed
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("onEditorAction event object.");
        sb.append("\ntext: ").append(this.text);
        sb.append(super.toString());
        return sb.toString();
    }
}
