// Stand-in for org.osmdroid.events.ScrollEvent (osmdroid map library): a scroll of a map.
package org.osmdroid.events;

import org.osmdroid.views.MapView;

public class ScrollEvent {

    protected MapView source;
    protected int x;
    protected int y;

    public ScrollEvent(MapView source, int x, int y) {
        this.source = source;
        this.x = x;
        this.y = y;
    }

    public MapView getSource() {
        return source;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
