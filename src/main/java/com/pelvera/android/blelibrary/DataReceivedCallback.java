package com.pelvera.android.blelibrary;

import android.bluetooth.BluetoothDevice;

/** Gets a value read or notified from a device. */
public interface DataReceivedCallback {
    void onDataReceived(BluetoothDevice device, Data data);
}
