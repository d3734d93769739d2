package com.pelvera.android.blelibrary;

import android.bluetooth.BluetoothDevice;

/** Told that a request failed, with its status (a GATT status or one of Request's REASON_ codes). */
public interface FailCallback {
    void onRequestFailed(BluetoothDevice device, int status);
}
