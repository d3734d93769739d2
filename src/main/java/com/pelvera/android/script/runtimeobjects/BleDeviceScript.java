/*
 * Wraps one Bluetooth LE device found by a scan for scripts. It keeps the scan data, opens a GATT
 * connection on request and turns GATT events into calls of script callbacks. A script calls
 * connect with an object holding callbacks. The device's GATT events come back through a
 * GattCallbackForwarder into the GattEventListener methods here, which pass results to the stored
 * callbacks through invokeCallback. The open handle, the callback fields, resultFormat and
 * discoveryPending are shared between the script-facing calls and those events. connect must run
 * first, because discoverServices, readCharacteristic and writeCharacteristic throw while no
 * handle is set, and each such call replaces the callbacks an earlier call stored.
 */
package com.pelvera.android.script.runtimeobjects;

import app.script.JsUtils;
import app.script.ScriptConverters;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.text.TextUtils;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.typedarrays.NativeArrayBufferView;
import org.mozilla.javascript.typedarrays.NativeInt8Array;
import org.mozilla.javascript.NativeObject;

import activitysupport.ErrorReporter;
import activitysupport.Modes;
import activitysupport.GattCodes;
import activitysupport.ExecutionContext;
import activitysupport.NamedNode;
import activitysupport.ScreenController;
import activitysupport.AppContext;
import activitysupport.GattCallbackForwarder;
import activitysupport.GattEventListener;

import typeinfo.FunctionInfoBuilder;

@ScriptAllowed
public final class BleDeviceScript extends BaseFunction implements IRuntimeObject, GattEventListener
{
    /**
     * Always the application context, taken in both constructors; getApp casts it to AppContext.
     */
    public final Context context;
    public final BleManager bleManager;
    public final BluetoothDevice device;
    public final int rssi;
    /**
     * Raw advertisement bytes, never null: an absent record is stored as an empty array, so
     * getScanRecord and toString need no null check.
     */
    public final byte[] scanRecord;
    /**
     * Current connection handle. It is null before connect, after disconnect, and after a
     * disconnected event for this same handle. It is set by connect and again on each connected
     * event.
     */
    public BluetoothGatt gatt;
    /**
     * Taken from the connect parameters, default true. When true, the connect callback is held
     * back until service discovery completes.
     */
    public boolean autoDiscoverServices;

    /**
     * UUID strings of the services found by the last discovery, replaced whole by
     * onServicesDiscovered; null until the first discovery.
     */
    public List<String> services;

    public BleDeviceScript(Context context, BleManager bleManager, BluetoothDevice device, int rssi, byte[] scanRecord)
    {
        this.context = context.getApplicationContext();
        this.bleManager = bleManager;
        this.device = device;
        this.rssi = rssi;

        if (scanRecord != null)
            this.scanRecord = scanRecord;
        else
            this.scanRecord = new byte[0];

        // Runs last, after every final field is assigned, so the object handed over is fully
        // built.
        XOneJavascript.addFunctions(this);
    }

    /**
     * Fills the same fields as the other constructor from a scan result: its device, signal
     * strength and record bytes.
     */
    @SuppressWarnings("unused")
    public BleDeviceScript(Context context, BleManager bleManager, ScanResult result)
    {
        this.context = context.getApplicationContext();
        this.bleManager = bleManager;

        this.device = result.getDevice();
        this.rssi = result.getRssi();

        ScanRecord scanRecord = result.getScanRecord();
        if (scanRecord != null)
            this.scanRecord = scanRecord.getBytes();
        else
            this.scanRecord = new byte[0];

        XOneJavascript.addFunctions(this);
    }

    /**
     * Forwards to the manager's log and drops null or empty text.
     */
    private void DebugLog(CharSequence cs)
    {
        if (TextUtils.isEmpty(cs))
            return;

        this.bleManager.DebugLog(cs);
    }

    /**
     * Decodes the characteristic's cached value by format name, always from offset 0. A null,
     * empty or unknown format falls through to string. The integer formats use the platform's
     * little-endian decoding: for uint16 the bytes 0x34 0x12 give 0x1234, that is 4660. For the
     * byte 0xFF, sint8 gives -1 where uint8 gives 255. buffer returns the raw byte array
     * unchanged.
     */
    public static Object parseCharacteristicValue(BluetoothGattCharacteristic ch, String resultFormat)
    {
        if (TextUtils.isEmpty(resultFormat))
            resultFormat = "string";

        switch (resultFormat)
        {
            case "uint8":
                return ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

            case "sint8":
                return ch.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 0);

            case "uint16":
                return ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);

