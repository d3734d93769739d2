// Stand-in for org.osmdroid.events.ZoomEvent (osmdroid map library): a zoom change of a map.
package org.osmdroid.events;

import org.osmdroid.views.MapView;

public class ZoomEvent {

    protected MapView source;
    protected double zoomLevel;

    public ZoomEvent(MapView source, double zoomLevel) {
        this.source = source;
        this.zoomLevel = zoomLevel;
    }

    public MapView getSource() {
        return source;
    }

    public double getZoomLevel() {
        return zoomLevel;
    }
}
