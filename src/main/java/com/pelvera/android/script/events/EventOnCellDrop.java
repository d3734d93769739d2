/*
 * Holds the calendar day a drop landed on, the drag's starting point and the dragged payload, and
 * lists them all in toString.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/**
 * Sent when a view is dropped on a day of a calendar: the day and where the drag started.
 */
@ScriptAllowed
public final class EventOnCellDrop extends EventParamObject {
    /**
     * Day, month and year are stored as the caller gives them, with no range check or conversion
     * to a date.
     */
    @ScriptAllowed
    public int day;
    @ScriptAllowed
    public int month;
    @ScriptAllowed
    public int year;
    /**
     * The starting coordinates are copied unchanged; this class gives them no unit or origin.
     */
    @ScriptAllowed
    public int originalX;
    @ScriptAllowed
    public int originalY;
    /**
     * Any object the caller passes; a null prints as "null" in toString.
     */
    @ScriptAllowed
    public Object data;

    /**
     * Each value is copied into its public field, so a script reads exactly what the caller
     * supplied.
     */
    public EventOnCellDrop(IXoneApp app, IXoneObject obj, String name, int day, int month, int year, int originalX, int originalY, Object data) {
        super(app, obj, name);
        this.day = day;
        this.month = month;
        this.year = year;
        this.originalX = originalX;
        this.originalY = originalY;
        this.data = data;
    }

    @ScriptAllowed
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("onCellDrop event object.");
        sb.append("\nday: ").append(this.day);
        sb.append("\nmonth: ").append(this.month);
        sb.append("\nyear: ").append(this.year);
        sb.append("\noriginalX: ").append(this.originalX);
        sb.append("\noriginalY: ").append(this.originalY);
        sb.append("\ndata: ").append(this.data);
        sb.append(super.toString());
        return sb.toString();
    }
}
