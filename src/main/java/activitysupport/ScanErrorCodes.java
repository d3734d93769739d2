/*
 * Maps the error code that ScanCallback.onScanFailed reports to a one-line English message
 * starting with "Scan failed:", so callers can show or log it without checking codes themselves.
 */
package activitysupport;

import android.bluetooth.le.ScanCallback;

/**
 * Describes the error codes that a BLE scan reports through ScanCallback.onScanFailed.
 */
public final class ScanErrorCodes {
    private ScanErrorCodes() {
    }

    /**
     * A code that matches none of the six ScanCallback constants reaches the default, which
     * appends the raw number, so 42 gives "Scan failed: unknown error 42".
     */
    public static String getDescription(int errorCode) {
        switch (errorCode) {
            case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                return "Scan failed: a scan with the same settings is already started";
            case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                return "Scan failed: the application cannot be registered";
            case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                return "Scan failed: internal error";
            case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                return "Scan failed: power optimized scan is not supported";
            case ScanCallback.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES:
                return "Scan failed: out of hardware resources";
            case ScanCallback.SCAN_FAILED_SCANNING_TOO_FREQUENTLY:
                return "Scan failed: scanning too frequently";
            default:
                return "Scan failed: unknown error " + errorCode;
        }
    }
}
