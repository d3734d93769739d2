/*
 * Receives the permission set that PermissionRequest.showRationale passes on.
 */
package app.permissions;

import java.util.Set;

public interface RationaleCallback {
    void onShowRationale(Set permissions);
}
