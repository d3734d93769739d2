/*
 * Static helpers for Android runtime permissions: reading the manifest's requested permissions,
 * checking grants, issuing requests, and listing which permissions of a PermissionRequest are
 * still denied and whether permanently. Two static fields hold state across calls:
 * cachedPermissions keeps the first non-empty manifest set, and m_targetsTiramisu keeps the first
 * Android 13 answer. Permanent denial depends on call order. markAsRequested writes false for a
 * permission into the permissions_v3 preferences. findDeniedPermissions reports permanent denial
 * only when that flag is false and no rationale is to be shown. getGroupPermissions maps group
 * names to the manifest-declared permissions they cover.
 */
package app.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;

public abstract class PermissionsManager {
    /**
     * getManifestPermissions fills this and then returns the same instance, so callers share one
     * mutable set.
     */
    public static Set cachedPermissions;

    public static void log(String msg) {
        Log.v("XOnePermissionsManager", msg);
    }

    public static boolean containsAllRequested(Context context, String... permissions) {
        Set manifestPermissions = getManifestPermissions(context);
        // True only when every argument appears in the manifest; an empty argument list gives
        // true.
        return manifestPermissions.containsAll(Arrays.asList(permissions));
    }

    public static boolean isSetGrantedOnRuntime(Context context, Set permissions) {
        // Below Android 6, or with a target SDK under 6, the set counts as granted without any
        // lookup.
        return !needsRuntimePermissions(context) || isSetGranted(context, permissions);
    }

    /**
     * Filters by manifest declaration only and does not check grant state, so a declared but
     * refused CAMERA is still added.
     */
    public static void addGrantedPermissions(Context context, Collection to, String... permissions) {
        // Only add permissions that are declared in the manifest
        Set manifestPermissions = getManifestPermissions(context);
        for (String permission:permissions) {
            if (manifestPermissions.contains(permission)){
                to.add(permission);
            }
        }
    }

    /**
     * Granted, or not a runtime permission on this platform; the same check as isGrantedOnRuntime.
     */
    public static boolean isGrantedIfNeeded(Context context, String... permissions) {
        return isGrantedOnRuntime(context, permissions);
    }

    /** Whether the permission is granted, or needs no granting on this device. */
    public static boolean hasPermission(Context context, String permission) {
        return isGrantedIfNeeded(context, permission);
    }

    /**
     * True when the app's manifest asks for the permission.
     */
    public static boolean isManifestPermission(Context context, String permission) {
        // Reads package info on every call instead of using cachedPermissions. It answers false
        // when the package lookup fails, where getManifestPermissions throws.
        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            return info.requestedPermissions != null && Arrays.asList(info.requestedPermissions).contains(permission);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isGrantedOnRuntime(Context context, String... permissions) {
        // Without runtime permissions everything is granted on install
        return !needsRuntimePermissions(context) || isGranted(context, permissions);
    }

    public static boolean isSetGranted(Context context, Set permissions){
        // A null or empty set counts as fully granted; otherwise the first non-granted entry ends
        // the check with false.
        if (permissions == null){
            return true;
        }
        if (permissions.size() == 0){
            return true;
        }

        for (Object permission:permissions) {
            if (!isPermissionGranted(context, (String) permission)){
                return false;
            }
        }
        return true;
    }

    public static boolean isGranted(Context context, String... permissions){
        // A null array gives true, and so does a call with no arguments, since the loop never
        // runs.
        if (permissions == null){
            return true;
        }
        for (String permission:permissions) {
            if (!isPermissionGranted(context, permission)){
                return false;
            }
        }

        return true;
    }

    public static boolean hasCompatPermissions(Context context, String... permissions) {
        for (String permission:permissions) {
            // Calls checkSelfPermission directly. A permission unknown to the device therefore
            // counts as not granted, unlike in isPermissionGranted, and there is no Android 6.0
            // CHANGE_NETWORK_STATE exception.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED){
                return false;
            }
        }
        return true;
    }

