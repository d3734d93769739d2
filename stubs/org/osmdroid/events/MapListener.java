// Stand-in for org.osmdroid.events.MapListener (osmdroid map library): told when the map scrolls or zooms.
package org.osmdroid.events;

public interface MapListener {

    boolean onScroll(ScrollEvent event);

    boolean onZoom(ZoomEvent event);
}
