// Stand-in for org.osmdroid.events.MapEventsReceiver (osmdroid map library): told of taps on the map.
package org.osmdroid.events;

import org.osmdroid.util.GeoPoint;

public interface MapEventsReceiver {

    boolean singleTapConfirmedHelper(GeoPoint p);

    boolean longPressHelper(GeoPoint p);
}
