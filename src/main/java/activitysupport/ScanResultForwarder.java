/*
 * Adapts the platform's ScanCallback class to the ScanListener interface by passing each of the
 * three callbacks, arguments unchanged, to the listener given at construction.
 */
package activitysupport;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.List;

public final class ScanResultForwarder extends ScanCallback {

    public final ScanListener listener;

    /**
     * The listener is stored without a check, so a null listener makes every callback throw
     * NullPointerException.
     */
    public ScanResultForwarder(ScanListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBatchScanResults(List results) {
        listener.onBatchScanResults(results);
    }

    @Override
    public void onScanFailed(int errorCode) {
        listener.onScanFailed(errorCode);
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        listener.onScanResult(callbackType, result);
    }
}
