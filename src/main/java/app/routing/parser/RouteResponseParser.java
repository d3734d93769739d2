/*
 * Collects route points in answer order into one list and wraps it in a Route. parse accepts a
 * feature collection, a single feature with a geometry, or a bare geometry object. addGeometry and
 * addLine skip any missing or malformed part, so an answer without usable coordinates yields a
 * Route with no points.
 */
package app.routing.parser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;
import java.util.List;

import app.geo.Route;

/**
 * Reads a route from the routing server's GeoJSON answer: the coordinates of every LineString or
 * MultiLineString feature, in order, make the route's path.
 */
public final class RouteResponseParser {

    public final JSONObject json;

    public RouteResponseParser(JSONObject json) {
        this.json = json;
    }

    public Route parse() {
        final List<GeoPoint> points = new ArrayList<>();
        final JSONArray features = json.optJSONArray("features");
        if (features != null) {
            for (int i = 0; i < features.length(); i++) {
                final JSONObject feature = features.optJSONObject(i);
                if (feature != null) {
                    addGeometry(feature.optJSONObject("geometry"), points);
                }
            }
        } else if (json.has("geometry")) {
            addGeometry(json.optJSONObject("geometry"), points);
        } else {
            // With neither features nor geometry, the object itself is read as the geometry.
            addGeometry(json, points);
        }
        return new Route(points);
    }

    private static void addGeometry(JSONObject geometry, List<GeoPoint> points) {
        if (geometry == null) {
            return;
        }
        final JSONArray coordinates = geometry.optJSONArray("coordinates");
        if (coordinates == null) {
            return;
        }
        // Any other type, such as LineString, has coordinates read as one list of positions; a
        // MultiLineString has its lines appended one after another.
        if ("MultiLineString".equals(geometry.optString("type"))) {
            for (int i = 0; i < coordinates.length(); i++) {
                addLine(coordinates.optJSONArray(i), points);
            }
        } else {
            addLine(coordinates, points);
        }
    }

    private static void addLine(JSONArray line, List<GeoPoint> points) {
        if (line == null) {
            return;
        }
        for (int i = 0; i < line.length(); i++) {
            final JSONArray coordinate = line.optJSONArray(i);
            // GeoJSON puts longitude first.
            if (coordinate != null && coordinate.length() >= 2) {
                // For example, [2.35, 48.85] becomes latitude 48.85, longitude 2.35; a third value
                // such as altitude is ignored, and a position with fewer than two values is
                // dropped.
                points.add(new GeoPoint(coordinate.optDouble(1), coordinate.optDouble(0)));
            }
        }
    }
}