    public static void requestPermissions(Activity activity, PermissionRequest request) {
        if (request == null) {
            throw new NullPointerException("Empty permissions request");
        }

        // The request's own set is edited in place, so the removal below remains in the
        // PermissionRequest after this call.
        Set permissions = request.getPermissions();
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int targetSdk = getTargetSdk(activity);
            // Background location is only requested once coarse and fine location are granted
            if (targetSdk >= Build.VERSION_CODES.R && permissions.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                // Example: an Android 11+ device, an app targeting 11+, ACCESS_BACKGROUND_LOCATION
                // requested and fine location not yet granted. Background location is then dropped
                // from this round and skipRationale is set, while the other permissions are still
                // requested.
                if (!isGranted(activity, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    permissions.remove(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                    request.setSkipRationale(true);
                }
            }
        }

        String[] arrPermissions = (String[]) permissions.toArray(new String[]{});
        ActivityCompat.requestPermissions(activity, arrPermissions, request.getRequestCode());
    }

    public static PermissionRequest removeRequestByCode(int requestCode, List requests) {
        if (requests == null){
            return null;
        }

        // When several requests share a code, the loop keeps the last match in iteration order,
        // and only that one is removed; null when nothing matches.
        PermissionRequest found = null;
        for (Object o:requests) {
            PermissionRequest request = (PermissionRequest) o;
            if (request.getRequestCode() == requestCode){
                found = request;
            }
        }

        if (found != null){
            requests.remove(found);
        }

        return found;
    }

    public static List findDeniedPermissions(Activity activity, PermissionRequest request) {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Before Marshmallow permissions are granted on install
            return new ArrayList();
        }

        List denied = new ArrayList();
        Set permissions = request.getPermissions();

        PackageManager manager = activity.getPackageManager();
        Set manifestPermissions = PermissionsManager.getManifestPermissions(activity);
        for (Object o: permissions) {
            String permission = (String) o;
            if (TextUtils.isEmpty(permission)) {
                continue;
            }
            // isPermissionGranted also answers true for permissions unknown to this device, so
            // those leave here before the manifest check.
            if (isPermissionGranted(activity, permission)) {
                continue;
            }
            // Skip permissions that are not declared in the manifest
            if (!manifestPermissions.contains(permission)){
                continue;
            }
            // If permission is denied, check if it was permanently denied
            boolean deniedPermanently = false;

            // Skip MDM permissions
            if (permission.startsWith("android.permission.sec.MDM_")){
                continue;
            }
            if (permission.compareTo("android.permission.INTERACT_ACROSS_USERS") == 0){
                continue;
            }
            if (permission.compareTo("android.permission.WRITE_OWNER_DATA") == 0){
                continue;
            }
            if (permission.compareTo("android.permission.READ_OWNER_DATA") == 0){
                continue;
            }
            // Only platform permissions are checked
            if (!permission.startsWith("android.permission.")){
                continue;
            }
            if (permission.compareTo(Manifest.permission.SYSTEM_ALERT_WINDOW) == 0){
                continue;
            }
            if (permission.compareTo(Manifest.permission.WRITE_SETTINGS) == 0){
                continue;
            }

            try {
                // Ignore signature|privileged permissions
                if (manager.getPermissionInfo(permission, 0).protectionLevel == 18){
                    continue;
                }
            } catch(PackageManager.NameNotFoundException e) {
                log("Permission " + permission + " not found on this device, ignoring it");
                continue;
            }

            // Example: a permission that markAsRequested stored as false and for which no
            // rationale is to be shown is reported with deniedPermanently true. Permissions never
            // marked stay false whatever the rationale answer is.
            if (!PermissionsManager.shouldAskPermission(activity, permission)) {
                // Already asked: denied permanently when no rationale is to be shown
                deniedPermanently = !PermissionsManager.shouldShowRationale(activity, permission);
            }
            denied.add(new DeniedPermission(permission, deniedPermanently));
        }
        return denied;
    }

