package com.pelvera.android.blelibrary;

import android.bluetooth.BluetoothDevice;

/**
 * Connects to a device and discovers its services; it ends once the manager's GattCallback has
 * accepted them. With a timeout above 0 it fails with REASON_TIMEOUT after that many
 * milliseconds.
 */
public final class ConnectionRequest extends Request {
    final BluetoothDevice device;
    long timeout;

    ConnectionRequest(BleConnectionManager manager, BluetoothDevice device) {
        super(manager, Type.CONNECT, null, null);
        this.device = device;
    }

    public ConnectionRequest setTimeout(long timeout) {
        this.timeout = timeout;
        return this;
    }

    @Override
    public ConnectionRequest done(SuccessCallback callback) {
        super.done(callback);
        return this;
    }

    @Override
    public ConnectionRequest fail(FailCallback callback) {
        super.fail(callback);
        return this;
    }
}
