// Stand-in for androidx.camera.core.CameraControl: the controls of an open camera (there is none here, so none is handed out).
package androidx.camera.core;

public interface CameraControl {

    /** Sets the exposure compensation, in steps of the camera's ExposureState. */
    void setExposureCompensationIndex(int value);

    /** Focuses and meters on the points of the action. */
    void startFocusAndMetering(FocusMeteringAction action);
}
