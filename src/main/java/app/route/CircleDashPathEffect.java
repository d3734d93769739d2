/*
 * Dashes a path by stamping a circle of radius 6 every interval units, starting at phase 0 and
 * rotated to follow the path's direction.
 */
package app.route;

import android.graphics.Path;
import android.graphics.PathDashPathEffect;

public final class CircleDashPathEffect extends PathDashPathEffect {

    public CircleDashPathEffect(float interval) {
        super(createCirclePath(), interval, 0f, PathDashPathEffect.Style.ROTATE);
    }

    public static Path createCirclePath() {
        final Path circlePath = new Path();
        circlePath.addCircle(0, 0, 6, Path.Direction.CW);
        return circlePath;
    }
}
