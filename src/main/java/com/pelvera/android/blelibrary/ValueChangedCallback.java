/*
 * The manager calls notifyValueChanged straight from the GATT callback, not on the main thread.
 */
package com.pelvera.android.blelibrary;

import android.bluetooth.BluetoothDevice;

/**
 * Where the notifications of one characteristic go.
 */
public final class ValueChangedCallback {
    private DataReceivedCallback callback;

    public ValueChangedCallback with(DataReceivedCallback callback) {
        this.callback = callback;
        return this;
    }

    void notifyValueChanged(BluetoothDevice device, Data data) {
        // Read once, so a concurrent with() cannot change the target between the check and the
        // call.
        final DataReceivedCallback target = callback;
        if (target != null) {
            target.onDataReceived(device, data);
        }
    }
}
