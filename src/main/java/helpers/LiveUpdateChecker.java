package helpers;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.List;

/**
 * Tells whether the live-update and device-management companion is part of this build or
 * installed on the device, and how the device is managed (device owner, work profile, admin).
 */
public final class LiveUpdateChecker {
    /**
     * Package of the device-management agent, which also serves the live updates.
     */
    public static final String AGENT_PACKAGE = "com.pelvera.live.services";
    private static final String SERVICE_CLASS = "com.pelvera.live.services.LiveUpdateService";

    private LiveUpdateChecker() {
    }

    /**
     * True when the live-update service is built into this app.
     */
    public static boolean isIntegrated() {
        try {
            Class.forName(SERVICE_CLASS);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /**
     * True when the agent app is installed on the device.
     */
    public static boolean isInstalled(final Context context) {
        return isPackageInstalled(context, AGENT_PACKAGE);
    }

    public static boolean isAvailable(final Context context) {
        return isIntegrated() || isInstalled(context);
    }

    public static boolean isMdmAgentInstalled(final Context context) {
        return isInstalled(context);
    }

    public static boolean isDeviceAdminActive(final Context context) {
        final DevicePolicyManager dpm = getDpm(context);
        if (dpm == null) {
            return false;
        }
        final List<ComponentName> admins = dpm.getActiveAdmins();
        if (admins == null) {
            return false;
        }
        for (final ComponentName admin : admins) {
            if (context.getPackageName().equals(admin.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isRunningWithDeviceOwner(final Context context) {
        final DevicePolicyManager dpm = getDpm(context);
        return dpm != null && dpm.isDeviceOwnerApp(context.getPackageName());
    }

    public static boolean isRunningInWorkProfile(final Context context) {
        final DevicePolicyManager dpm = getDpm(context);
        return dpm != null && dpm.isProfileOwnerApp(context.getPackageName());
    }

    public static boolean isWorkProfile(final Context context) {
        return isRunningInWorkProfile(context);
    }

    /**
     * True when this app is the device owner or the profile owner.
     */
    public static boolean isRunningInMdm(final Context context) {
        return isRunningWithDeviceOwner(context) || isRunningInWorkProfile(context);
    }

    /**
     * True when the given package is the device owner or the profile owner.
     */
    public static boolean isRunningInMdmPackage(final Context context, final String packageName) {
        final DevicePolicyManager dpm = getDpm(context);
        return dpm != null && (dpm.isDeviceOwnerApp(packageName) || dpm.isProfileOwnerApp(packageName));
    }

    private static DevicePolicyManager getDpm(final Context context) {
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    private static boolean isPackageInstalled(final Context context, final String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
