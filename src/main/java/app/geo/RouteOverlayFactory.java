/*
 * Wraps a route's path points in an osmdroid Polyline with the given color and stroke width, ready
 * to add to a map.
 */
package app.geo;

import org.osmdroid.views.overlay.Polyline;

/**
 * The map line that draws a route's path.
 */
public final class RouteOverlayFactory {

    private RouteOverlayFactory() {
    }

    public static Polyline createOverlay(Route route, int color, float width) {
        final Polyline polyline = new Polyline();
        polyline.setPoints(route.path);
        polyline.setColor(color);
        polyline.setWidth(width);
        return polyline;
    }
}
