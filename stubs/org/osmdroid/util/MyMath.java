// Stand-in for org.osmdroid.util.MyMath (osmdroid map library): angle helpers.
package org.osmdroid.util;

public final class MyMath {

    private MyMath() {
    }

    /**
     * Difference from start to end in degrees: the shortest way when clockwise is null, else
     * turning the given way.
     */
    public static double getAngleDifference(double start, double end, Boolean clockwise) {
        final double difference = cleanPositiveAngle(end - start);
        if (clockwise != null) {
            if (clockwise) {
                return difference;
            }
            return difference - 360;
        }
        if (difference < 180) {
            return difference;
        }
        return difference - 360;
    }

    public static double cleanPositiveAngle(double angle) {
        double result = angle;
        while (result < 0) {
            result += 360;
        }
        while (result >= 360) {
            result -= 360;
        }
        return result;
    }
}
