package app.maps.layer;

import org.osmdroid.util.GeoPoint;

/**
 * Contract for a map layer: hit testing at an x,y position, visibility, readiness, value scaling,
 * and attaching, detaching or updating points with a value and time.
 */
public interface MapLayerListener {
    boolean isInside(int x, int y);
    boolean isVisible();
    void setVisible(boolean bVisible);
    boolean isReady();
    double scale(double value);
    void attach(GeoPoint point);
    void detach(GeoPoint point);
    void update(GeoPoint point, Double value, Long time);
}
