/*
 * A request holds its type and target, the callbacks set by the fluent setters, and a one-shot
 * latch. The manager ends it through notifySuccess or notifyFail, which run the callbacks and then
 * release the latch. await then wakes and turns the stored status into an exception.
 */
package com.pelvera.android.blelibrary;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.concurrent.CountDownLatch;

import bleexceptions.BluetoothDisabledException;
import bleexceptions.DeviceDisconnectedException;
import bleexceptions.InvalidRequestException;
import bleexceptions.RequestFailedException;

/**
 * One operation on a device, carried out in turn by its BleConnectionManager once enqueued. The
 * caller either registers done/fail callbacks and enqueues it, or waits for it with await.
 */
public class Request {
    /**
     * The REASON_ codes are negative, so they never collide with the non-negative GATT status
     * values carried in the same int.
     */
    public static final int REASON_DEVICE_DISCONNECTED = -1;
    public static final int REASON_NULL_ATTRIBUTE = -3;
    public static final int REASON_REQUEST_FAILED = -4;
    public static final int REASON_TIMEOUT = -5;
    public static final int REASON_DEVICE_NOT_SUPPORTED = -6;
    public static final int REASON_BLUETOOTH_DISABLED = -100;

    enum Type {
        CONNECT,
        DISCONNECT,
        READ,
        WRITE,
        ENABLE_NOTIFICATIONS,
        ENABLE_INDICATIONS
    }

    final BleConnectionManager manager;
    final Type type;
    final BluetoothGattCharacteristic characteristic;
    final byte[] value;

    /**
     * Counted down when the request ends, by notifySuccess or by notifyFail.
     */
    private final CountDownLatch latch = new CountDownLatch(1);
    private SuccessCallback successCallback;
    private FailCallback failCallback;
    DataReceivedCallback valueCallback;
    /**
     * Volatile because both are written on the main thread and read by the thread blocked in
     * await.
     */
    private volatile boolean succeeded;
    private volatile int status;

    Request(BleConnectionManager manager, Type type, BluetoothGattCharacteristic characteristic, byte[] value) {
        this.manager = manager;
        this.type = type;
        this.characteristic = characteristic;
        this.value = value;
    }

    public Request done(SuccessCallback callback) {
        successCallback = callback;
        return this;
    }

    public Request fail(FailCallback callback) {
        failCallback = callback;
        return this;
    }

    public void enqueue() {
        manager.enqueue(this);
    }

    /**
     * Enqueues the request and blocks until it ends. It must not be called on the main thread,
     * where the requests are carried out.
     */
    public void await() throws RequestFailedException, DeviceDisconnectedException, BluetoothDisabledException,
            InvalidRequestException, InterruptedException {
        enqueue();
        // Waits with no limit of its own; a ConnectionRequest with a timeout still ends through
        // the manager.
        latch.await();
        if (succeeded) {
            return;
        }
        // REASON_TIMEOUT, REASON_REQUEST_FAILED and every GATT status fall through to
        // RequestFailedException carrying that status.
        switch (status) {
            case REASON_DEVICE_DISCONNECTED:
                throw new DeviceDisconnectedException();
            case REASON_BLUETOOTH_DISABLED:
                throw new BluetoothDisabledException();
            case REASON_NULL_ATTRIBUTE:
            case REASON_DEVICE_NOT_SUPPORTED:
                throw new InvalidRequestException();
            default:
                throw new RequestFailedException(status);
        }
    }

    void notifySuccess(BluetoothDevice device, Data data) {
        succeeded = true;
        try {
            // Writes and the other non-read requests pass null data, so only reads reach
            // valueCallback.
            if (valueCallback != null && data != null) {
                valueCallback.onDataReceived(device, data);
            }
            if (successCallback != null) {
                successCallback.onRequestCompleted(device);
            }
        } finally {
            // Done in finally so that await still returns when a callback throws.
            latch.countDown();
        }
    }

    void notifyFail(BluetoothDevice device, int status) {
        this.status = status;
        try {
            if (failCallback != null) {
                failCallback.onRequestFailed(device, status);
            }
        } finally {
            latch.countDown();
        }
    }
}
