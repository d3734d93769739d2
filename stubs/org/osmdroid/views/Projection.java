// Stand-in for org.osmdroid.views.Projection (osmdroid map library): turns screen pixels of a map into
// coordinates (Web Mercator) and tells the visible box.
package org.osmdroid.views;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

public class Projection {

    private final double mZoom;
    private final int mWidth;
    private final int mHeight;
    private final GeoPoint mCenter;

    Projection(double zoom, int width, int height, GeoPoint center) {
        mZoom = zoom;
        mWidth = width;
        mHeight = height;
        mCenter = center;
    }

    private double mapSize() {
        return 256.0 * Math.pow(2.0, mZoom);
    }

    private double toPixelX(double longitude) {
        return (longitude + 180.0) / 360.0 * mapSize();
    }

    private double toPixelY(double latitude) {
        final double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * mapSize();
    }

    private double toLongitude(double x) {
        return x / mapSize() * 360.0 - 180.0;
    }

    private double toLatitude(double y) {
        final double n = Math.PI - 2.0 * Math.PI * y / mapSize();
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    /**
     * Map orientation is ignored here, and longitudes are not wrapped, so pixels past the world
     * edge give values beyond ±180. osmdroid's Projection accounts for the rotation.
     */
    public GeoPoint fromPixels(int x, int y) {
        final double left = toPixelX(mCenter.getLongitude()) - mWidth / 2.0;
        final double top = toPixelY(mCenter.getLatitude()) - mHeight / 2.0;
        return new GeoPoint(toLatitude(top + y), toLongitude(left + x));
    }

    public BoundingBox getBoundingBox() {
        final GeoPoint northWest = fromPixels(0, 0);
        final GeoPoint southEast = fromPixels(mWidth, mHeight);
        return new BoundingBox(northWest.getLatitude(), southEast.getLongitude(), southEast.getLatitude(), northWest.getLongitude());
    }

    public double getZoomLevel() {
        return mZoom;
    }
}