    public static Set getManifestPermissions(Context context) {
        // Once set, the cached set is returned even when a different context is passed.
        if (cachedPermissions != null) {
            return cachedPermissions;
        }
        context = context.getApplicationContext();
        PackageManager pm = context.getPackageManager();
        PackageInfo pi;
        try {
            pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            // The checked NameNotFoundException is thrown on through ExceptionUtils.unwrap without
            // being wrapped.
            throw ExceptionUtils.unwrap(e);
        }
        String requestedPermissions[] = pi.requestedPermissions;
        if (requestedPermissions == null) {
            // An empty result is not cached, so a manifest with no requested permissions is
            // queried on every call.
            return new HashSet();
        }
        Set result = new HashSet();
        Collections.addAll(result, requestedPermissions);
        cachedPermissions = result;
        return result;
    }

    public static SharedPreferences getPermissionPrefs(Context context) {
        context = context.getApplicationContext();
        // Each call where an old permissions_v2 file still exists removes it. Its flags are not
        // carried into permissions_v3, so shouldAskPermission starts again at true.
        File f = new File(context.getApplicationInfo().dataDir, "shared_prefs/permissions_v2.xml");
        if (f.exists()) {
            // Android 7+ uses deleteSharedPreferences; older versions clear and commit
            // synchronously, then delete the file by hand and log if that fails.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                context.deleteSharedPreferences("permissions_v2");
            } else {
                SharedPreferences prefs = context.getSharedPreferences("permissions_v2", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.clear();
                edit.commit();
                if (!f.delete()) {
                    log("Error in getPermissionsSharedPreferences() while deleting old preferences file");
                }
            }
        }
        return context.getSharedPreferences("permissions_v3", Context.MODE_PRIVATE);
    }

    public static boolean needsRuntimePermissions(Context context) {
        context = context.getApplicationContext();
        // The result is true only on Android 6+ with the app targeting 6+; the other checks fall
        // back to false.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return false;
        }

