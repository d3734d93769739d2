package app.camera.impl;

import androidx.camera.core.CameraControl;

/**
 * The camera2 side of a CameraX CameraControl, for settings that CameraX itself does not expose.
 */
public final class CameraControlCompat {

    public final CameraControl cameraControl;

    public CameraControlCompat(CameraControl cameraControl) {
        this.cameraControl = cameraControl;
    }

    /** Gets the CameraControlCompat of a CameraControl. */
    public static CameraControlCompat from(CameraControl cameraControl) {
        if (cameraControl == null)
            throw new IllegalArgumentException("CameraControl cannot be null");

        return new CameraControlCompat(cameraControl);
    }

    public CameraControl getCameraControl() {
        return cameraControl;
    }
}
