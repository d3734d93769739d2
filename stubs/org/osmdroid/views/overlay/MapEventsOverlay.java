// Stand-in for org.osmdroid.views.overlay.MapEventsOverlay (osmdroid map library): hands taps on the map to a
// receiver.
package org.osmdroid.views.overlay;

import org.osmdroid.events.MapEventsReceiver;

public class MapEventsOverlay extends Overlay {

    private final MapEventsReceiver mReceiver;

    public MapEventsOverlay(MapEventsReceiver receiver) {
        mReceiver = receiver;
    }

    public MapEventsReceiver getReceiver() {
        return mReceiver;
    }
}
