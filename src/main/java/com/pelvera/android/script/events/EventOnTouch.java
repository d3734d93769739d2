/*
 * Carries a touch position on the view, the matching position in the image and a scale to a script
 * handler. The constructor sets only the base data; setCoordinates fills in all five values in one
 * call, and until then each reads 0.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/**
 * A touch on an image map: the touch on the view and the point of the image it falls on.
 */
@ScriptAllowed
public final class EventOnTouch extends EventParamObject {
    @ScriptAllowed
    public int x;
    @ScriptAllowed
    public int y;
    @ScriptAllowed
    public int imageX;
    @ScriptAllowed
    public int imageY;
    @ScriptAllowed
    public float scale;

    public EventOnTouch(IXoneApp app, IXoneObject obj, String name) {
        super(app, obj, name);
    }

    /**
     * Every field is overwritten together, so a second call replaces the whole touch rather than
     * merging with the previous one.
     */
    public void setCoordinates(int x, int y, int imageX, int imageY, float scale) {
        this.scale = scale;
        this.x = x;
        this.y = y;
        this.imageX = imageX;
        this.imageY = imageY;
    }

    @ScriptAllowed
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("onTouch event object.");
        sb.append("\nx: ").append(this.x);
        sb.append("\ny: ").append(this.y);
        sb.append("\nimageX: ").append(this.imageX);
        sb.append("\nimageY: ").append(this.imageY);
        sb.append("\nscale: ").append(this.scale);
        sb.append(super.toString());
        return sb.toString();
    }
}
