/*
 * Adds a value hook to Request: Request.notifySuccess feeds it the read's Data before the done
 * callback runs.
 */
package com.pelvera.android.blelibrary;

import android.bluetooth.BluetoothGattCharacteristic;

import bleexceptions.BluetoothDisabledException;
import bleexceptions.DeviceDisconnectedException;
import bleexceptions.InvalidRequestException;
import bleexceptions.RequestFailedException;

/**
 * Reads a characteristic; the value goes to the callback given with with() or await().
 */
public final class ReadRequest extends Request {
    ReadRequest(BleConnectionManager manager, BluetoothGattCharacteristic characteristic) {
        super(manager, Type.READ, characteristic, null);
    }

    public ReadRequest with(DataReceivedCallback callback) {
        // Runs on the main thread, and only when the read succeeds with data.
        valueCallback = callback;
        return this;
    }

    public void await(DataReceivedCallback callback) throws RequestFailedException, DeviceDisconnectedException,
            BluetoothDisabledException, InvalidRequestException, InterruptedException {
        // Set before await enqueues, so the callback runs before await returns.
        valueCallback = callback;
        await();
    }
}
