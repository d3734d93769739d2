/*
 * Parses a 24-character license string from an ini file into numeric parts and pairs it with the
 * device identifier and an operation-id length. Construction fails at once if the license is
 * missing or has the wrong length. TrackingTarget reads these values when it builds row ids and
 * replica statements.
 */
package app.tracking;

import android.content.Context;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

import utils.IniFile;
import utils.NumberUtils;

public final class LicenseInfo {
    public final int licenseNumber;
    public final String pin;
    public final String deviceId;
    public final int mid;
    public final int operIdLength;

    public LicenseInfo(final Context context, final IniFile ifhLicense) {

        if (ifhLicense == null) {
            throw new NullPointerException("ifhLicense == null");
        }

        String tmp;
        tmp = ifhLicense.getValue("license");

        if (TextUtils.isEmpty(tmp)) {
            throw new NullPointerException("sLicenseNumber == null");
        }

        if (tmp.length() != 24) {
            throw new IllegalArgumentException("sLicenseNumber.length() != 24");
        }

        this.deviceId = Utils.getDeviceIdentifier(context);
        this.pin = tmp;
        // Characters 18 to 21 give mid, and characters 22 and 23 give licenseNumber. A string
        // ending in 012345 yields "0123", which parses to 123, and "45", which parses to 45.
        // Non-digits throw NumberFormatException.
        this.mid = Integer.parseInt(tmp.substring(18, 22));
        this.licenseNumber = Integer.parseInt(tmp.substring(22, 24));
        // 100 is the default handed to NumberUtils.parseInt for the OperIdLength key.
        this.operIdLength = NumberUtils.parseInt(ifhLicense.getValue("OperIdLength"), 100);
    }

    /**
     * getPin returns the two-digit licenseNumber, while getLicenseNumber returns the full
     * 24-character pin string. TrackingTarget passes the first to generateRowId and writes the
     * second into the LICENSE column.
     */
    public int getPin() {
        return licenseNumber;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getLicenseNumber() {
        return pin;
    }

    public int getMid() {
        return mid;
    }

    public int getOperIdLength() {
        return operIdLength;
    }
}
