/*
 * Returns the straight-line distance between (x1, y1) and (x2, y2); for example, (0, 0) to (3, 4)
 * gives 5.
 */
package mathutil;

/**
 * Euclidean distance in the plane.
 */
public final class Distance2D {

    private Distance2D() {
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        final float dx = x2 - x1;
        final float dy = y2 - y1;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
