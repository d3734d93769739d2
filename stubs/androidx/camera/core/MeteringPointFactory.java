// Stand-in for androidx.camera.core.MeteringPointFactory: turns a point of a view into a MeteringPoint of the camera's sensor.
package androidx.camera.core;

public abstract class MeteringPointFactory {

    /** The size of the area around a point, as a fraction of the sensor. */
    public static float getDefaultPointSize() {
        return 0.15f;
    }

    /** The point in normalized sensor coordinates (0..1). */
    protected abstract float[] convertPoint(float x, float y);

    public final MeteringPoint createPoint(float x, float y) {
        return createPoint(x, y, getDefaultPointSize());
    }

    public final MeteringPoint createPoint(float x, float y, float size) {
        float[] point = convertPoint(x, y);
        return new MeteringPoint(point[0], point[1], size);
    }
}
