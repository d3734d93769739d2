// Stand-in for androidx.camera.core.CameraInfo: what is known of an open camera (there is none here, so none is handed out).
package androidx.camera.core;

public interface CameraInfo {

    /** The camera's exposure compensation range and step. */
    ExposureState getExposureState();
}
