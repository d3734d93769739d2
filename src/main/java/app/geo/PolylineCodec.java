/*
 * Decodes polylines in the text format where each coordinate is a signed integer written as 5-bit
 * chunks, one character per chunk with a continuation flag, and added to the previous point's
 * value. decodePolyline returns points scaled by 1e-5. decodePolylineInto appends to a caller's
 * list, with a chosen scale and an optional third value for elevation.
 */
package app.geo;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public abstract class PolylineCodec {
    /**
     * Decodes an encoded polyline into its points.
     *
     * @param encodedPoints encoded polyline
     * @return List of Latitude/Longitude points
     */
    public static List decodePolyline(String encodedPoints) {
        int index = 0;
        int len = encodedPoints.length();
        int lat = 0, lng = 0;
        List encodedPointsList = new ArrayList();

        // Empty input yields no points; a truncated string makes charAt throw.
        while (index < len) {
            int b;
            int shift = 0;
            // Starting at 1 and subtracting 64 still gives the plain chunk sum: each continuation
            // character adds 31 extra, and together with the initial 1 this cancels the final
            // character's minus one. For "_@": 1+31=32, then '@' adds 0, so result is 32 and the
            // value is 16.
            int result = 1;
            do {
                b = encodedPoints.charAt(index++) - 64;
                result += b << shift;
                shift += 5;
            } while (b >= 0x1f);
            // A set low bit means negative: odd r gives ~(r>>1), so 1 decodes to -1, while even r
            // gives r>>1.
            lat += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

            shift = 0;
            result = 1;
            do {
                b = encodedPoints.charAt(index++) - 64;
                result += b << shift;
                shift += 5;
            } while (b >= 0x1f);
            lng += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

            encodedPointsList.add((new GeoPoint(lat * 1e-5, lng * 1e-5)));
        }

        return encodedPointsList;
    }

    public static void decodePolylineInto(List resultPoints,
                                          String polylinePoints,
                                          int multiplier,
                                          boolean includeElevation) {
        char ch2;
        int index = 0;
        int polylineLength = polylinePoints.length();
        int lat = 0;
        int lng = 0;
        int elevation = 0;

        while (index < polylineLength) {
            int result = 0;
            int shift = 0;
            do {
                ch2 = polylinePoints.charAt(index++);
                result |= (char) ((int) (ch2) - 63 & 0x1f) << shift;
                shift += 5;
            } while (ch2 - 63 >= 32);
            lat += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

            result = 0;
            shift = 0;
            do {
                ch2 = polylinePoints.charAt(index++);
                result |= (char) ((int) (ch2) - 63 & 0x1f) << shift;
                shift += 5;
            } while (ch2 - 63 >= 32);
            lng += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

            if (includeElevation) {

                result = 0;
                shift = 0;
                do {
                    ch2 = polylinePoints.charAt(index++);
                    result |= (char) ((int) (ch2) - 63 & 0x1f) << shift;
                    shift += 5;
                } while (ch2 - 63 >= 32);
                elevation += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }

            // With multiplier 10, lat 3850000 becomes 38.5; elevation is in hundredths and is
            // divided by 100 in int arithmetic, so 12345 gives 123.
            resultPoints.add((new GeoPoint(lat * multiplier / 1E6, lng * multiplier / 1E6, elevation / 100)));
        }
    }
}
