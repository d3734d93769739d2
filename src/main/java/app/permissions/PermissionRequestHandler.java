package app.permissions;

/**
 * Carries out a permission request and is handed its outcome.
 */
public interface PermissionRequestHandler {
    void onPermissionsResult(PermissionRequest request);
    void performRequest(PermissionRequest request);

    /** Hands the request to this handler to carry out. */
    default void addPermissionRequest(PermissionRequest request) {
        request.execute(this);
    }
}
