/*
 * Receives Bluetooth LE scan callbacks, with the same three methods as the platform's ScanCallback
 * class, so they can be handled without subclassing it.
 */
package activitysupport;

import android.bluetooth.le.ScanResult;

import java.util.List;

public interface ScanListener {
    void onBatchScanResults(List<ScanResult> results);
    void onScanFailed(int errorCode);
    void onScanResult(int callbackType, ScanResult result);
}
