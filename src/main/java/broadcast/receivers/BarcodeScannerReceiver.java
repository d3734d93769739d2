package broadcast.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Plain stand-in for the built-in scanner of one rugged handheld (SNOPOW M9_LTE), the only device
 * on which the launcher powers it and a scan switches its mode: it keeps the power state and the
 * scan mode that were asked for, and receives no scans.
 */
public final class BarcodeScannerReceiver extends BroadcastReceiver {
    private static final String TAG = "BarcodeScannerReceiver";
    private static volatile boolean poweredOn;
    private static volatile String scanMode = "auto";

    public static void powerOnSnopow() {
        poweredOn = true;
        Log.d(TAG, "scanner power on");
    }

    public static void powerOffSnopow() {
        poweredOn = false;
        Log.d(TAG, "scanner power off");
    }

    public static boolean isPoweredOn() {
        return poweredOn;
    }

    /**
     * "manual" scans on the trigger only; target is the field that gets the result (may be null).
     */
    public static void setScanMode(final String mode, final Object target) {
        scanMode = mode;
        Log.d(TAG, "scan mode " + mode);
    }

    /**
     * Asks the built-in scanner for one scan in the given mode; callback would get the code. The
     * stand-in keeps the mode and delivers nothing.
     */
    public static void startScan(final String mode, final Object callback) {
        setScanMode(mode, callback);
    }

    public static String getScanMode() {
        return scanMode;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
}
