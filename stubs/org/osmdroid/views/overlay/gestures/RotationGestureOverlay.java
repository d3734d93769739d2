// Stand-in for org.osmdroid.views.overlay.gestures.RotationGestureOverlay (osmdroid map library): lets two
// fingers rotate the map.
package org.osmdroid.views.overlay.gestures;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class RotationGestureOverlay extends Overlay {

    private final MapView mMapView;

    public RotationGestureOverlay(MapView mapView) {
        mMapView = mapView;
    }
}
