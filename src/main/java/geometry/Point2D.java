/*
 * An immutable 2D point with float coordinates and value equality, plus static helpers for
 * orientation, distance and ordering a triangle's vertices.
 */
package geometry;

import mathutil.Distance2D;

public class Point2D {

	public final float x;
	public final float y;

	public Point2D(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public static float orientation(final Point2D p, final Point2D q, final Point2D r) {
		// Cross product of (r - q) and (p - q); its sign gives the turn direction and it is zero
		// for collinear points, e.g. q=(0,0), p=(1,0), r=(0,1) gives 0*0 - 1*1 = -1.
		return (r.x - q.x) * (p.y - q.y) - (r.y - q.y) * (p.x - q.x);
	}

	public static float distance(final Point2D p, final Point2D q) {
		return Distance2D.distance(p.x, p.y, q.x, q.y);
	}

	// Moves the vertex opposite the longest side to the middle and orders the other two
	// so that orientation(points[0], points[1], points[2]) is not negative.
	public static void sortTriangle(Point2D[] points) {
		Point2D p1, p2, p3;
		float a = distance(points[0], points[1]);
		float b = distance(points[1], points[2]);
		float c = distance(points[0], points[2]);
		// Ties go to the earlier test, so an equilateral triangle keeps points[0] as the middle
		// vertex.
		if (b >= a && b >= c) {
			p1 = points[0];
			p2 = points[1];
			p3 = points[2];
		} else if (c >= b && c >= a) {
			p1 = points[1];
			p2 = points[0];
			p3 = points[2];
		} else {
			p1 = points[2];
			p2 = points[0];
			p3 = points[1];
		}
		if (Point2D.orientation(p2, p1, p3) < 0) {
			Point2D temp = p2;
			p2 = p3;
			p3 = temp;
		}
		points[0] = p2;
		points[1] = p1;
		points[2] = p3;
	}

	public final float getX() {
		return x;
	}

	public final float getY() {
		return y;
	}

	@Override
	public final boolean equals(Object o) {
		return o instanceof Point2D && ((Point2D) o).x == this.x && ((Point2D) o).y == this.y;
	}

	@Override
	public final int hashCode() {
		// Adding 0.0f turns -0.0f into 0.0f, so points that equals treats as equal (because 0.0f
		// == -0.0f) also get the same hash.
		final int xi = Float.floatToIntBits(x + 0.0f);
		final int yi = Float.floatToIntBits(y + 0.0f);
		return 31 * xi + yi;
	}

	@Override
	public final String toString() {
		return "(" + x + "," + y + ")";
	}
}
