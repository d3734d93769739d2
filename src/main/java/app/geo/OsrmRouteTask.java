/*
 * Builds an OSRM route request URL from a list of points, fetches the answer text through
 * GeoUtils.fetchText, and turns the first route in the JSON answer into a Route whose path is
 * decoded from the polyline geometry. Fewer than two points, an empty answer, a code other than
 * Ok, or no routes all give null; malformed JSON is rethrown wrapped.
 */
package app.geo;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

import java.util.List;
import java.util.Locale;

import app.route.GeoUtils;

import errors.ExceptionWrapper;

/**
 * Asks an OSRM routing server for the route through the given points, in the travel mode given
 * ("driving", "walking", "cycling"...), with the full geometry as an encoded polyline.
 */
public final class OsrmRouteTask {
    public final Context context;
    public final String baseUrl;
    public final String userAgent;
    public final String mode;

    public OsrmRouteTask(Context context, String baseUrl, String userAgent, String mode) {
        this.context = context;
        this.baseUrl = baseUrl;
        this.userAgent = userAgent;
        this.mode = TextUtils.isEmpty(mode) ? "driving" : mode;
    }

    /**
     * The request URL: base, mode, then "longitude,latitude" pairs separated by ";".
     */
    public String buildUrl(List points) {
        final StringBuilder url = new StringBuilder(baseUrl);
        if (!baseUrl.endsWith("/")) {
            url.append('/');
        }
        url.append(mode).append('/');
        for (int i = 0; i < points.size(); i++) {
            // The list is raw, so every element must be a GeoPoint or the cast throws
            // ClassCastException.
            final GeoPoint point = (GeoPoint) points.get(i);
            if (i > 0) {
                url.append(';');
            }
            // Locale.US keeps the decimal point; for example, latitude 40.4 and longitude -3.7,
            // then latitude 41.39 and longitude 2.17, in driving mode give
            // driving/-3.700000,40.400000;2.170000,41.390000 after the base.
            url.append(String.format(Locale.US, "%.6f,%.6f", point.getLongitude(), point.getLatitude()));
        }
        url.append("?overview=full&geometries=polyline&steps=false");
        return url.toString();
    }

    /**
     * The first route of the answer, or null when the server finds none.
     */
    public Route fetchRoute(List points) {
        // A route needs at least a start point and an end point.
        if (points == null || points.size() < 2) {
            return null;
        }
        final String content = GeoUtils.fetchText(context, buildUrl(points), userAgent);
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        try {
            final JSONObject json = new JSONObject(content);
            // OSRM reports success with the code Ok; any other code, such as NoRoute, counts as no
            // route.
            if (!"Ok".equals(json.optString("code"))) {
                return null;
            }
            final JSONArray routes = json.optJSONArray("routes");
            if (routes == null || routes.length() == 0) {
                return null;
            }
            final JSONObject first = routes.getJSONObject(0);
            final Route route = new Route(PolylineCodec.decodePolyline(first.optString("geometry", "")));
            // OSRM gives distance in meters and duration in seconds; a missing value becomes 0.
            route.routeType = 0;
            route.distance = first.optDouble("distance", 0.0d);
            route.duration = first.optDouble("duration", 0.0d);
            return route;
        } catch (JSONException e) {
            throw ExceptionWrapper.wrap(e);
        }
    }
}
