package camera2;

import android.hardware.camera2.CameraCharacteristics;

import androidx.camera.core.impl.CameraInfoInternal;

import app.camera.impl.CameraInfoImpl;

/**
 * The information of a camera opened through the camera2 API: its id, its characteristics and
 * the CameraInfoImpl view of them.
 */
public interface Camera2Info extends CameraInfoInternal {
    CameraCharacteristics getCharacteristics();

    CameraInfoImpl getCameraInfoImpl();
}
