// Stand-in for androidx.camera.core.CameraControl: the controls of an open camera (there is none here, so none is handed out).
package androidx.camera.core;

public interface CameraControl {
}