            case "sint16":
                return ch.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 0);

            case "uint32":
                return ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);

            case "sint32":
                return ch.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, 0);

            case "float":
                return ch.getFloatValue(BluetoothGattCharacteristic.FORMAT_FLOAT, 0);

            case "sfloat":
                return ch.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, 0);

            case "buffer":
                return ch.getValue();

            case "string":
            default:
                return ch.getStringValue(0);
        }
    }

    private AppContext getApp()
    {
        return (AppContext)this.context.getApplicationContext();
    }

    /**
     * Captured by connect from the global self. While each callback runs it is installed as self,
     * so callbacks fired later by GATT events see the object that was current at connect time.
     */
    public IXoneObject selfObject;

    /**
     * Calls a stored script callback with args. A null callback does nothing, so every optional
     * callback may be left out. Without a global scope the call runs with no swap of self.
     */
    private void invokeCallback(Object callback, Object... args)
    {
        if (callback == null)
            return;

        ScriptableObject globalScope = XOneJavascript.getGlobalScope();

        if (globalScope == null)
            XOneJavascript.callObject(callback, args);
        else
        {
            // Expose the object that was "self" at connect time while the callback runs
            Object existingSelf = ScriptableObject.getProperty(globalScope, "self");
            ScriptableObject.putProperty(globalScope, "self", this.selfObject);

            try
            {
                XOneJavascript.callObject(callback, args);
            }
            finally
            {
                // Sits in finally, so the earlier self comes back even when the callback throws;
                // the exception still propagates to the caller of invokeCallback.
                ScriptableObject.putProperty(globalScope, "self", existingSelf);
            }
        }
    }

    /**
     * Script callbacks from connect's parameter object; any of them may be null. errorCallback
     * receives only exceptions raised while handling connection state events.
     */
    public Object connectCallback;
    public Object disconnectCallback;
    public Object errorCallback;

    @ScriptAllowed
    public BleDeviceScript connect(Object... args)
    {
        // Checks the argument count against 1. args[0] is then cast to a script object, and the
        // cast throws for any other value.
        Utils.checkArgCount("Connect", args, 1);

        NativeObject params = (NativeObject)args[0];
        this.connectCallback = JsUtils.getValue(params, "onConnected", null);
        this.disconnectCallback = JsUtils.getValue(params, "onDisconnected", null);
        this.errorCallback = JsUtils.getValue(params, "onError", null);
        this.autoDiscoverServices = JsUtils.getBoolean(params, "discoverServices", true);

        // Closes any earlier handle before opening a new one, so repeated connect calls leave only
        // the newest connection held here.
        if (this.gatt != null)
            this.gatt.close();
        // autoConnect is false, so the platform makes a direct connection attempt. Events arrive
        // at the forwarder, which passes them to this object's listener methods.
        this.gatt = this.device.connectGatt(this.context, false, new GattCallbackForwarder(this));
        // May store null when there is no global scope or when self is not an IXoneObject.
        this.selfObject = getSelfObject();

        return this;
    }

    /**
     * Asks the handle to disconnect and drops the reference at once; the handle itself is closed
     * in onConnectionStateChange when the disconnected event arrives. While not connected it does
     * nothing.
     */
    @ScriptAllowed
    public BleDeviceScript disconnect()
    {
        if (this.gatt == null)
            return this;

        this.gatt.disconnect();
        this.gatt = null;

        return this;
    }

    /**
     * Set when a connected event started automatic discovery. onServicesDiscovered then runs the
     * connect callback instead of the services callback, and clears the flag.
     */
    public boolean discoveryPending;
    public Object servicesDiscoveredCallback;

    @ScriptAllowed
    public BleDeviceScript discoverServices(Object... args)
    {
        final String methodName = "DiscoverServices";
        Utils.checkArgCount(methodName, args, 1);

        NativeObject params = (NativeObject)args[0];
        // Unlike the callbacks in connect, this one is required.
        this.servicesDiscoveredCallback = JsUtils.getValueOrNull(params, "onServicesDiscovered");

        if (this.servicesDiscoveredCallback == null)
            throw new IllegalArgumentException(methodName + "(): Empty onServicesDiscovered callback");
        if (this.gatt == null)
            throw new IllegalStateException(methodName + "(): Device not connected yet");

        // The callback is checked before the connection, so a missing callback is reported first.
        // The callback runs only later, from onServicesDiscovered.
        this.gatt.discoverServices();
        return this;
    }

    @ScriptAllowed
    public String getDeviceName()
    {
        // The platform may give null when the device has no known name; that is returned as an
        // empty string.
        String name = this.device.getName();

        return TextUtils.isEmpty(name) ? "" : name;
    }

    /**
     * Returns the app's screen controller, or null when there is none or it is closed.
     * handleErrorByFramework treats null as a reason to print instead.
     */
    public final ScreenController getLastEditView()
    {
        ScreenController sc = (ScreenController) this.getApp().getFragmentManager();

        if ((sc == null) || sc.isClosed())
            return null;

        return sc;
    }

    @Override
    public String getName() {
        return "BleDevice";
    }

    @ScriptAllowed
    public int getRssi()
    {
        return this.rssi;
    }

    @ScriptAllowed
    public NativeInt8Array getScanRecord()
    {
        // Builds a new typed array from the stored bytes; an empty record gives a zero-length
        // array.
        return ScriptConverters.bytesToInt8Array(this.scanRecord);
    }

    @Override
    public ExecutionContext getScope() {
        return null;
    }

    /**
     * Returns the global self only when it is an IXoneObject; otherwise, or without a global
     * scope, it returns null.
     */
    public final IXoneObject getSelfObject()
    {
        ScriptableObject globalScope = XOneJavascript.getGlobalScope();

        if (globalScope == null)
            return null;

        Object obj = globalScope.get("self");

        if (obj instanceof IXoneObject)
            return (IXoneObject)obj;

        return null;
    }

    @ScriptAllowed
    public NativeArray getServices()
    {
        // Before any discovery, or when discovery found nothing, an empty script array is returned
        // instead of null.
        if ((this.services == null) || (services.isEmpty()))
            return new NativeArray(0L);

        return ScriptConverters.listToScriptArray(this.services);
    }

    @ScriptAllowed
    public String getUuid()
    {
        // Returns the device's hardware address from the platform, not a service UUID.
        return this.device.getAddress();
    }

    /**
     * Shows the exception on the current screen when one is open, else prints the stack trace.
     */
    public final void handleErrorByFramework(Throwable exception) {
        ErrorReporter screenController = getLastEditView();
        if (screenController != null)
            screenController.showError(exception);
        else
            exception.printStackTrace();
    }

    /**
     * These listener events are not used here; the empty bodies only satisfy GattEventListener.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        try {
            // Decodes with the format stored by the last readCharacteristic call. Any decoding or
            // conversion failure goes to the read error callback as a summary of the exception.
            Object oValue = ScriptConverters.toScriptValue(parseCharacteristicValue(characteristic, resultFormat));

            invokeCallback(readCallback, oValue);
        }
        catch (Exception e) {
            // If the error callback itself throws, that exception leaves this method.
            invokeCallback(readErrorCallback, Utils.getExceptionSummary(e));
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        try {
            // A non-success status goes to the write error callback as a readable description from
            // GattCodes. On success the completion callback is called with no arguments.
            if (status != BluetoothGatt.GATT_SUCCESS)
                invokeCallback(writeErrorCallback, GattCodes.describeStatus(status));
            else
                invokeCallback(writeCallback);
        }
        catch (Exception e) {
            invokeCallback(writeErrorCallback, Utils.getExceptionSummary(e));
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // A disconnected handle is always closed. Only these four status values are acted on. Any
        // other status is dropped here, so neither the connect, disconnect nor error callback runs
        // for that event.
        if (newState == BluetoothGatt.STATE_DISCONNECTED)
        {
            gatt.close();
            // The reference is cleared only when it is the current handle. A late event for a
            // handle already replaced by connect therefore does not drop the newer connection.
            if (this.gatt == gatt)
                this.gatt = null;
        }
        if ((status != BluetoothGatt.GATT_SUCCESS) &&
                (status != GattCodes.GATT_ERROR) &&
                (status != 19) && (status != BluetoothGatt.GATT_FAILURE))
            return;

        try {
            if (newState == BluetoothGatt.STATE_CONNECTED)
            {
                // Stores the handle that reported the connection as the one in use.
                this.gatt = gatt;
                // With automatic discovery, the connect callback waits until services are known
                // and runs from onServicesDiscovered. If discoverServices returns false, only a
                // log line is written and the connect callback does not run for this connection.
                if (this.autoDiscoverServices)
                {
                    if (this.gatt.discoverServices())
                    {
                        DebugLog("Automatic service discovery after connect started");
                        this.discoveryPending = true;
                    }
                    else
                        DebugLog("Automatic service discovery after connect failed");
                }
                else
                    invokeCallback(this.connectCallback);
            }
            else if (newState == BluetoothGatt.STATE_DISCONNECTED)
            {
                // The disconnect callback gets two strings: the status and the new state, as
                // described by GattCodes.
                String statusString = GattCodes.describeStatus(status);
                String newStateString = GattCodes.describeState(newState);

                invokeCallback(this.disconnectCallback, statusString, newStateString);
            }
        }
        catch (Exception e) {
            // Without an error callback, or if that callback throws too, the exception goes to
            // handleErrorByFramework.
            if (this.errorCallback == null)
                handleErrorByFramework(e);
            else {
                try {
                    invokeCallback(this.errorCallback, Utils.getExceptionSummary(e));
                }
                catch (Exception internalEx) {
                    handleErrorByFramework(internalEx);
                }
            }
        }
    }

    /**
     * Unused events; the empty bodies only satisfy GattEventListener.
     */
    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
    }

    @Override
    public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
    }

    @Override
    public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        try {
            List<BluetoothGattService> services = gatt.getServices();

            // The list is rebuilt and replaces the previous one before any callback runs, so
            // getServices called inside a callback sees the new list.
            this.services = new ArrayList<>(services.size());
            for (BluetoothGattService service : services) {
                this.services.add(service.getUuid().toString());
            }

            // After an automatic discovery the connect callback runs instead, with no arguments. A
            // discovery the script asked for gets the UUID list as a script array.
            if (this.discoveryPending) {
                invokeCallback(this.connectCallback);
                this.discoveryPending = false;
            }
            else
                invokeCallback(this.servicesDiscoveredCallback, ScriptConverters.listToScriptArray(this.services));
        }
        catch (Exception e) {
            // Errors here, including those thrown by either callback, go to the framework handler;
            // errorCallback is not used for discovery.
            handleErrorByFramework(e);
        }
    }

    public Object readCallback;

    /**
     * Starts one asynchronous read whose value arrives later in onCharacteristicRead. Checks run
     * in order: the service and characteristic names, then the connection, then the service and
     * characteristic on the device, and last whether the platform accepted the read. Each failure
     * throws.
     */
    @ScriptAllowed
    public BleDeviceScript readCharacteristic(Object... args) {
        final String methodName = "ReadCharacteristic";
        Utils.checkArgCount(methodName, args, 1);

        NativeObject params = (NativeObject)args[0];
        String serviceUuidName = JsUtils.getString(params, "service", null);
        String uuidName = JsUtils.getString(params, "characteristic", null);
        Object onCompleted = JsUtils.getValue(params, "onCompleted", null);
        Object onError = JsUtils.getValue(params, "onError", null);
        // Defaults to string; parseCharacteristicValue lists the accepted names.
        String format = JsUtils.getString(params, "resultFormat", "string");

        if (TextUtils.isEmpty(serviceUuidName))
            throw new IllegalArgumentException(methodName + "(): Empty service UUID");
        if (TextUtils.isEmpty(uuidName))
            throw new IllegalArgumentException(methodName + "(): Empty characteristic UUID");

        // Stored before the connection check, so a call that then throws still replaces the
        // callbacks and format of any read already in flight.
        this.readCallback = onCompleted;
        this.readErrorCallback = onError;
        this.resultFormat = format;

        if (this.gatt == null)
            throw new IllegalStateException(methodName + "(): Device not connected yet");

        // UUID.fromString throws IllegalArgumentException for a name that is not a well-formed
        // UUID string.
        BluetoothGattService service = this.gatt.getService(java.util.UUID.fromString(serviceUuidName));
        if (service == null)
            throw new IllegalStateException(methodName + "(): Service " + serviceUuidName + " not found on remote device");

        BluetoothGattCharacteristic ch = service.getCharacteristic(java.util.UUID.fromString(uuidName));
        if (ch == null)
            throw new IllegalStateException(methodName + "(): Characteristic " + uuidName + " not found on service " + serviceUuidName);

        if (!this.gatt.readCharacteristic(ch))
            throw new IllegalStateException(methodName + "(): Read could not be started");

        return this;
    }

    /**
     * Per-operation state shared with the event methods. Each new read or write overwrites these
     * fields, so only the latest call's callbacks receive the next result.
     */
    public Object writeCallback;
    public Object readErrorCallback;
    public Object writeErrorCallback;
    public String resultFormat;

    /**
     * Sets the characteristic's cached value from the script value and starts an asynchronous
     * write; the outcome arrives in onCharacteristicWrite.
     */
    @ScriptAllowed
    public BleDeviceScript writeCharacteristic(Object... args) {
        final String methodName = "WriteCharacteristic";
        Utils.checkArgCount(methodName, args, 1);

        NativeObject params = (NativeObject)args[0];
        String serviceUuidName = JsUtils.getString(params, "service", null);
        String uuidName = JsUtils.getString(params, "characteristic", null);
        Object value = JsUtils.getValue(params, "value", null);
        Object onCompleted = JsUtils.getValue(params, "onCompleted", null);
        Object onError = JsUtils.getValue(params, "onError", null);

        if (TextUtils.isEmpty(serviceUuidName))
            throw new IllegalArgumentException(methodName + "(): Empty service UUID");
        if (TextUtils.isEmpty(uuidName))
            throw new IllegalArgumentException(methodName + "(): Empty characteristic UUID");
        // Only a missing value is refused here; its type is checked after the device lookup.
        if (value == null)
            throw new IllegalArgumentException(methodName + "(): Empty value");

        this.writeCallback = onCompleted;
        this.writeErrorCallback = onError;

        if (this.gatt == null)
            throw new IllegalStateException(methodName + "(): Device not connected yet");

        BluetoothGattService service = this.gatt.getService(java.util.UUID.fromString(serviceUuidName));
        if (service == null)
            throw new IllegalStateException(methodName + "(): Service " + serviceUuidName + " not found on remote device");

        BluetoothGattCharacteristic ch = service.getCharacteristic(java.util.UUID.fromString(uuidName));
        if (ch == null)
            throw new IllegalStateException(methodName + "(): Characteristic " + uuidName + " not found on service " + serviceUuidName);

        // Strings are set as text, and typed arrays and byte arrays as raw bytes. A number becomes
        // a single byte holding its low eight bits, so 300 is written as 44 and -1 as 0xFF. Any
        // other type throws before the write starts.
        if (value instanceof CharSequence)
            ch.setValue(value.toString());
        else if (value instanceof NativeArrayBufferView)
        {
            byte[] bytes = ScriptConverters.toByteArray((NativeArrayBufferView)value);
            ch.setValue(bytes);
        }
        else if (value instanceof byte[])
            ch.setValue((byte[])value);
        else if (value instanceof Number)
            ch.setValue(new byte[] { (byte)((Number)value).intValue() });
        else
            throw new IllegalArgumentException(methodName + "(): Unknown parameter value type: " + value.getClass().getSimpleName());

        if (!this.gatt.writeCharacteristic(ch))
            throw new IllegalStateException(methodName + "(): Write could not be started");

        return this;
    }

    /**
     * Lower-cases with Locale.US so the lookup matches the keys built in createTypeInfoData
     * whatever the device locale; ReadCharacteristic becomes readcharacteristic. Unknown names
     * give null.
     */
    @Override
    public NamedNode GetTypeInfo(String memberName) {
        String memberNameLower = memberName.toLowerCase(Locale.US);
        if (!typeInfoTable.containsKey(memberNameLower))
            return null;

        return (NamedNode)typeInfoTable.get(memberNameLower);
    }

    @Override
    public Object GetPropertyManager(String memberName, Object[] args) {
        return null;
    }

    /**
     * Dispatches on the same lower-cased name as GetTypeInfo; iInvocation is not used, and an
     * unknown name throws.
     */
    @Override
    public Object Invoke(String memberName, int iInvocation, Object[] args) {
        String memberNameLower = memberName.toLowerCase(Locale.US);
        switch (memberNameLower) {
            case "connect":
                return connect(args);
            case "disconnect":
                return disconnect();
            case "discoverservices":
                return discoverServices(args);
            case "getdevicename":
                return getDeviceName();
            case "getrssi":
                return getRssi();
            case "getscanrecord":
                return getScanRecord();
            case "getservices":
                return getServices();
            case "getuuid":
                return getUuid();
            case "readcharacteristic":
                return readCharacteristic(args);
            case "writecharacteristic":
                return writeCharacteristic(args);
            default:
                throw new IllegalArgumentException(this.getName() + ": Function/method/property " + memberName + " not implemented.");
        }
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    @ScriptAllowed
    public String toString()
    {
        // Lists the device, the signal strength and the scan record in hex; the device line is
        // left out when the device is null.
        StringBuilder sb = new StringBuilder();

        sb.append("BleDeviceScript object.");

        if (this.device != null) {
            sb.append("\nBluetooth device: ");
            sb.append(this.device);
        }
        sb.append("\nRSSI: ").append(this.rssi);
        sb.append("\nScan record: ").append(Utils.bytesToHexLiteral(this.scanRecord));

        return sb.toString();
    }

    /**
     * Built once in the static block and keyed by lower-cased member name. Its ten entries match
     * the ten names Invoke accepts.
     */
    public static final Map typeInfoTable;

    static {
        typeInfoTable = createTypeInfoData();
    }

    /**
     * Each entry's key comes from the builder's own name, lower-cased. The four methods that take
     * a parameter object each register one parameter.
     */
    private static Map createTypeInfoData() {
        Map t = new Hashtable();

        FunctionInfoBuilder generated_TypeInfo;

        generated_TypeInfo = new FunctionInfoBuilder("GetDeviceName", Modes.MODE_SINGLE);
        t.put(generated_TypeInfo.getName().toLowerCase(Locale.US), generated_TypeInfo);

        generated_TypeInfo = new FunctionInfoBuilder("GetUuid", Modes.MODE_SINGLE);
        t.put(generated_TypeInfo.getName().toLowerCase(Locale.US), generated_TypeInfo);

        generated_TypeInfo = new FunctionInfoBuilder("GetRssi", Modes.MODE_SINGLE);
        t.put(generated_TypeInfo.getName().toLowerCase(Locale.US), generated_TypeInfo);

        generated_TypeInfo = new FunctionInfoBuilder("GetScanRecord", Modes.MODE_SINGLE);
        t.put(generated_TypeInfo.getName().toLowerCase(Locale.US), generated_TypeInfo);

        generated_TypeInfo = new FunctionInfoBuilder("Connect", Modes.MODE_SINGLE);
        generated_TypeInfo.addParameter("Parameters", 8, false);
        t.put(generated_TypeInfo.getName().toLowerCase(Locale.US), generated_TypeInfo);

        generated_TypeInfo = new FunctionInfoBuilder("Disconnect", Modes.MODE_SINGLE);
        t.put(generated_TypeInfo.getName().toLowerCase(Locale.US), generated_TypeInfo);

        generated_TypeInfo = new FunctionInfoBuilder("DiscoverServices", Modes.MODE_SINGLE);
        generated_TypeInfo.addParameter("Parameters", 8, false);
        t.put(generated_TypeInfo.getName().toLowerCase(Locale.US), generated_TypeInfo);

        generated_TypeInfo = new FunctionInfoBuilder("GetServices", Modes.MODE_SINGLE);
        t.put(generated_TypeInfo.getName().toLowerCase(Locale.US), generated_TypeInfo);

        generated_TypeInfo = new FunctionInfoBuilder("WriteCharacteristic", Modes.MODE_SINGLE);
        generated_TypeInfo.addParameter("Parameters", 8, false);
        t.put(generated_TypeInfo.getName().toLowerCase(Locale.US), generated_TypeInfo);

        generated_TypeInfo = new FunctionInfoBuilder("ReadCharacteristic", Modes.MODE_SINGLE);
        generated_TypeInfo.addParameter("Parameters", 8, false);
        t.put(generated_TypeInfo.getName().toLowerCase(Locale.US), generated_TypeInfo);

        return t;
    }
}
