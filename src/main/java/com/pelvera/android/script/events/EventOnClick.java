package com.pelvera.android.script.events;

import android.view.MotionEvent;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/**
 * Sent to the onclick node of a button, field or frame: where it was touched (-1 when the click came without a touch).
 */
@ScriptAllowed
public final class EventOnClick extends EventParamObject {
    @ScriptAllowed
    public float x;
    @ScriptAllowed
    public float y;

    public EventOnClick(IXoneApp app, IXoneObject obj, String name, MotionEvent touch) {
        super(app, obj, name);
        this.x = touch == null ? -1 : touch.getX();
        this.y = touch == null ? -1 : touch.getY();
    }

    public EventOnClick(IXoneApp app, IXoneObject obj, String name) {
        this(app, obj, name, null);
    }

    @ScriptAllowed
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("onClick event object.");
        sb.append("\nx: ").append(this.x);
        sb.append("\ny: ").append(this.y);
        sb.append(super.toString());
        return sb.toString();
    }
}
