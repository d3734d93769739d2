/*
 * Snapshots the app's package metadata, installer, watch and management status, identifiers and
 * phone count at construction, then formats them with live Build values into a report, either as
 * labelled text lines or as a JSON object. The constructor calls the static helpers below, which
 * catch their expected failures and return null or an empty string. The two output methods branch
 * on those null and empty values, so the report still renders with fallback wording or omitted
 * keys. Build fields, and in the text form the uptime, are read at formatting time rather than
 * stored, so they reflect the moment of each call.
 */
package app.bugreport;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.pelvera.android.utils.Utils;

import helpers.ReflectionUtils;

import util.BundleUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import activitysupport.AppContext;

public final class DeviceInfo2 {

    public final ApplicationInfo applicationInfo;
    public final PackageInfo packageInfo;
    public final String installerPackageName;
    public final boolean isWatchDevice;
    /**
     * Boxed so that null can mean the status could not be determined (API below 21, no context, or
     * a failure while querying); toString then prints a fallback sentence and toJson omits the
     * key. The same applies to workProfileStatus.
     */
    public final Boolean deviceOwnerStatus;
    public final Boolean workProfileStatus;
    public final DeviceIdInfo deviceIdInfo;
    public final String oneUiVersion;
    /**
     * Taken from Utils.getPhoneCount, apart from the count kept inside deviceIdInfo; toString
     * labels it by value in its switch.
     */
    public final int phoneCount;
    public final String appName;

    public DeviceInfo2(Context context) {
        // Every lookup goes through the application context, so getAppName yields a name only when
        // the application context is itself an AppContext.
        Context applicationContext = context.getApplicationContext();

        applicationInfo = getApplicationInfo(applicationContext);
        packageInfo = getPackageInfo(applicationContext);
        installerPackageName = getInstallerPackageName(applicationContext);
        isWatchDevice = Utils.hasWatchFeature(applicationContext);

        deviceIdInfo = new DeviceIdInfo(applicationContext);

        phoneCount = Utils.getPhoneCount(applicationContext);
        appName = getAppName(applicationContext);
        oneUiVersion = getOneUiVersion();

        workProfileStatus = isWorkProfile(applicationContext);
        deviceOwnerStatus = isDeviceOwner(applicationContext);
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("----------- DEVICE INFO -----------");

        // Package name, SDK levels and the two meta-data flags come from applicationInfo; if it
        // could not be loaded, a single fallback line replaces them all.
        if (applicationInfo != null) {
            if (!TextUtils.isEmpty(applicationInfo.packageName)) {
                stringBuilder.append("\nPackage name: ").append(applicationInfo.packageName);
            } else {
                stringBuilder.append("\nCannot obtain package name.");
            }

            // minSdkVersion is read only from API 24 (N), the level at which the field exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stringBuilder.append("\nMinimum SDK version: ").append(applicationInfo.minSdkVersion);
            }

            stringBuilder.append("\nTarget SDK version: ").append(applicationInfo.targetSdkVersion);

            // The meta-data bundle is requested with GET_META_DATA in getApplicationInfo; false is
            // passed as the default value for each flag.
            stringBuilder
                    .append("\nContains ContosoBase: ")
                    .append(BundleUtils.getBoolean(applicationInfo.metaData
                            , "isXOneFramework"
                            , false));
            stringBuilder
                    .append("\nContains ContosoRuntime: ")
                    .append(BundleUtils.getBoolean(applicationInfo.metaData
                            , "isXOneLive"
                            , false));
        } else {
            stringBuilder.append("\nCannot obtain application info.");
        }

        // Without packageInfo the whole version and install block is skipped, with no fallback
        // line.
        if (packageInfo != null) {
            stringBuilder.append("\nShared user id: ");

            if (!TextUtils.isEmpty(packageInfo.sharedUserId)) {
                stringBuilder.append(packageInfo.sharedUserId);
            } else {
                stringBuilder.append("None");
            }

            stringBuilder.append("\nVersion code: ").append(packageInfo.versionCode);
            stringBuilder.append("\nVersion name: ").append(packageInfo.versionName);

            // Times of zero or less count as unknown and are skipped; other times print through
            // Date.toString in the device's default time zone.
            if (packageInfo.firstInstallTime > 0) {
                stringBuilder
                        .append("\nInstallation date: ")
                        .append(new Date(packageInfo.firstInstallTime));
            }

            if (packageInfo.lastUpdateTime > 0) {
                stringBuilder
                        .append("\nLast update date: ")
                        .append(new Date(packageInfo.lastUpdateTime));
            }
        }

