/*
 * Describes one runtime-permission request: the permission set, request code, rationale message,
 * two callbacks and a retry flag, usually assembled through Builder. The set is held by reference,
 * not copied. addPermission, the builder and PermissionsManager.requestPermissions, which may drop
 * background location, therefore all edit the same collection. execute passes the request to a
 * PermissionRequestHandler's performRequest. showRationale and notifyDenied pass a set to
 * whichever callback is present and do nothing when it is null.
 */
package app.permissions;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class PermissionRequest {
    public final boolean retryable;
    public final int requestCode;
    public final String rationaleMessage;
    public final DeniedCallback deniedCallback;
    public final RationaleCallback rationaleCallback;
    /**
     * The only non-final field; requestPermissions sets it to true when it drops background
     * location because foreground location is missing.
     */
    public boolean skipRationale;
    /**
     * Raw Set whose elements PermissionsManager casts to String when reading them.
     */
    public final Set permissions;

    public PermissionRequest(boolean retryable, int requestCode, String rationaleMessage, DeniedCallback deniedCallback, RationaleCallback rationaleCallback, Set permissions) {
        this.retryable = retryable;
        this.requestCode = requestCode;
        this.rationaleMessage = rationaleMessage;
        this.deniedCallback = deniedCallback;
        this.rationaleCallback = rationaleCallback;
        this.permissions = permissions;
    }

    public void addPermission(String permission){
        permissions.add(permission);
    }

    public int getRequestCode() {
        return requestCode;
    }

    public String getRationaleMessage() {
        return rationaleMessage;
    }

    public Set getPermissions() {
        return permissions;
    }

    public boolean isRetryable() {
        return retryable;
    }

    public boolean isSkipRationale() {
        return skipRationale;
    }

    public void showRationale(java.util.Set deniedPermissions) {
        if (rationaleCallback != null) {
            rationaleCallback.onShowRationale(deniedPermissions);
        }
    }

    public void notifyDenied(java.util.Set deniedPermissions) {
        if (deniedCallback != null) {
            deniedCallback.onPermissionsDenied(deniedPermissions);
        }
    }

    public void execute(PermissionRequestHandler handler) {
        // ExceptionUtils.unwrap throws instead of returning: runtime exceptions go out as they
        // are, and checked ones go out unwrapped with their original type.
        try {
            handler.performRequest(this);
        } catch (Exception e) {
            throw ExceptionUtils.unwrap(e);
        }
    }

    public void setSkipRationale(boolean skip) {
        skipRationale = skip;
    }

    /**
     * Permissions come from setPermissions, setPermissionNames or add; with none, the request's
     * permission set is empty.
     */
    public static class Builder {
        public DeniedCallback deniedCallback;
        public RationaleCallback rationaleCallback;
        public boolean retryable;
        public int requestCode;
        public String rationaleMessage;
        public java.util.Set permissions;


        public PermissionRequest build(){
            // A builder given no permissions, or given a null set, yields an empty HashSet. The
            // builder's set is not copied, so two builds from one builder share it.
            if (permissions == null) {
                permissions = new HashSet();
            }
            PermissionRequest request = new PermissionRequest(
                retryable,
                requestCode,
                rationaleMessage,
                deniedCallback,
                rationaleCallback,
                permissions
            );
            return request;
        }

        public Builder setRationaleCallback(RationaleCallback callback) {
            rationaleCallback = callback;
            return this;
        }

        public Builder setDeniedCallback(DeniedCallback callback) {
            deniedCallback = callback;
            return this;
        }

        public Builder setRetryable(boolean retryable) {
            this.retryable = retryable;
            return this;
        }

        public Builder setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public Builder setRationaleMessage(String rationaleMessage) {
            this.rationaleMessage = rationaleMessage;
            return this;
        }

        public Builder setPermissions(java.util.Set permissions) {
            // Stores the caller's set itself; later changes to it from either side appear in built
            // requests.
            this.permissions = permissions;
            return this;
        }

        public Builder setPermissionNames(String... permissionNames) {
            // Replaces any earlier set, including one grown by add; duplicate names collapse into
            // one entry.
            java.util.Set permissions = new HashSet(permissionNames.length);
            Collections.addAll(permissions, permissionNames);
            this.permissions = permissions;
            return this;
        }

        public Builder add(String permission) {
            // add appends to whatever set is current; a later setPermissions or setPermissionNames
            // discards those additions.
            if (permissions == null) {
                permissions = new HashSet();
            }
            permissions.add(permission);
            return this;
        }

        /** A mandatory request is asked again after a refusal. */
        public Builder setMandatory(boolean mandatory) {
            // setMandatory and setCancelable write the same flag, so the last call wins:
            // setMandatory(true) followed by setCancelable(true) leaves retryable false.
            setRetryable(mandatory);
            return this;
        }

        /** A request that cannot be cancelled is asked again after a refusal. */
        public Builder setCancelable(boolean cancelable) {
            setRetryable(!cancelable);
            return this;
        }

        public Builder setMessage(String message) {
            setRationaleMessage(message);
            return this;
        }

        /** The go-on path: the denied callback, called with the permissions once all are granted. */
        public Builder setOnGrantedCallback(java.util.function.Consumer<java.util.Set> callback) {
            // The Consumer is adapted by method reference into the DeniedCallback slot and
            // replaces any earlier setDeniedCallback. It runs when notifyDenied is called,
            // receiving that call's set.
            return setDeniedCallback(callback::accept);
        }

        /**
         * setCallback and setResultCallback fill the same slot, so the last of these four setters
         * to run decides the callback.
         */
        public Builder setCallback(java.util.function.Consumer<java.util.Set> callback) {
            return setOnGrantedCallback(callback);
        }

        public Builder setResultCallback(java.util.function.Consumer<java.util.Set> callback) {
            return setOnGrantedCallback(callback);
        }
    }

    /** The same builder, under the name most screens use. */
    public static class Builder2 extends Builder {
    }
}
