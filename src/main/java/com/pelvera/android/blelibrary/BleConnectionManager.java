/*
 * Callers build requests with the factory methods and queue them through Request.enqueue or await.
 * enqueue adds the request to a FIFO and posts next, which starts the head only when no request is
 * current. execute either completes a request at once or starts a GATT operation; the operation's
 * Android callback, posted to the main-thread handler, later calls complete. complete clears
 * current, notifies the request and calls next again, so each finished request pulls in the
 * following one. A CONNECT ends only after service discovery and the subclass's GattCallback
 * accepting the services, and a dropped link fails the current request or completes a pending
 * DISCONNECT.
 */
package com.pelvera.android.blelibrary;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one GATT connection to a Bluetooth LE device and carries out its requests one at a time,
 * in the order enqueued, on the main thread: connect (with service discovery), read, write,
 * enable notifications and disconnect. Notified values go to the characteristic's
 * ValueChangedCallback.
 */
@SuppressLint("MissingPermission")
public abstract class BleConnectionManager {
    private static final String TAG = "BleConnectionManager";
    /**
     * The standard Client Characteristic Configuration descriptor UUID; writing this descriptor
     * tells the peripheral to send notifications or indications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected final Context context;
    /**
     * Main-looper handler: every posted GATT callback, queue step and connect timeout runs here,
     * so current, gatt and connected change on one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<Request> queue = new ArrayDeque<>();
    /**
     * A concurrent map because onCharacteristicChanged reads it on whichever thread delivers GATT
     * callbacks, while setNotificationCallback may write to it from another thread.
     */
    private final Map<BluetoothGattCharacteristic, ValueChangedCallback> valueCallbacks = new ConcurrentHashMap<>();
    /**
     * The request in flight, or null when idle. While it is non-null, next starts nothing, so
     * complete or onDiscovered's failure path must clear it.
     */
    private Request current;
    private BluetoothGatt gatt;
    private BluetoothDevice device;
    private boolean connected;
    private boolean debugMode;

    /**
     * Only characteristic changes are handled where they arrive; every other callback is posted so
     * it runs in order with execute on the main thread.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            handler.post(() -> onStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            handler.post(() -> onDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // Taken before posting, so the Data carries the array the read produced rather than
            // whatever the characteristic holds when the lambda runs.
            final byte[] value = c.getValue();
            handler.post(() -> complete(status == BluetoothGatt.GATT_SUCCESS, status, new Data(value)));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            handler.post(() -> complete(status == BluetoothGatt.GATT_SUCCESS, status, null));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            handler.post(() -> complete(status == BluetoothGatt.GATT_SUCCESS, status, null));
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            // This is not posted: the value goes to the characteristic's callback on the
            // delivering thread, and a change on a characteristic with no registered callback is
            // dropped.
            final ValueChangedCallback callback = valueCallbacks.get(c);
            if (callback != null) {
                callback.notifyValueChanged(g.getDevice(), new Data(c.getValue()));
            }
        }
    };

    protected BleConnectionManager(Context context) {
        // Only the application context is held, and connectGatt later receives it.
        this.context = context.getApplicationContext();
    }

    /** The device type's part: service checks and first requests. */
    public abstract GattCallback getGattCallback();

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    private void log(String message) {
        if (debugMode) {
            Log.d(TAG, message);
        }
    }

    public BluetoothDevice getBluetoothDevice() {
        return device;
    }

    public boolean isConnected() {
        return connected;
    }

    public ConnectionRequest connect(BluetoothDevice device) {
        return new ConnectionRequest(this, device);
    }

    public Request disconnect() {
        return new Request(this, Request.Type.DISCONNECT, null, null);
    }

    public ReadRequest readCharacteristic(BluetoothGattCharacteristic characteristic) {
        return new ReadRequest(this, characteristic);
    }

    public WriteRequest writeCharacteristic(BluetoothGattCharacteristic characteristic, Data data) {
        return new WriteRequest(this, Request.Type.WRITE, characteristic, data == null ? null : data.getValue());
    }

