/*
 * Gives JavaScript a serial-style link over BLE: scripts connect to a device by MAC address, scan
 * for nearby devices, write text or single bytes, read text or integers, and subscribe to
 * characteristic notifications, all through the one BleUartClient built in the constructor. Before
 * doing any Bluetooth work, connect and startLeScan call enableBluetooth, which blocks until the
 * adapter reports enabled. Scan results reach the script through invokeCallback, which sets the
 * global "self" to the object captured when the scan started. Connect and notification callbacks
 * go straight to XOneJavascript.callObject. Exceptions raised inside connect and scan callbacks go
 * to handleError rather than back to the caller.
 */
package com.pelvera.android.script.runtimeobjects;

import app.script.ScriptObjectUtils;

import bleexceptions.BluetoothDisabledException;
import bleexceptions.DeviceDisconnectedException;
import bleexceptions.InvalidRequestException;
import bleexceptions.RequestFailedException;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.pelvera.android.blelibrary.BleConnectionManager;
import com.pelvera.android.blelibrary.ConnectionRequest;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;

import utils.NumberUtils;
import utils.StringUtils;

import errors.ExceptionWrapper;

import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.NativeObject;

import activitysupport.AppContext;
import activitysupport.ErrorReporter;
import activitysupport.ExecutionContext;
import activitysupport.NamedNode;
import activitysupport.ScreenController;

import app.ble.BleUartClient;

