// Stand-in for androidx.camera.core.impl.CameraInfoInternal: a camera's information as the camera implementation keeps it.
package androidx.camera.core.impl;

import androidx.camera.core.CameraInfo;

public interface CameraInfoInternal extends CameraInfo {

    String getCameraId();

    /** The implementation behind a wrapping CameraInfo; the object itself when it wraps none. */
    CameraInfoInternal getImplementation();
}
