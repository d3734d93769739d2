// Stand-in for com.google.maps.android.PolyUtil (Google Maps Android utility library): decodes and
// encodes polylines (5 decimal digits of precision), tests points against polygons and edges,
// measures a point's distance to a segment and simplifies paths (Douglas-Peucker).
package com.google.maps.android;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class PolyUtil {

    private PolyUtil() {
    }

    private static final double DEFAULT_TOLERANCE = 0.1;

    /** True when the first and the last point are equal. */
    public static boolean isClosedPolygon(List<LatLng> poly) {
        return !poly.isEmpty() && poly.get(0).equals(poly.get(poly.size() - 1));
    }

    /**
     * True when the point lies inside the polygon (the last point joins the first). Edges are
     * great-circle segments when geodesic, else rhumb lines.
     */
    public static boolean containsLocation(LatLng point, List<LatLng> polygon, boolean geodesic) {
        final int size = polygon.size();
        if (size == 0) {
            return false;
        }
        double lat3 = Math.toRadians(point.latitude);
        double lng3 = Math.toRadians(point.longitude);
        LatLng prev = polygon.get(size - 1);
        double lat1 = Math.toRadians(prev.latitude);
        double lng1 = Math.toRadians(prev.longitude);
        int nIntersect = 0;
        for (LatLng point2 : polygon) {
            double dLng3 = SphericalUtil.wrap(lng3 - lng1, -Math.PI, Math.PI);
            // The point is a vertex.
            if (lat3 == lat1 && dLng3 == 0) {
                return true;
            }
            double lat2 = Math.toRadians(point2.latitude);
            double lng2 = Math.toRadians(point2.longitude);
            // Counts the edges that a ray from the point towards the north pole crosses, as
            // seen from the edge's first end moved to longitude 0.
            if (intersects(lat1, lat2, SphericalUtil.wrap(lng2 - lng1, -Math.PI, Math.PI), lat3, dLng3, geodesic)) {
                ++nIntersect;
            }
            lat1 = lat2;
            lng1 = lng2;
        }
        return (nIntersect & 1) != 0;
    }

    /**
     * Whether the segment from (lat1, 0) to (lat2, lng2) crosses the meridian segment from
     * (lat3, lng3) to the north pole. Longitudes lie in (-PI, PI].
     */
    private static boolean intersects(double lat1, double lat2, double lng2, double lat3, double lng3, boolean geodesic) {
        // Both ends on the same side of lng3.
        if ((lng3 >= 0 && lng3 >= lng2) || (lng3 < 0 && lng3 < lng2)) {
            return false;
        }
        // The point is at the south pole.
        if (lat3 <= -Math.PI / 2) {
            return false;
        }
        // Any segment end is a pole.
        if (lat1 <= -Math.PI / 2 || lat2 <= -Math.PI / 2 || lat1 >= Math.PI / 2 || lat2 >= Math.PI / 2) {
            return false;
        }
        if (lng2 <= -Math.PI) {
            return false;
        }
        double linearLat = (lat1 * (lng2 - lng3) + lat2 * lng3) / lng2;
        // Both ends above the point's latitude and the point below the chord.
        if (lat1 >= 0 && lat2 >= 0 && lat3 < linearLat) {
            return false;
        }
        // Both ends below and the point above the chord.
        if (lat1 <= 0 && lat2 <= 0 && lat3 >= linearLat) {
            return true;
        }
        // The point is at the north pole.
        if (lat3 >= Math.PI / 2) {
            return true;
        }
        return geodesic
                ? Math.tan(lat3) >= tanLatGC(lat1, lat2, lng2, lng3)
                : mercator(lat3) >= mercatorLatRhumb(lat1, lat2, lng2, lng3);
    }

    /** tan of the latitude at lng3 of the great circle through (lat1, 0) and (lat2, lng2). */
    private static double tanLatGC(double lat1, double lat2, double lng2, double lng3) {
        return (Math.tan(lat1) * Math.sin(lng2 - lng3) + Math.tan(lat2) * Math.sin(lng3)) / Math.sin(lng2);
    }

    /** Mercator latitude at lng3 of the rhumb line through (lat1, 0) and (lat2, lng2). */
    private static double mercatorLatRhumb(double lat1, double lat2, double lng2, double lng3) {
        return (mercator(lat1) * (lng2 - lng3) + mercator(lat2) * lng3) / lng2;
    }

    private static double mercator(double lat) {
        return Math.log(Math.tan(lat * 0.5 + Math.PI / 4));
    }

    /**
     * True when the point lies within tolerance metres of an edge of the polygon, the edge from
     * the last point back to the first included. Each edge is measured as distanceToLine does,
     * whatever geodesic says.
     */
    public static boolean isLocationOnEdge(LatLng point, List<LatLng> polygon, boolean geodesic, double tolerance) {
        return isLocationOnEdgeOrPath(point, polygon, true, tolerance);
    }

    /** As isLocationOnEdge, but on an open polyline: no segment joins the last point to the first. */
    public static boolean isLocationOnPath(LatLng point, List<LatLng> polyline, boolean geodesic, double tolerance) {
        return isLocationOnEdgeOrPath(point, polyline, false, tolerance);
    }

    private static boolean isLocationOnEdgeOrPath(LatLng point, List<LatLng> poly, boolean closed, double tolerance) {
        final int size = poly.size();
        if (size == 0) {
            return false;
        }
        LatLng prev = poly.get(closed ? size - 1 : 0);
        for (LatLng next : poly) {
            if (distanceToLine(point, prev, next) <= tolerance) {
                return true;
            }
            prev = next;
        }
        return false;
    }

    public static boolean isLocationOnEdge(LatLng point, List<LatLng> polygon, boolean geodesic) {
        return isLocationOnEdge(point, polygon, geodesic, DEFAULT_TOLERANCE);
    }

    /** Distance in metres from the point to the segment from start to end. */
    public static double distanceToLine(final LatLng p, final LatLng start, final LatLng end) {
        if (start.equals(end)) {
            return SphericalUtil.computeDistanceBetween(end, p);
        }
        final double s0lat = Math.toRadians(p.latitude);
        final double s0lng = Math.toRadians(p.longitude);
        final double s1lat = Math.toRadians(start.latitude);
        final double s1lng = Math.toRadians(start.longitude);
        final double s2lat = Math.toRadians(end.latitude);
        final double s2lng = Math.toRadians(end.longitude);
        final double s2s1lat = s2lat - s1lat;
        final double s2s1lng = s2lng - s1lng;
        // Where along the segment the point projects, 0 at start and 1 at end.
        final double u = ((s0lat - s1lat) * s2s1lat + (s0lng - s1lng) * s2s1lng)
                / (s2s1lat * s2s1lat + s2s1lng * s2s1lng);
        if (u <= 0) {
            return SphericalUtil.computeDistanceBetween(p, start);
        }
        if (u >= 1) {
            return SphericalUtil.computeDistanceBetween(p, end);
        }
        final LatLng sa = new LatLng(p.latitude - start.latitude, p.longitude - start.longitude);
        final LatLng sb = new LatLng(u * (end.latitude - start.latitude), u * (end.longitude - start.longitude));
        return SphericalUtil.computeDistanceBetween(sa, sb);
    }

    /**
     * The path with the points dropped that lie closer than tolerance metres to the line that
     * the kept points form (Douglas-Peucker). A closed polygon stays closed.
     */
    public static List<LatLng> simplify(List<LatLng> poly, double tolerance) {
        final int n = poly.size();
        if (n < 1) {
            throw new IllegalArgumentException("Polyline must have at least 1 point");
        }
        if (tolerance <= 0) {
            throw new IllegalArgumentException("Tolerance must be greater than zero");
        }
        final List<LatLng> points = new ArrayList<>(poly);
        final boolean closedPolygon = isClosedPolygon(points);
        if (closedPolygon && n > 1) {
            // With equal ends every point is at distance 0 from the segment, so the last point is
            // moved a tiny bit while simplifying.
            final LatLng last = points.get(n - 1);
            points.set(n - 1, new LatLng(last.latitude + 1e-11, last.longitude + 1e-11));
        }
        final boolean[] keep = new boolean[n];
        keep[0] = true;
        keep[n - 1] = true;
        if (n > 2) {
            final java.util.ArrayDeque<int[]> stack = new java.util.ArrayDeque<>();
            stack.push(new int[]{0, n - 1});
            while (!stack.isEmpty()) {
                final int[] current = stack.pop();
                double maxDist = 0;
                int maxIdx = 0;
                for (int idx = current[0] + 1; idx < current[1]; ++idx) {
                    final double dist = distanceToLine(points.get(idx), points.get(current[0]), points.get(current[1]));
                    if (dist > maxDist) {
                        maxDist = dist;
                        maxIdx = idx;
                    }
                }
                if (maxDist > tolerance) {
                    keep[maxIdx] = true;
                    stack.push(new int[]{current[0], maxIdx});
                    stack.push(new int[]{maxIdx, current[1]});
                }
            }
        }
        final List<LatLng> simplified = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (keep[i]) {
                simplified.add(poly.get(i));
            }
        }
        return simplified;
    }

    /** The path as an encoded polyline string (5 decimal digits). */
    public static String encode(final List<LatLng> path) {
        long lastLat = 0;
        long lastLng = 0;
        final StringBuilder result = new StringBuilder();
        for (final LatLng point : path) {
            long lat = Math.round(point.latitude * 1e5);
            long lng = Math.round(point.longitude * 1e5);
            encode(lat - lastLat, result);
            encode(lng - lastLng, result);
            lastLat = lat;
            lastLng = lng;
        }
        return result.toString();
    }

    private static void encode(long v, StringBuilder result) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            result.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        result.append((char) (v + 63));
    }

    public static List<LatLng> decode(final String encodedPath) {
        final int len = encodedPath.length();
        final List<LatLng> path = new ArrayList<>();
        int index = 0;
        int lat = 0;
        int lng = 0;

        while (index < len) {
            int result = 1;
            int shift = 0;
            int b;
            do {
                b = encodedPath.charAt(index++) - 63 - 1;
                result += b << shift;
                shift += 5;
            } while (b >= 0x1f);
            lat += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

            result = 1;
            shift = 0;
            do {
                b = encodedPath.charAt(index++) - 63 - 1;
                result += b << shift;
                shift += 5;
            } while (b >= 0x1f);
            lng += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

            path.add(new LatLng(lat * 1e-5, lng * 1e-5));
        }

        return path;
    }
}