/**
 * Script-visible serial port over BLE. Each instance owns one BleUartClient and is its own
 * LeScanCallback, so scans start and stop with this. Only one scan callback is held, and a later
 * startLeScan replaces it.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
@ScriptAllowed
@Keep
@SuppressLint({"MissingPermission"})
public final class BleSerialPort extends BaseFunction implements IRuntimeObject, BluetoothAdapter.LeScanCallback {

    // Used by connect when neither the options object nor a second positional argument supplies a
    // timeout; it is passed unchanged to ConnectionRequest.setTimeout.
    private static final long DEFAULT_CONNECT_TIMEOUT = 10_000;

    private final static String TAG = "BleSerialPort";

    private final Context context;
    private final BluetoothAdapter btAdapter;
    // Shared by connect, disconnect, write, the reads and notifications, so all of them act on the
    // same connection.
    private final BleUartClient bleTelitManager;

    // Starts true in the constructor and is forwarded to the client whenever setDebugMode changes
    // it, so both log together.
    private boolean bDebugMode;
    // Replaced by each startLeScan; onLeScan does nothing while it is null.
    private Object jsScanCallback;
    // Captured when a scan starts and installed as the global "self" only while a scan callback
    // runs.
    private IXoneObject selfObject;
    // Latest scan timer; a new startLeScan interrupts it so an older timer cannot stop the newer
    // scan.
    private Thread scanTimeoutThread;

    public BleSerialPort(Context context) {
        super();

        // BLE API only present from Android 4.3+
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Thrown before the adapter or client is touched, so no half-built instance exists on
            // older devices.
            throw new UnsupportedOperationException("BleSerialPort is not available on API levels below 18 (Android 4.3)");
        }

        // The application context is kept because getApp casts this same object to AppContext.
        this.context = context.getApplicationContext();
        this.bDebugMode = true;

        btAdapter = Utils.getBluetoothAdapter();
        bleTelitManager = new BleUartClient(this.context);
        bleTelitManager.setDebugMode(this.bDebugMode);

        XOneJavascript.addFunctions(this);
    }

    public Context getContext() {
        return context;
    }

    public boolean isDebugMode() {
        return bDebugMode;
    }

    // If s is null, text empty or bDebugMode false do nothing.
    private void DebugLog(CharSequence s) {
        if (TextUtils.isEmpty(s)) {
            return;
        }

        if (isDebugMode()) {
            Utils.logInfo(TAG, s);
        }
    }

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Invoking the object from script yields a fresh instance with its own client and scan
        // state, sharing only the application context.
        return new BleSerialPort(context);
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    @Override
    public ExecutionContext getScope() {
        // The VBScript entry points below all throw, so this object can only be driven from
        // JavaScript.
        throw new UnsupportedOperationException(getName() + " is not available on VBScript");
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public Object GetPropertyManager(String name, Object[] args) {
        throw new UnsupportedOperationException(getName() + " is not available on VBScript");
    }

    @Override
    public NamedNode GetTypeInfo(String name) {
        throw new UnsupportedOperationException(getName() + " is not available on VBScript");
    }

    @Override
    public Object Invoke(String name, int type, Object[] args) {
        throw new UnsupportedOperationException(getName() + " is not available on VBScript");
    }

    @ScriptAllowed
    public void connect(Object... args) {
        Utils.checkArgsNotNull("Connect", args);
        Utils.checkArgRange("Connect", args,1, 4);

        String macAddress;
        long timeout;

        Object onConnectedCallback = null;
        Object onErrorCallback = null;
        // Two forms: a NativeObject carrying macAddress, timeout, onConnected and onError, or positional
        // (mac, timeout). The positional form never sets callbacks, so it always blocks, and any
        // third or fourth argument is ignored.
        Object objArg = args[0];

        // Check for options object syntax
        if (objArg instanceof NativeObject) {
            NativeObject jsoInfo = (NativeObject) objArg;
            // A missing macAddress becomes null and is rejected by the empty check below.
            macAddress = ScriptObjectUtils.getString(jsoInfo, "macAddress", null);
            timeout = ScriptObjectUtils.getLong(jsoInfo, "timeout", DEFAULT_CONNECT_TIMEOUT);
            onConnectedCallback = ScriptObjectUtils.getValue(jsoInfo, "onConnected", null);
            onErrorCallback = ScriptObjectUtils.getValue(jsoInfo, "onError", null);
        } else {
            macAddress = StringUtils.asString(objArg, null);
            // Positional example: connect("AA:BB:CC:DD:EE:FF") uses DEFAULT_CONNECT_TIMEOUT, and
            // connect(mac, "x") does too if asLong cannot convert "x".
            timeout = (args.length > 1 ? NumberUtils.asLong(args[1], DEFAULT_CONNECT_TIMEOUT) : DEFAULT_CONNECT_TIMEOUT);
        }

        if (TextUtils.isEmpty(macAddress)) {
            throw new IllegalArgumentException("Connect" + "(): Empty MAC address");
        }

        enableBluetooth("Connect");

        // Android's getRemoteDevice rejects a malformed address with IllegalArgumentException,
        // which reaches the script unchanged.
        BluetoothDevice btDevice = btAdapter.getRemoteDevice(macAddress);
        ConnectionRequest preparedConnection = bleTelitManager.connect(btDevice);
        preparedConnection.setTimeout(timeout);
        // Async mode needs both callbacks; if only onConnected or only onError is given, the call
        // blocks and neither callback is ever run.
        if (onConnectedCallback != null && onErrorCallback != null) {

            Object finalOnConnectedCallback = onConnectedCallback;
            preparedConnection.done((device) -> {
                // The success callback is called with no arguments; any exception it throws is
                // reported through handleError.
                onConnectRequestCompleted(finalOnConnectedCallback);
            });

            Object finalOnErrorCallback = onErrorCallback;
            preparedConnection.fail((device, reason) -> {
                // The failure reason code is the callback's only argument.
                onConnectRequestFailed(finalOnErrorCallback, reason);
            });

            preparedConnection.enqueue();
        }
        else {
            try {
                // Blocks the calling script thread until the connection succeeds or fails; checked
                // failures are wrapped and rethrown to the script.
                preparedConnection.await();
            } catch (RequestFailedException | DeviceDisconnectedException | BluetoothDisabledException | InvalidRequestException |
                     InterruptedException e) {
                throw ExceptionWrapper.wrap(e);
            }
        }
    }

    @ScriptAllowed
    public void disconnect() {
        BleConnectionManager client = bleTelitManager;
        if (client != null) {
            // Queued without waiting, so disconnect returns before the link is actually closed.
            client
                    .disconnect()
                    .enqueue();
        }
    }

    // Returns only once the adapter reports enabled, polling every 500 ms and re-requesting enable
    // each round with no upper bound; an interrupt during the wait is wrapped and rethrown.
    private void enableBluetooth(String fname) {
        if (!btAdapter.isEnabled()) {
            DebugLog("Bluetooth is not enabled. Trying to enable it now");

            if (!btAdapter.enable()) {
                // Only an immediate refusal of the enable request fails here; a request that is
                // accepted but slow falls through to the polling loop.
                throw new IllegalStateException(fname + "(): Cannot enable bluetooth adapter");
            }
        }

        while (!btAdapter.isEnabled()) {
            DebugLog("Sleeping for 500 ms until adapter is enabled");

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw ExceptionWrapper.wrap(e);
            }

            btAdapter.enable();
        }
    }

    private AppContext getApp() {
        return (AppContext) context.getApplicationContext();
    }

    private ScreenController getLastEditView() {
        ScreenController manager = (ScreenController) getApp().getFragmentManager();
        // A destroyed controller counts as absent so handleError falls back to printing the stack
        // trace; the controller is used as an ErrorReporter there.
        return (manager != null && !manager.isDestroyed()) ? manager : null;
    }

    private IXoneObject getSelfObject() {
        // find the value of "self"
        ScriptableObject jsThis = XOneJavascript.getGlobalScope();
        if (jsThis == null) {
            return null;
        }

        Object jsSelf = jsThis.get("self");
        // Any global "self" that is not an IXoneObject is treated as none.
        return jsSelf instanceof IXoneObject ? (IXoneObject) jsSelf : null;
    }

    public void handleError(Throwable t) {
        if (t == null) {
            return;
        }

        ErrorReporter reporter = getLastEditView();
        if (reporter != null) {
            reporter.showError(t);
        } else {
            t.printStackTrace();
        }
    }

    // Without a global scope the callback runs as is; otherwise "self" is swapped in for the call
    // and restored in finally, even if the callback throws.
    public void invokeCallback(Object jsCallback, Object... jsArgs) {
        if (jsCallback == null) {
            return;
        }

        final ScriptableObject jsThis = XOneJavascript.getGlobalScope();
        if (jsThis == null) {
            XOneJavascript.callObject(jsCallback, jsArgs);
            return;
        }

        Object self = ScriptableObject.getProperty(jsThis, "self");
        ScriptableObject.putProperty(jsThis, "self", selfObject);

        try {
            XOneJavascript.callObject(jsCallback, jsArgs);
        } finally {
            ScriptableObject.putProperty(jsThis, "self", self);
        }
    }

    private void onConnectRequestCompleted(Object onConnectedCallback) {
        try {
            // Exceptions from the script are reported here instead of escaping into the client's
            // completion handler.
            XOneJavascript.callObject(onConnectedCallback);
        } catch (Exception e) {
            handleError(e);
        }
    }

    private void onConnectRequestFailed(Object onErrorCallback, int reason) {
        try {
            XOneJavascript.callObject(onErrorCallback, reason);
        } catch (Exception e) {
            handleError(e);
        }
    }

    @SuppressLint("MissingPermission")
    private void doScanThread(long timeout) {
        Thread.currentThread().setName("ScanTimeoutThread");
        try {
            // Sleeps for the timeout in milliseconds, then stops the scan; being interrupted by a
            // newer startLeScan ends the thread without stopping anything.
            Thread.sleep(timeout);
            getBluetoothAdapter().stopLeScan(this);
        } catch (InterruptedException ie) {
            // Do nothing
        } catch (Exception e) {
            handleError(e);
        }
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return btAdapter;
    }

    @ScriptAllowed
    public void setDebugMode(Object... args) {
        Utils.checkArgsNotNull("SetDebugMode", args);
        Utils.checkArgCount("SetDebugMode", args, 1);

        // Any value StringUtils.asBoolean accepts sets the flag, not only a real boolean.
        this.bDebugMode = StringUtils.asBoolean(args[0]);
        BleConnectionManager client = bleTelitManager;
        if (client != null) {
            client.setDebugMode(this.bDebugMode);
        }
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return TAG;
    }

    @ScriptAllowed
    public void startLeScan(Object... args) {
        Utils.checkArgsNotNull("StartLeScan", args);
        Utils.checkArgRange("StartLeScan", args,1, 2);

        // Two forms: an options object with callback and timeout, or positional (callback,
        // timeout); a missing timeout is 0.
        long timeout = 0;
        Object objArg = args[0];

        // Check for options object syntax
        if (objArg instanceof NativeObject) {
            jsScanCallback = ScriptObjectUtils.getValue((NativeObject) objArg, "callback", null);
            timeout = ScriptObjectUtils.getLong((NativeObject) objArg, "timeout", 0);
        } else {
            jsScanCallback = objArg;
            timeout = (args.length > 1 ? NumberUtils.asLong(args[1], 0) : 0);
        }

        if (jsScanCallback == null) {
            throw new IllegalArgumentException("StartLeScan" + "(): Empty scan callback argument");
        }

        enableBluetooth("StartLeScan");

        // Captured before the scan starts, so every result callback of this scan sees the "self"
        // in force at this call.
        selfObject = getSelfObject();

        // If the scan cannot start, this throws before the old timer is interrupted, so that timer
        // keeps running.
        if (!btAdapter.startLeScan(this)) {
            throw new IllegalStateException("StartLeScan" + "(): Could not start BLE scan");
        }

        if (scanTimeoutThread != null) {
            scanTimeoutThread.interrupt();
        }

        // A timeout of 0 or below starts no timer, and the scan runs until a device is found or
        // stopLeScan is called; {callback: f, timeout: 5000} stops it after 5000 ms.
        if (timeout > 0) {
            final long finalTimeout = timeout;
            scanTimeoutThread = new Thread(() -> doScanThread(finalTimeout));
            scanTimeoutThread.start();
        }
    }

    @ScriptAllowed
    public void stopLeScan(Object... ignore) {
        btAdapter.stopLeScan(this);
    }

    // LeScanCallback implementation when using scanning for devices
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (jsScanCallback == null) {
            return;
        }

        try {
            String devName = device.getName();
            String devAddress = device.getAddress();

            // Null name and address become "" so the script always receives two strings.
            if (devName == null) {
                devName = "";
            }

            if (devAddress == null) {
                devAddress = "";
            }
            invokeCallback(jsScanCallback, devName, devAddress);
            // Stops the scan once a device has been delivered, so each scan normally reports a
            // single device; callback errors still go to handleError.
            getBluetoothAdapter().stopLeScan(this);
        } catch (Exception e) {
            handleError(e);
        }
    }

    @ScriptAllowed
    public void write(Object... args) {
        Utils.checkArgsNotNull("Write", args);
        Utils.checkArgCount("Write", args, 1);
        writeValue(args[0]);
    }

    private void writeValue(Object objValue) {
        // Text is written as a string and numbers as one value through intValue (3.7 becomes 3);
        // any other type writes nothing.
        if (objValue instanceof CharSequence) {
            bleTelitManager.writeText(objValue.toString());
        } else if (objValue instanceof Number) {
            bleTelitManager.writeByte(((Number) objValue).intValue());
        }
    }

    @ScriptAllowed
    public String readString(Object... args) {
        Utils.checkArgRange("ReadString", args, 0, 2);
        // The first argument, or null when absent, is passed through as the device id.
        Object devID = Utils.getRawArg(args, 0, null);
        String str;
        str = bleTelitManager.readText(devID);
        if (str == null) {
            return "";
        }

        // Strips one trailing CRLF only: "OK\r\n" becomes "OK", while "OK\n" is returned
        // unchanged; a null read gives "".
        return str.endsWith("\r\n") ? str.substring(0, str.length() - 2) : str;
    }

    @ScriptAllowed
    public int readUint8(Object... args) {
        Utils.checkArgRange("ReadUint8", args, 0, 2);
        Object devID;
        devID = Utils.getRawArg(args, 0, null);
        // The value comes straight from the client's readInt with no range check here.
        return bleTelitManager.readInt(devID);
    }

    @ScriptAllowed
    public void setNotificationCallback(Object... args) {
        // Takes exactly two arguments, a characteristic UUID string and a callback; Bluetooth is
        // not switched on here.
        Utils.checkArgCount("SetNotificationCallback", args, 2);

        String strUUID = StringUtils.asString(args[0], null);
        Object onDataReceived = args[1];

        if (TextUtils.isEmpty(strUUID)) {
            throw new IllegalArgumentException("SetNotificationCallback" + "(): Empty UUID argument");
        }

        if (onDataReceived == null) {
            throw new IllegalArgumentException("SetNotificationCallback" + "(): Empty callback argument");
        }

        Map<String, BluetoothGattCharacteristic> mapGattCharacteristics = bleTelitManager.getCharacteristicMap();
        // The UUID string must match a key of the client's characteristic map exactly; no case
        // change is applied.
        BluetoothGattCharacteristic characteristic = mapGattCharacteristics.get(strUUID);
        if (characteristic == null) {
            throw ExceptionWrapper.create(("SetNotificationCallback" + "(): Gatt characteristic not found"));
        }

        bleTelitManager.setNotificationCallback(characteristic)
                .with((device, value) -> {
                    // Each notification is decoded as a string from offset 0, null becoming "";
                    // unlike the connect callbacks, errors from the script are not caught here.
                    String strValue = value.getStringValue(0);
                    if (strValue == null) {
                        strValue = "";
                    }
                    XOneJavascript.callObject(onDataReceived, strValue);
                });

        bleTelitManager.enableNotifications(characteristic).enqueue();
    }
}