    public WriteRequest writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        return new WriteRequest(this, Request.Type.WRITE, characteristic, value);
    }

    public WriteRequest enableNotifications(BluetoothGattCharacteristic characteristic) {
        return new WriteRequest(this, Request.Type.ENABLE_NOTIFICATIONS, characteristic, null);
    }

    public WriteRequest enableIndications(BluetoothGattCharacteristic characteristic) {
        return new WriteRequest(this, Request.Type.ENABLE_INDICATIONS, characteristic, null);
    }

    /** Where the characteristic's notifications go, from now on. */
    public ValueChangedCallback setNotificationCallback(BluetoothGattCharacteristic characteristic) {
        // Each call creates a new callback that replaces any earlier one for the same
        // characteristic. A null characteristic still gets a callback back, but it is never
        // registered and so receives nothing.
        final ValueChangedCallback callback = new ValueChangedCallback();
        if (characteristic != null) {
            valueCallbacks.put(characteristic, callback);
        }
        return callback;
    }

    /**
     * The post makes the request start on the main thread even when enqueue is called from a
     * worker thread, as await does.
     */
    synchronized void enqueue(Request request) {
        queue.add(request);
        handler.post(this::next);
    }

    /**
     * Returns early while a request is in flight, because complete calls next again once that
     * request ends.
     */
    private synchronized void next() {
        if (current != null) {
            return;
        }
        current = queue.poll();
        if (current != null) {
            execute(current);
        }
    }

    private void execute(final Request request) {
        log("Executing " + request.type);
        // Checked for every request, so with the adapter off or absent each queued request fails
        // with REASON_BLUETOOTH_DISABLED in turn.
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            complete(false, Request.REASON_BLUETOOTH_DISABLED, null);
            return;
        }
        switch (request.type) {
            case CONNECT: {
                final ConnectionRequest connection = (ConnectionRequest) request;
                // Reconnecting to the device already connected succeeds at once, without a new
                // GATT object. BluetoothDevice.equals compares addresses, so a different object
                // for the same device still matches.
                if (connected && gatt != null && connection.device.equals(device)) {
                    complete(true, BluetoothGatt.GATT_SUCCESS, null);
                    return;
                }
                // The previous GATT is closed and dropped before the new one is stored, so its
                // late callbacks fail the g != gatt checks and are ignored.
                closeGatt();
                device = connection.device;
                // autoConnect false requests a direct LE connection; the request ends later in
                // onStateChange or onDiscovered.
                gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                if (gatt == null) {
                    complete(false, Request.REASON_REQUEST_FAILED, null);
                } else if (connection.timeout > 0) {
                    // The timeout acts only if this connection is still current; once it has
                    // ended, the task finds another request or none and does nothing. Example:
                    // with setTimeout(5000) and no answer within 5 s, it closes the GATT and fails
                    // with REASON_TIMEOUT.
                    handler.postDelayed(() -> {
                        if (current == connection) {
                            closeGatt();
                            complete(false, Request.REASON_TIMEOUT, null);
                        }
                    }, connection.timeout);
                }
                return;
            }
            case DISCONNECT:
                // With nothing to disconnect, the GATT is still closed and the request succeeds at
                // once. Otherwise the request ends when onStateChange sees STATE_DISCONNECTED.
                if (gatt == null || !connected) {
                    closeGatt();
                    complete(true, BluetoothGatt.GATT_SUCCESS, null);
                } else {
                    gatt.disconnect();
                }
                return;
            default:
                break;
        }

        // Reads, writes and notification setup need a live link. connected becomes true on
        // STATE_CONNECTED, before discovery has finished.
        if (gatt == null || !connected) {
            complete(false, Request.REASON_DEVICE_DISCONNECTED, null);
            return;
        }
        final BluetoothGattCharacteristic characteristic = request.characteristic;
        if (characteristic == null) {
            complete(false, Request.REASON_NULL_ATTRIBUTE, null);
            return;
        }
        final boolean started;
        switch (request.type) {
            case READ:
                started = gatt.readCharacteristic(characteristic);
                break;
            case WRITE:
                // A null value is written as an empty array.
                characteristic.setValue(request.value == null ? new byte[0] : request.value);
                started = gatt.writeCharacteristic(characteristic);
                break;
            case ENABLE_NOTIFICATIONS:
            case ENABLE_INDICATIONS: {
                final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                // setCharacteristicNotification only turns on local delivery; the descriptor write
                // tells the device, and onDescriptorWrite then ends the request. A characteristic
                // without the descriptor fails here.
                if (!gatt.setCharacteristicNotification(characteristic, true) || descriptor == null) {
                    started = false;
                } else {
                    descriptor.setValue(request.type == Request.Type.ENABLE_INDICATIONS
                            ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                            : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    started = gatt.writeDescriptor(descriptor);
                }
                break;
            }
            default:
                started = false;
                break;
        }
        // When the operation started, the request stays current until its GATT callback calls
        // complete; only a refused start fails it here.
        if (!started) {
            complete(false, Request.REASON_REQUEST_FAILED, null);
        }
    }

    private void onStateChange(BluetoothGatt g, int status, int newState) {
        // Ignores callbacks from a GATT object that has already been closed and replaced.
        if (g != gatt) {
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            log("Connected, discovering services");
            connected = true;
            // If discovery cannot start, the disconnect leads into the STATE_DISCONNECTED branch,
            // which fails the CONNECT.
            if (!g.discoverServices()) {
                g.disconnect();
            }
            return;
        }
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            log("Disconnected, status " + status);
            final boolean wasConnected = connected;
            connected = false;
            // The GattCallback hears of invalidation only if the link had been up, not when a
            // connect attempt fails.
            if (wasConnected) {
                getGattCallback().onServicesInvalidated();
            }
            closeGatt();
            // closeGatt leaves current untouched, so the request in flight is still the one to
            // end.
            final Request request = current;
            if (request != null) {
                if (request.type == Request.Type.DISCONNECT) {
                    complete(true, BluetoothGatt.GATT_SUCCESS, null);
                } else {
                    // A CONNECT that drops with a non-success status s fails with s itself. Any
                    // other request, or a drop with GATT_SUCCESS, fails with
                    // REASON_DEVICE_DISCONNECTED.
                    complete(false, request.type == Request.Type.CONNECT && status != BluetoothGatt.GATT_SUCCESS
                            ? status : Request.REASON_DEVICE_DISCONNECTED, null);
                }
            }
        }
    }

    private void onDiscovered(BluetoothGatt g, int status) {
        // Discovery results count only for the current GATT while a CONNECT is waiting.
        if (g != gatt || current == null || current.type != Request.Type.CONNECT) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS || !getGattCallback().isRequiredServiceSupported(g)) {
            log("Required services not found");
            // current is cleared before disconnecting, so the later STATE_DISCONNECTED cannot
            // report this CONNECT a second time; next then starts the following request.
            final Request request = current;
            current = null;
            request.notifyFail(device, Request.REASON_DEVICE_NOT_SUPPORTED);
            g.disconnect();
            next();
            return;
        }
        // complete runs first, so the connect's callbacks and next happen before initialize queues
        // its own requests, which therefore go behind any requests already queued.
        complete(true, BluetoothGatt.GATT_SUCCESS, null);
        getGattCallback().initialize();
    }

    /**
     * Also clears connected, so every path that drops the GATT leaves isConnected false.
     */
    private void closeGatt() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        connected = false;
    }

    private void complete(boolean success, int status, Data data) {
        final Request request;
        // Taken and cleared under the same lock as next, so a late or duplicate completion finds
        // null and notifies nothing.
        synchronized (this) {
            request = current;
            current = null;
        }
        if (request != null) {
            // An exception thrown by a user callback is logged rather than propagated, so the
            // queue still advances.
            try {
                if (success) {
                    request.notifySuccess(device, data);
                } else {
                    request.notifyFail(device, status);
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "Request callback failed", e);
            }
        }
        // Called even when nothing was current, so a stray completion cannot leave the queue
        // stalled.
        next();
    }
}
