// Stand-in for androidx.camera.core.MeteringPoint: a point of the camera's sensor, in normalized coordinates (0..1), with the size of the area around it.
package androidx.camera.core;

public class MeteringPoint {

    private final float mNormalizedX;
    private final float mNormalizedY;
    private final float mSize;

    MeteringPoint(float normalizedX, float normalizedY, float size) {
        mNormalizedX = normalizedX;
        mNormalizedY = normalizedY;
        mSize = size;
    }

    public float getX() {
        return mNormalizedX;
    }

    public float getY() {
        return mNormalizedY;
    }

    public float getSize() {
        return mSize;
    }
}
