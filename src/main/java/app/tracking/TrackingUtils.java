/*
 * Static helpers for location tracking. They log under a fixed tag, check Google Play services
 * availability, location permission and the location or GPS settings, and scan running tasks for a
 * location confirmation or settings screen. Each method works only from its arguments and keeps no
 * state between calls.
 */
package app.tracking;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

import java.util.List;

import com.google.android.gms.common.GoogleApiAvailability;

public abstract class TrackingUtils {

    /**
     * Null or empty messages are dropped silently; TrackingTarget reports its insert errors
     * through here.
     */
    public static void logMessage(final CharSequence csMessage) {
        if (TextUtils.isEmpty(csMessage)) {
            return;
        }

        Utils.logInfo("TrackingService", csMessage);
    }

    public static boolean isGooglePlayServicesAvailable(final Context context) {
        // 0 is GoogleApiAvailability's success code, so any other status, such as missing or
        // outdated services, gives false.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context.getApplicationContext()) == 0;
    }

    /**
     * Tracking needs a granted location permission, fine or coarse.
     */
    public static boolean canTrackLocation(final Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when the device's location setting is on (any provider).
     */
    public static boolean isLocationEnabled(final Context context) {
        final LocationManager locationManager = (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);

        // A missing LocationManager counts as disabled. LocationManager.isLocationEnabled exists
        // only from API 28.
        return locationManager != null && locationManager.isLocationEnabled();
    }

    public static boolean isGpsEnabled(final Context context) {
        final LocationManager locationManager = (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);

        // Unlike isLocationEnabled, a missing LocationManager throws here instead of returning
        // false.
        if (locationManager == null) {
            throw new NullPointerException("Cannot obtain LocationManager instance");
        }

        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isLocationDialogShown(final ActivityManager activityManager) {

        if (activityManager == null) {
            return false;
        }

        // Only the ten most recent tasks are inspected. From Lollipop on, getRunningTasks returns
        // mainly the caller's own tasks, so other apps' screens rarely show up.
        final List< ActivityManager.RunningTaskInfo > runningTaskInfoList = activityManager.getRunningTasks(10);
        if (runningTaskInfoList == null) {
            return false;
        }


        // Null entries and tasks with no top activity are skipped, and a match on any of the four
        // package and activity pairs returns true.
        for (ActivityManager.RunningTaskInfo runningTaskInfo : runningTaskInfoList) {
            if (runningTaskInfo == null) {
                continue;
            }

            ComponentName componentName = runningTaskInfo.topActivity;
            if (componentName == null) {
                continue;
            }

            if (matchesActivity(componentName,
                    "com.google.android.location",
                    "com.google.android.location.ConfirmAlertActivity")) {
                return true;
            }

            if (matchesActivity(componentName,
                    "com.google.android.gms",
                    "com.google.android.location.network.ConfirmAlertActivity")) {
                return true;
            }

            if (matchesActivity(componentName,
                    "com.android.settings",
                    "com.android.settings.SubSettings")) {
                return true;
            }

            if (matchesActivity(componentName,
                    "com.android.settings",
                    "com.android.settings.Settings$LocationSettingsActivity")) {
                return true;
            }
        }

        // If nothing matched, Lollipop and later log and return true, while older versions return
        // false. So on those versions the result is true whenever activityManager and its task
        // list are non-null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Utils.logMessage("XOneAndroidFramework", "TrackingUtils, running on Android Lollipop or higher. Skipping checks.");
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Compares package and class names exactly and case-sensitively, since compareTo == 0 means
     * equal strings. An empty package or class name never matches.
     */
    public static boolean matchesActivity(final ComponentName componentName,
                                          final String sAndroidPackage,
                                          final String sAndroidActivity) {

        final String sPackage = componentName.getPackageName();
        if (TextUtils.isEmpty(sPackage)) {
            return false;
        }
        else if (sPackage.compareTo(sAndroidPackage) != 0) {
            return false;
        }

        final String sActivity = componentName.getClassName();
        if (TextUtils.isEmpty(sActivity)) {
            return false;
        }

        return sActivity.compareTo(sAndroidActivity) == 0;
    }
}