        // The installer line is always printed; a null or empty name prints "None.".
        stringBuilder.append("\nInstaller package name: ");

        if (!TextUtils.isEmpty(installerPackageName)) {
            stringBuilder.append(installerPackageName);
        } else {
            stringBuilder.append("None.");
        }

        stringBuilder.append("\nIs watch device: ").append(isWatchDevice);

        stringBuilder.append("\nAndroid version: ").append(Build.VERSION.RELEASE);
        stringBuilder.append("\nAPI level: ").append(Build.VERSION.SDK_INT);
        stringBuilder.append("\nCodename: ").append(Build.VERSION.CODENAME);
        stringBuilder.append("\nIncremental: ").append(Build.VERSION.INCREMENTAL);

        // Base OS, security patch and preview status exist only from API 23 (M). PREVIEW_SDK_INT
        // is zero on release builds and non-zero on preview builds, which the two branches below
        // report.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!TextUtils.isEmpty(Build.VERSION.BASE_OS)) {
                stringBuilder.append("\nBase OS: ").append(Build.VERSION.BASE_OS);
            }

            stringBuilder.append("\nSecurity patch level: ").append(Build.VERSION.SECURITY_PATCH);

            if (Build.VERSION.PREVIEW_SDK_INT == 0) {
                stringBuilder
                        .append("\nThis is a production/release Android build.");
            } else {
                stringBuilder
                        .append("\nThis is a beta/preview Android build. Preview API level: ")
                        .append(Build.VERSION.PREVIEW_SDK_INT);
            }
        }

        // The One UI line appears only when the reflective read in getOneUiVersion produced a
        // number.
        if (!TextUtils.isEmpty(oneUiVersion)) {
            stringBuilder.append("\nOne UI version: ").append(oneUiVersion);
        }

        stringBuilder.append("\nIs work profile: ");

        if (workProfileStatus != null) {
            stringBuilder.append(workProfileStatus);
        } else {
            stringBuilder.append("Cannot determine status of work profile");
        }

        stringBuilder.append("\nIs device owner: ");

        if (deviceOwnerStatus != null) {
            stringBuilder.append(deviceOwnerStatus);
        } else {
            stringBuilder.append("Cannot determine status of device owner");
        }

        // DeviceIdInfo's text begins each entry with a newline, so it can be appended directly.
        if (deviceIdInfo != null) {
            stringBuilder.append(deviceIdInfo);
        }

        stringBuilder.append("\nPhone count: ").append(phoneCount);

        // Counts other than 0, 1 or 2, negative ones included, fall to the unknown label.
        switch (phoneCount) {
            case 0: {
                stringBuilder.append(" (No telephony hardware detected)");
                break;
            }
            case 1: {
                stringBuilder.append(" (Single SIM mode)");
                break;
            }
            case 2: {
                stringBuilder.append(" (Dual SIM mode)");
                break;
            }
            default: {
                stringBuilder.append(" (Unknown SIM mode)");
                break;
            }
        }

        stringBuilder.append("\nDevice codename: ");

        if (!TextUtils.isEmpty(Build.DEVICE)) {
            stringBuilder.append(Build.DEVICE);
        } else {
            stringBuilder.append("Unknown");
        }

        stringBuilder.append("\nManufacturer: ");

        if (!TextUtils.isEmpty(Build.MANUFACTURER)) {
            stringBuilder.append(Build.MANUFACTURER);
        } else {
            stringBuilder.append("Unknown");
        }

        stringBuilder.append("\nModel: ");

        if (!TextUtils.isEmpty(Build.MODEL)) {
            stringBuilder.append(Build.MODEL);
        } else {
            stringBuilder.append("Unknown");
        }

        stringBuilder.append("\nBrand: ");

        if (!TextUtils.isEmpty(Build.BRAND)) {
            stringBuilder.append(Build.BRAND);
        } else {
            stringBuilder.append("Unknown");
        }

        stringBuilder.append("\nSupported ABIs:");

        // From API 21 (LOLLIPOP) the list comes from SUPPORTED_ABIS with empty entries skipped.
        // Older releases use CPU_ABI and CPU_ABI2, and if both are empty nothing follows the
        // label.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0) {
                String[] supportedAbis = Build.SUPPORTED_ABIS;

                for (String abi : supportedAbis) {
                    if (!TextUtils.isEmpty(abi)) {
                        stringBuilder.append(' ').append(abi);
                    }
                }
            } else {
                stringBuilder.append(" Unknown");
            }
        } else {
            if (!TextUtils.isEmpty(Build.CPU_ABI)) {
                stringBuilder.append(' ').append(Build.CPU_ABI);
            }
            if (!TextUtils.isEmpty(Build.CPU_ABI2)) {
                stringBuilder.append(' ').append(Build.CPU_ABI2);
            }
        }

        // elapsedRealtime counts milliseconds since boot, including deep sleep. It is read once so
        // that the three parts below agree.
        long elapsedRealtime = SystemClock.elapsedRealtime();

        stringBuilder.append("\nDevice uptime: ");

        // Each part subtracts the whole larger units from a total in the smaller unit. For
        // example, 90,061,000 ms gives 1 day; 25 total hours minus 24 leaves 1 hour; and 1501
        // total minutes minus 1500 leaves 1 minute.
        long uptimeDays = millisToDays(elapsedRealtime);
        long uptimeHours = millisToHours(elapsedRealtime) - daysToHours(millisToDays(elapsedRealtime));
        long uptimeMinutes = millisToMinutes(elapsedRealtime) - hoursToMinutes(millisToHours(elapsedRealtime));

        stringBuilder
                .append(uptimeDays)
                .append(" days, ")
                .append(uptimeHours)
                .append(" hours and ")
                .append(uptimeMinutes)
                .append(" minutes");

        if (!TextUtils.isEmpty(appName)) {
            stringBuilder.append("\nApp name: ").append(appName);
        }

        return stringBuilder.toString();
    }

    /**
     * Mirrors toString, with these differences: a missing package name becomes an empty string and
     * an empty sharedUserId is omitted. Install times become Date strings, and null values such as
     * the installer name are dropped by JSONObject.put. The two Boolean statuses are omitted when
     * null, preview status becomes a boolean plus betaApiLevel, ABIs form an array, and no uptime
     * is written.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        if (applicationInfo != null) {
            if (!TextUtils.isEmpty(applicationInfo.packageName)) {
                jsonObject.put("packageName", applicationInfo.packageName);
            } else {
                jsonObject.put("packageName", "");
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                jsonObject.put("minSdkVersion", applicationInfo.minSdkVersion);
            }

            jsonObject.put("targetSdkVersion", applicationInfo.targetSdkVersion);
            jsonObject.put("isXOneFramework", BundleUtils.getBoolean(applicationInfo.metaData
                    , "isXOneFramework"
                    , false));
            jsonObject.put("isXOneLive", BundleUtils.getBoolean(applicationInfo.metaData
                    , "isXOneLive"
                    , false));
        }

        if (packageInfo != null) {
            if (!TextUtils.isEmpty(packageInfo.sharedUserId)) {
                jsonObject.put("sharedUserId", packageInfo.sharedUserId);
            }

            jsonObject.put("versionCode", packageInfo.versionCode);
            jsonObject.put("versionName", packageInfo.versionName);

            if (packageInfo.firstInstallTime > 0) {
                jsonObject.put("installationDate", new Date(packageInfo.firstInstallTime).toString());
            }
            if (packageInfo.lastUpdateTime > 0) {
                jsonObject.put("lastUpdateTime", new Date(packageInfo.lastUpdateTime).toString());
            }
        }

        jsonObject.put("installerPackageName", installerPackageName);

        jsonObject.put("isWatchDevice", isWatchDevice);

        jsonObject.put("androidVersion", Build.VERSION.RELEASE);
        jsonObject.put("apiLevel", Build.VERSION.SDK_INT);
        jsonObject.put("codeName", Build.VERSION.CODENAME);
        jsonObject.put("incremental", Build.VERSION.INCREMENTAL);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!TextUtils.isEmpty(Build.VERSION.BASE_OS)) {
                jsonObject.put("baseOs", Build.VERSION.BASE_OS);
            }

            jsonObject.put("securityPatchLevel", Build.VERSION.SECURITY_PATCH);

            if (Build.VERSION.PREVIEW_SDK_INT == 0) {
                jsonObject.put("isBetaOrPreviewAndroidVersion", false);
            } else {
                jsonObject.put("isBetaOrPreviewAndroidVersion", true);
                jsonObject.put("betaApiLevel", Build.VERSION.PREVIEW_SDK_INT);
            }
        }

        if (!TextUtils.isEmpty(oneUiVersion)) {
            jsonObject.put("oneUiVersion", oneUiVersion);
        }

        if (workProfileStatus != null) {
            jsonObject.put("isWorkProfile", workProfileStatus);
        }

        if (deviceOwnerStatus != null) {
            jsonObject.put("isDeviceOwner", deviceOwnerStatus);
        }

        if (deviceIdInfo != null) {
            jsonObject.put("deviceIdInfo", deviceIdInfo.toJson());
        }

        jsonObject.put("phoneCount", phoneCount);

        if (!TextUtils.isEmpty(Build.DEVICE)) {
            jsonObject.put("deviceCodename", Build.DEVICE);
        } else {
            jsonObject.put("deviceCodename", "Unknown");
        }

        if (!TextUtils.isEmpty(Build.MANUFACTURER)) {
            jsonObject.put("manufacturer", Build.MANUFACTURER);
        } else {
            jsonObject.put("manufacturer", "Unknown");
        }

        if (!TextUtils.isEmpty(Build.MODEL)) {
            jsonObject.put("model", Build.MODEL);
        } else {
            jsonObject.put("model", "Unknown");
        }

        if (!TextUtils.isEmpty(Build.BRAND)) {
            jsonObject.put("brand", Build.BRAND);
        } else {
            jsonObject.put("brand", "Unknown");
        }

        // The array can stay empty below API 21 when both legacy ABI fields are empty; the Unknown
        // entry is added only on the newer path.
        JSONArray cpuAbis = new JSONArray();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0) {
                for (String abi : Build.SUPPORTED_ABIS) {
                    if (!TextUtils.isEmpty(abi)) {
                        cpuAbis.put(abi);
                    }
                }
            } else {
                cpuAbis.put("Unknown");
            }
        } else {
            if (!TextUtils.isEmpty(Build.CPU_ABI)) {
                cpuAbis.put(Build.CPU_ABI);
            }
            if (!TextUtils.isEmpty(Build.CPU_ABI2)) {
                cpuAbis.put(Build.CPU_ABI2);
            }
        }

        jsonObject.put("cpuAbis", cpuAbis);

        if (!TextUtils.isEmpty(appName)) {
            jsonObject.put("appName", appName);
        }

        return jsonObject;
    }

    /**
     * Clamps through multiplyClamped, whose bound 384307168202282325 is the largest count whose
     * product with 24 still fits a long (384307168202282325 × 24 = 9223372036854775800).
     */
    public static long daysToHours(long value) {
        return multiplyClamped(value, 24L, 384307168202282325L);
    }

    /**
     * Integer division truncates toward zero, so 86,399,999 ms is 0 days; the hour and minute
     * conversions below work the same way.
     */
    public static long millisToDays(long value) {
        return value / 86400000L;
    }

    /**
     * Bound 153722867280912930 × 60 = 9223372036854775800, the largest product with 60 that still
     * fits a long.
     */
    public static long hoursToMinutes(long value) {
        return multiplyClamped(value, 60L, 153722867280912930L);
    }

    public static long millisToHours(long value) {
        return value / 3600000L;
    }

    public static long millisToMinutes(long value) {
        return value / 60000L;
    }

    // Saturates at Long.MAX_VALUE / Long.MIN_VALUE instead of overflowing
    public static long multiplyClamped(long value, long by, long max) {
        // max must be the limit matching the factor, and a value equal to max is still multiplied.
        // For example, daysToHours(Long.MAX_VALUE / 10) passes 922337203685477580, which is above
        // 384307168202282325, and so returns Long.MAX_VALUE.
        if (value > max) {
            return Long.MAX_VALUE;
        }

        if (value < -max) {
            return Long.MIN_VALUE;
        }

        return value * by;
    }

    public static String getAppName(Context context) {
        // Returns an empty string, never null, when the context is not an AppContext or its name
        // is empty.
        if (context instanceof AppContext) {
            String appName = ((AppContext) context).getAppName();

            if (!TextUtils.isEmpty(appName)) {
                return appName;
            }

            return "";
        }

        return "";
    }

    /**
     * Requests GET_META_DATA so that metaData is filled for the flags read by both output methods.
     * A null context, a null PackageManager or a NameNotFoundException yields null after the stack
     * trace is printed.
     */
    public static ApplicationInfo getApplicationInfo(@Nullable Context context) {
        if (context == null) {
            return null;
        }

        Context applicationContext = context.getApplicationContext();
        PackageManager manager = applicationContext.getPackageManager();

        if (manager == null) {
            return null;
        }

        try {
            return manager.getApplicationInfo(applicationContext.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * getInstallerPackageName throws IllegalArgumentException for an unknown package; that case
     * and the null cases return null, which the outputs show as "None." or leave out.
     */
    public static String getInstallerPackageName(@Nullable Context context) {
        if (context == null) {
            return null;
        }

        Context applicationContext = context.getApplicationContext();
        PackageManager manager = applicationContext.getPackageManager();

        if (manager == null) {
            return null;
        }

        try {
            return manager.getInstallerPackageName(applicationContext.getPackageName());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();

            return null;
        }
    }

    public static String getOneUiVersion() {
        // Reads the static field SEM_PLATFORM_INT of Build.VERSION by reflection; any result that
        // is not a Number, null included, gives an empty string.
        Object oneUiApiLevelObj = ReflectionUtils.getStaticValue(ReflectionUtils.getField(Build.VERSION.class,
                "SEM_PLATFORM_INT"));

        if (!(oneUiApiLevelObj instanceof Number)) {
            return "";
        }

        // Removes the 90000 offset, then takes the ten-thousands as major and the hundreds as
        // minor. For example, 120100 becomes 30100, giving major 30100 / 10000 = 3 and minor
        // (30100 % 10000) / 100 = 1, so "3.1". The last two digits are dropped.
        int oneUiApiLevel = ((Number) oneUiApiLevelObj).intValue() - 90000;
        int oneUiMajorVersion = oneUiApiLevel / 10000;
        int oneUiMinorVersion = (oneUiApiLevel % 10000) / 100;

        return oneUiMajorVersion + "." + oneUiMinorVersion;
    }

    public static PackageInfo getPackageInfo(@Nullable Context context) {
        if (context == null) {
            return null;
        }

        Context applicationContext = context.getApplicationContext();
        PackageManager manager = applicationContext.getPackageManager();

        if (manager == null) {
            return null;
        }

        try {
            // Flags of 0 still fill the fields used here: versionCode, versionName, sharedUserId
            // and the install times. Null handling matches getApplicationInfo.
            return manager.getPackageInfo(applicationContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

            return null;
        }
    }

    public static Boolean isDeviceOwner(Context context) {
        // Returns null, read as unknown, below API 21, for a null context, or when any Throwable
        // is raised, such as a NullPointerException from a null service. Otherwise it reports
        // whether this app's package is the device owner.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }

        if (context == null) {
            return null;
        }

        try {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context
                    .getSystemService(Context.DEVICE_POLICY_SERVICE);

            return devicePolicyManager.isDeviceOwnerApp(context.getPackageName());
        } catch (Throwable throwable) {
            throwable.printStackTrace();

            return null;
        }
    }

    public static Boolean isWorkProfile(Context context) {
        // Follows the same null rules as isDeviceOwner. The answer is whether this app's package
        // is the profile owner, which the report labels as work profile.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }

        if (context == null) {
            return null;
        }

        try {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context
                    .getSystemService(Context.DEVICE_POLICY_SERVICE);

            return devicePolicyManager.isProfileOwnerApp(context.getPackageName());
        } catch (Throwable throwable) {
            throwable.printStackTrace();

            return null;
        }
    }

}