        if (context == null) {
            return false;
        }
        context = context.getApplicationContext();
        if (context == null) {
            return false;
        }
        ApplicationInfo info = context.getApplicationInfo();
        if (info == null) {
            return false;
        }
        return info.targetSdkVersion >= Build.VERSION_CODES.M;
    }


    public static Boolean m_targetsTiramisu = null;
    public static boolean targetsTiramisu(Context context) {

        // Memoized on the first call; the Context passed to later calls is ignored.
        if (m_targetsTiramisu != null) {return m_targetsTiramisu;}

        m_targetsTiramisu =
            android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                getTargetSdk(context) >= Build.VERSION_CODES.TIRAMISU;
        return m_targetsTiramisu;
    }

    public static boolean shouldAskPermission(Context context, String permission) {
        // Defaults to true for any permission never passed to markAsRequested.
        return getPermissionPrefs(context).getBoolean(permission, true);
    }

    public static boolean isDeclaredInManifest(Context context, String permission) {
        return getManifestPermissions(context).contains(permission);
    }

    public static boolean isPermissionGrantedOnRuntime(Context context, String permission) {
        context = context.getApplicationContext();
        if (!needsRuntimePermissions(context)) {
            return true;
        }
        return isPermissionGranted(context, permission);
    }

    public static boolean shouldShowRationale(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    public static void markAsRequested(Context context, String... permissions) {
        // Null or empty input returns before preferences are opened; empty names inside the array
        // are skipped.
        if (permissions == null || permissions.length == 0) {
            return;
        }
        SharedPreferences prefs = getPermissionPrefs(context);
        SharedPreferences.Editor edit = prefs.edit();
        for (String permission: permissions) {
            if (!TextUtils.isEmpty(permission)) {
                edit.putBoolean(permission, false);
            }
        }
        // apply writes to disk asynchronously, while reads through these preferences see the new
        // values at once.
        edit.apply();
    }

    public static int getTargetSdk(Context context) {
        // Unlike needsRuntimePermissions, a missing context or missing application info throws
        // here instead of yielding a default.
        if (context == null) {
            throw new IllegalArgumentException("Context argument cannot be null");
        }
        context = context.getApplicationContext();
        if (context == null) {
            throw new NullPointerException("Cannot obtain application context");
        }
        ApplicationInfo info = context.getApplicationInfo();
        if (info == null) {
            throw new NullPointerException("Cannot obtain application info");
        }
        return info.targetSdkVersion;
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        context = context.getApplicationContext();
        PackageManager pm = context.getPackageManager();
        try {
            // This lookup only tests whether the device defines the permission; an unknown name is
            // logged and reported as granted.
            pm.getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            log("Permission " + permission + " not found on this device, ignoring it");
            return true;
        }

        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // CHANGE_NETWORK_STATE is treated as granted on Android 6.0
        if (permission.equals(Manifest.permission.CHANGE_NETWORK_STATE) &&
            android.os.Build.VERSION.RELEASE.equals("6.0")) {
            return true;
        }
        log("Permission not granted yet: " + permission);
        return false;
    }

    public static List getGroupPermissions(Context context, String group) {
        if (TextUtils.isEmpty(group)) {
            throw new IllegalArgumentException("Empty permission group");
        }
        List permissions = new ArrayList();
        // A group name with no case yields an empty list. So do version-gated groups on older
        // platforms, e.g. bluetooth below Android 12 or notifications without a 13 target.
        switch (group) {
            // BODY SENSORS
            case "body-sensors":
                addGrantedPermissions(context, permissions, Manifest.permission.BODY_SENSORS);
                break;
            // CALENDAR
            case "calendar":
                addGrantedPermissions(context, permissions, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
                break;
            // CAMERA
            case "camera":
                addGrantedPermissions(context, permissions, Manifest.permission.CAMERA);
                break;
            // CONTACTS
            case "contacts":
                addGrantedPermissions(context, permissions, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
                break;
            // LOCATION
            case "location-background":
            // "location-background", "wifi" and "location" all add coarse and fine location, plus
            // background location on Android 10+ when declared; "location-foreground" below omits
            // background.
            case "wifi":
            case "location":
                addGrantedPermissions(context, permissions, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    addGrantedPermissions(context, permissions, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                }
                break;
            // MICROPHONE
            case "microphone":
                addGrantedPermissions(context, permissions, Manifest.permission.RECORD_AUDIO);
                break;
            // PHONE
            case "phone":
                addGrantedPermissions(context, permissions, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
                break;
            case "call-phone":
                addGrantedPermissions(context, permissions, Manifest.permission.CALL_PHONE);
                break;
            case "device-ids":
                addGrantedPermissions(context, permissions, Manifest.permission.READ_PHONE_STATE);
                break;
            // SMS
            case "sms":
                addGrantedPermissions(context, permissions, Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS,
                    Manifest.permission.RECEIVE_SMS);
                break;
            // EXTERNAL STORAGE
            case "external-storage":
                // Example: on an Android 13 device with a 13 target, if READ or
                // WRITE_EXTERNAL_STORAGE is not granted, the three READ_MEDIA_* permissions are
                // used; otherwise the legacy pair is used.
                if (targetsTiramisu(context) &&
                    !hasCompatPermissions(context, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    addGrantedPermissions(context, permissions, Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
                } else {
                    addGrantedPermissions(context, permissions, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                break;
            // NOTIFICATIONS
            case "notifications":
                if (targetsTiramisu(context)) {
                    addGrantedPermissions(context, permissions, Manifest.permission.POST_NOTIFICATIONS);
                }
                break;
            // BLUETOOTH
            case "bluetooth":
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    addGrantedPermissions(context, permissions, Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_ADVERTISE,Manifest.permission.BLUETOOTH_CONNECT);
                }
                break;
            // NEARBY DEVICES
            case "nearby-devices":
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    addGrantedPermissions(context, permissions, Manifest.permission.NEARBY_WIFI_DEVICES);
                }
                break;
            // LOCATION
            case "location-foreground":
                addGrantedPermissions(context, permissions, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION);
                break;
        }
        return permissions;
    }
}
