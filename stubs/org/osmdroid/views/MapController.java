// Stand-in for org.osmdroid.views.MapController (osmdroid map library): moves and zooms its MapView at once,
// without animation.
package org.osmdroid.views;

import org.osmdroid.util.GeoPoint;

/**
 * animateTo moves the center at once here and never calls onAnimationStart or onAnimationEnd,
 * while osmdroid's MapController animates the move.
 */
public class MapController {

    protected final MapView mMapView;
    private boolean mAnimating;

    public MapController(MapView mapView) {
        mMapView = mapView;
    }

    public MapView getMapView() {
        return mMapView;
    }

    public void setCenter(GeoPoint point) {
        mMapView.setExpectedCenter(point);
    }

    public void animateTo(GeoPoint point) {
        setCenter(point);
    }

    public double setZoom(double zoomLevel) {
        return mMapView.setZoomLevel(zoomLevel);
    }

    public boolean zoomIn() {
        return zoomTo(mMapView.getZoomLevelDouble() + 1);
    }

    public boolean zoomOut() {
        return zoomTo(mMapView.getZoomLevelDouble() - 1);
    }

    public boolean zoomTo(double zoomLevel) {
        final double before = mMapView.getZoomLevelDouble();
        return mMapView.setZoomLevel(zoomLevel) != before;
    }

    public void onAnimationStart() {
        mAnimating = true;
    }

    public void onAnimationEnd() {
        mAnimating = false;
    }

    public boolean isAnimating() {
        return mAnimating;
    }
}
