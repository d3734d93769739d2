/*
 * Gathers phone and network identifiers for a bug report once, at construction, and renders them
 * as text lines or as JSON. Telephony IDs are read only when READ_PHONE_STATE passes the
 * permission check and the API level allows it. In other cases the field holds an empty string, or
 * -1 for the phone count, and both toString and toJson skip it, so the two outputs carry the same
 * set of entries.
 */
package app.bugreport;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import app.permissions.PermissionsManager;

public final class DeviceIdInfo {

    public final String deviceId;
    public final String wifiMac;
    public final String androidId;
    public final String primaryDeviceId;
    public final String secondaryDeviceId;
    public final int phoneCount;

    public DeviceIdInfo(Context context) {
        TelephonyManager telephonyManager
                = (TelephonyManager) Utils.getSystemServiceOf(context, Context.TELEPHONY_SERVICE);

        if (PermissionsManager.isGrantedIfNeeded(context, Manifest.permission.READ_PHONE_STATE)) {
            deviceId = Utils.getDeviceIdentifier(context);
        } else {
            deviceId = "";
        }

        // Phone count is queried only from API 23 (M) up; -1 on older releases marks it unknown,
        // and both outputs drop it because they require a count above zero.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            phoneCount = telephonyManager.getPhoneCount();
        } else {
            phoneCount = -1;
        }

        if (PermissionsManager.isGrantedIfNeeded(context, Manifest.permission.READ_PHONE_STATE)) {
            // From API 29 (Q) the slot IDs hold a fixed explanatory text instead of a real ID, so
            // with the permission granted that text still appears in the report.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                primaryDeviceId = "Unknown (Access to telephony device IDs is forbidden on API levels >= 29)";
                secondaryDeviceId = "Unknown (Access to telephony device IDs is forbidden on API levels >= 29)";
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Slots are read by index: a count of 1 reads slot 0 only, and a count of 2 or
                // more reads slots 0 and 1, ignoring further slots. A null result for a slot is
                // treated like empty by TextUtils.isEmpty.
                if (phoneCount >= 1) {
                    primaryDeviceId = telephonyManager.getDeviceId(0);

                    if (phoneCount >= 2) {
                        secondaryDeviceId = telephonyManager.getDeviceId(1);
                    } else {
                        secondaryDeviceId = "";
                    }
                } else {
                    primaryDeviceId = "";
                    secondaryDeviceId = "";
                }
            } else {
                primaryDeviceId = "";
                secondaryDeviceId = "";
            }

        } else {
            primaryDeviceId = "";
            secondaryDeviceId = "";
        }

        // MAC address and Android ID are read whatever the permission state.
        wifiMac = Utils.getWifiMacAddress(context);
        androidId = Utils.getDeviceId(context);
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();

        // Each entry starts with a newline so the result can be appended straight after another
        // report section; with nothing known the result is the empty string.
        if (!TextUtils.isEmpty(deviceId)) {
            stringBuilder.append("\nDevice ID: ").append(deviceId);
        }

        if (!TextUtils.isEmpty(primaryDeviceId)) {
            stringBuilder.append("\nPrimary device ID: ").append(primaryDeviceId);
        }

        if (!TextUtils.isEmpty(secondaryDeviceId)) {
            stringBuilder.append("\nSecondary device ID: ").append(secondaryDeviceId);
        }

        if (phoneCount > 0) {
            stringBuilder.append("\nPhone count: ").append(phoneCount);
        }

        if (!TextUtils.isEmpty(wifiMac)) {
            stringBuilder.append("\nWiFi MAC address: ").append(wifiMac);
        }

        if (!TextUtils.isEmpty(androidId)) {
            stringBuilder.append("\nAndroid ID: ").append(androidId);
        }

        return stringBuilder.toString();
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        // A missing value leaves its key out rather than writing it empty.
        if (!TextUtils.isEmpty(deviceId)) {
            jsonObject.put("deviceId", deviceId);
        }

        if (!TextUtils.isEmpty(primaryDeviceId)) {
            jsonObject.put("primaryDeviceId", primaryDeviceId);
        }

        if (!TextUtils.isEmpty(secondaryDeviceId)) {
            jsonObject.put("secondaryDeviceId", secondaryDeviceId);
        }

        if (phoneCount > 0) {
            jsonObject.put("phoneCount", phoneCount);
        }

        if (!TextUtils.isEmpty(wifiMac)) {
            jsonObject.put("wifiMac", wifiMac);
        }

        if (!TextUtils.isEmpty(androidId)) {
            jsonObject.put("androidId", androidId);
        }

        return jsonObject;
    }

}
