package activitysupport;

/**
 * A screen that can be asked for the camera permission on behalf of its camera views.
 */
public interface CameraPermissionCallback {
}
