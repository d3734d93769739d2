// Stand-in for org.osmdroid.views.overlay.ScaleBarOverlay (osmdroid map library): the map's scale bar
// (drawn as nothing here).
package org.osmdroid.views.overlay;

import org.osmdroid.views.MapView;

public class ScaleBarOverlay extends Overlay {

    private final MapView mMapView;
    private boolean mCentred;
    private int mOffsetX;
    private int mOffsetY;

    public ScaleBarOverlay(MapView mapView) {
        mMapView = mapView;
    }

    public void setCentred(boolean centred) {
        mCentred = centred;
    }

    public void setOffset(int x, int y) {
        mOffsetX = x;
        mOffsetY = y;
    }
}
