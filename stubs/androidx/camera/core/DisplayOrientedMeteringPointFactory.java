// Stand-in for androidx.camera.core.DisplayOrientedMeteringPointFactory: maps a point of a view of the given size, as the display shows it, onto the camera's sensor.
package androidx.camera.core;

import android.view.Display;
import android.view.Surface;

public final class DisplayOrientedMeteringPointFactory extends MeteringPointFactory {

    private final Display mDisplay;
    private final CameraInfo mCameraInfo;
    private final float mWidth;
    private final float mHeight;

    public DisplayOrientedMeteringPointFactory(Display display, CameraInfo cameraInfo, float width, float height) {
        mDisplay = display;
        mCameraInfo = cameraInfo;
        mWidth = width;
        mHeight = height;
    }

    @Override
    protected float[] convertPoint(float x, float y) {
        float nx = mWidth > 0 ? x / mWidth : 0f;
        float ny = mHeight > 0 ? y / mHeight : 0f;
        // The sensor of a back camera lies turned 90 degrees from a portrait display; the display's
        // own rotation takes away from that.
        int rotation = mDisplay == null ? Surface.ROTATION_0 : mDisplay.getRotation();
        switch (rotation) {
            case Surface.ROTATION_90:
                return new float[]{nx, ny};
            case Surface.ROTATION_180:
                return new float[]{1f - ny, nx};
            case Surface.ROTATION_270:
                return new float[]{1f - nx, 1f - ny};
            default:
                return new float[]{ny, 1f - nx};
        }
    }
}
