package com.pelvera.android.blelibrary;

import android.bluetooth.BluetoothDevice;

/** Told that a request completed. */
public interface SuccessCallback {
    void onRequestCompleted(BluetoothDevice device);
}
