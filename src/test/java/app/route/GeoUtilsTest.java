/*
 * Checks the geometry helpers against fixed numbers. One test decodes an encoded polyline into
 * points and into the box that holds them; the other builds a box a given distance around a point.
 * Each test builds its own input and compares doubles within a tolerance, so the tests share no
 * state.
 */
package app.route;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The geometry that the maps rest on: encoded polylines, their boxes, and boxes around a point. */
@RunWith(RobolectricTestRunner.class)
public class GeoUtilsTest {

    @Test
    public void encodedPolylineGivesItsPointsAndTheirBox() {
        // The same string feeds both decodePolyline and boundsFromPolyline, so the box asserted
        // below has to agree with the points decoded here.
        String encoded = "_p~iF~ps|U_ulLnnqC_mqNvxq`@";
        List<GeoPoint> points = GeoUtils.decodePolyline(encoded);
        assertEquals(3, points.size());
        assertEquals(38.5, points.get(0).getLatitude(), 1e-9);
        assertEquals(-120.95, points.get(1).getLongitude(), 1e-9);
        assertEquals(43.252, points.get(2).getLatitude(), 1e-9);

        // The expected edges are the extreme coordinates of the decoded points: north 43.252 is
        // the last point's latitude and south 38.5 the first point's.
        BoundingBox box = GeoUtils.boundsFromPolyline(encoded);
        assertEquals(43.252, box.getLatNorth(), 1e-9);
        assertEquals(38.5, box.getLatSouth(), 1e-9);
        assertEquals(-120.2, box.getLonEast(), 1e-9);
        assertEquals(-126.453, box.getLonWest(), 1e-9);
    }

    @Test
    public void boxAroundAPointReachesTheDistanceOnEverySide() {
        GeoPoint center = new GeoPoint(40.0, -3.0);
        BoundingBox box = GeoUtils.boundsAround(center, 1000);
        // 1000 m is 1000 / 6371009 rad of arc: 0.0089932 degrees of latitude, and that over
        // cos(40 degrees) of longitude.
        double degrees = Math.toDegrees(1000 / 6371009.0);
        assertEquals(40.0 + degrees, box.getLatNorth(), 1e-7);
        assertEquals(40.0 - degrees, box.getLatSouth(), 1e-7);
        // A degree of longitude shrinks with cos(latitude), so the east-west half-width is wider:
        // 0.0089932 / cos 40° (0.7660) is about 0.011740 degrees. The looser tolerance allows for
        // that division.
        assertEquals(-3.0 + degrees / Math.cos(Math.toRadians(40)), box.getLonEast(), 1e-6);
        assertEquals(-3.0 - degrees / Math.cos(Math.toRadians(40)), box.getLonWest(), 1e-6);
    }
}
