package app.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * An animation that rotates views on the Y axis.
 */
public final class Rotate3dAnimation extends Animation {
    public final float fromDegrees;
    public final float toDegrees;
    public final float pivotX;
    public final float pivotY;
    public final float depth;
    public final boolean reverse;
    /**
     * Null until initialize runs, so applyTransformation depends on initialize being called first.
     */
    public Camera camera;


    /**
     * Creates a new animation to rotate views.
     *
     * @param fromDegrees the start degrees
     * @param toDegrees the final degrees
     * @param centerX the X pivot point
     * @param centerY the Y pivot point
     * @param depthZ the depth, in units in which Camera is working
     * @param reverse whether the z-translation goes from 0 to depthZ instead of from depthZ to 0
     */
    public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY,
                             float depthZ, boolean reverse) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        pivotX = centerX;
        pivotY = centerY;
        depth = depthZ;
        this.reverse = reverse;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        camera = new Camera();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void applyTransformation(float interpolatedTime, Transformation transformation) {
        final float fromDegrees = this.fromDegrees;
        // Linear sweep. For example, 270 to 360 at time 0.5 gives 315 degrees.
        final float degrees = fromDegrees
                + ((toDegrees - fromDegrees) * interpolatedTime);
        final Matrix matrix = transformation.getMatrix();
        // save and restore wrap this frame's translate and rotate, so camera state does not build
        // up from one frame to the next.
        camera.save();
        // With reverse the z offset grows from 0 to depth. Otherwise it shrinks from depth to 0.
        if (reverse) {
            camera.translate(0.0f, 0.0f, depth * interpolatedTime);
        } else {
            camera.translate(0.0f, 0.0f, depth * (1.0f - interpolatedTime));
        }
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        // Moves the pivot to the origin before the camera transform and back after it, so the
        // rotation turns around the pivot.
        matrix.preTranslate(-pivotX, -pivotY);
        matrix.postTranslate(pivotX, pivotY);
    }
}
