package app.camera.impl;

import androidx.camera.core.CameraInfo;

import androidx.camera.core.impl.CameraInfoInternal;

import android.hardware.camera2.CameraCharacteristics;

import camera2.Camera2Info;

import androidx.core.util.Preconditions;

/** Camera2 implementation for {@link CameraInfo} */
public final class CameraInfoImpl  {

    public final Camera2Info camera2Info;

    public CameraInfoImpl(Camera2Info camera2Info) {
        this.camera2Info = camera2Info;
    }

    /** Gets CameraInfoImpl from {@link CameraInfo} */
    public static CameraInfoImpl fromCameraInfo(CameraInfo cameraInfo) {
        // Throws ClassCastException unless cameraInfo also implements CameraInfoInternal.
        CameraInfoInternal cameraInfoImpl = ((CameraInfoInternal) cameraInfo).getImplementation();
        // Rejects wrapped implementations other than Camera2Info, using this message.
        Preconditions.checkArgument(cameraInfoImpl instanceof Camera2Info,
                "CameraInfo doesn't contain Camera2 implementation.");
        return ((Camera2Info) cameraInfoImpl).getCameraInfoImpl();
    }

    /**
     * Returns the value of the camera characteristic for the provided key.
     */
    public Object getCameraCharacteristic(CameraCharacteristics.Key key) {
        // The key is raw, so the result is untyped and callers must cast it.
        return camera2Info.getCharacteristics().get(key);
    }

    /**
     * Returns the camera id.
     */
    public String getCameraId() {
        return camera2Info.getCameraId();
    }

}
