/*
 * Copies the drop point and the drag's local state out of a DragEvent, so scripts read plain
 * fields rather than the Android event.
 */
package com.pelvera.android.script.events;

import android.view.DragEvent;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/**
 * Sent when a dragged view is dropped on a list: where, and the data dragged.
 */
@ScriptAllowed
public final class EventOnDrop extends EventParamObject {
    /**
     * Without a DragEvent, x and y are -1 and data is null.
     */
    @ScriptAllowed
    public float x;
    @ScriptAllowed
    public float y;
    @ScriptAllowed
    public Object data;

    public EventOnDrop(IXoneApp app, IXoneObject obj, String name, DragEvent dragEvent) {
        super(app, obj, name);
        this.x = dragEvent == null ? -1 : dragEvent.getX();
        this.y = dragEvent == null ? -1 : dragEvent.getY();
        // getLocalState returns the local object the drag was started with, not the ClipData, so
        // text or URIs carried by the drag are not included.
        this.data = dragEvent == null ? null : dragEvent.getLocalState();
    }

    @ScriptAllowed
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("onDrop event object.");
        sb.append("\nx: ").append(this.x);
        sb.append("\ny: ").append(this.y);
        sb.append("\ndata: ").append(this.data);
        // The base adds the event name and any bound data.
        sb.append(super.toString());
        return sb.toString();
    }
}
