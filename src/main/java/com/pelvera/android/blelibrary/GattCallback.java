package com.pelvera.android.blelibrary;

import android.bluetooth.BluetoothGatt;

/**
 * What a device type adds to its BleConnectionManager: checks that the device offers the needed
 * services (and keeps their characteristics), queues the first requests once connected, and
 * forgets the characteristics when the link drops.
 */
public abstract class GattCallback {
    private final BleConnectionManager manager;

    protected GattCallback(BleConnectionManager manager) {
        this.manager = manager;
    }

    public BleConnectionManager getManager() {
        return manager;
    }

    /** Whether the discovered services are the ones this device type needs. */
    protected abstract boolean isRequiredServiceSupported(BluetoothGatt gatt);

    /** Queues the requests that make the device ready, such as turning on notifications. */
    protected void initialize() {
    }

    /** The link dropped: the characteristics kept are no longer valid. */
    protected abstract void onServicesInvalidated();
}
