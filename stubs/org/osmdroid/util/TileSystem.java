// Stand-in for org.osmdroid.util.TileSystem (osmdroid map library): the coordinate limits of the Web Mercator tiles.
package org.osmdroid.util;

public class TileSystem {

    public double getMinLatitude() {
        return -85.05112877980659;
    }

    public double getMaxLatitude() {
        return 85.05112877980659;
    }

    public double cleanLatitude(double latitude) {
        return Math.max(getMinLatitude(), Math.min(getMaxLatitude(), latitude));
    }

    public double cleanLongitude(double longitude) {
        double result = longitude;
        while (result < -180) {
            result += 360;
        }
        while (result > 180) {
            result -= 360;
        }
        return result;
    }
}
