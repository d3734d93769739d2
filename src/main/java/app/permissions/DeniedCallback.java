/*
 * Receives the permission set a PermissionRequest passes to notifyDenied.
 */
package app.permissions;

import java.util.Set;

public interface DeniedCallback {
    void onPermissionsDenied(Set permissions);
}
