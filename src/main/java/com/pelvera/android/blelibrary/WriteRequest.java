package com.pelvera.android.blelibrary;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Writes a characteristic value, or turns on notifications of a characteristic (writing its
 * client configuration descriptor).
 */
public final class WriteRequest extends Request {
    WriteRequest(BleConnectionManager manager, Type type, BluetoothGattCharacteristic characteristic, byte[] value) {
        super(manager, type, characteristic, value);
    }

    @Override
    public WriteRequest done(SuccessCallback callback) {
        super.done(callback);
        return this;
    }

    @Override
    public WriteRequest fail(FailCallback callback) {
        super.fail(callback);
        return this;
    }
}
