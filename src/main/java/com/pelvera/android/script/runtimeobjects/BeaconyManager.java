package com.pelvera.android.script.runtimeobjects;

import advertising.AdvertisingDataParser;
import advertising.AdvertisingStructure;
import advertising.BatteryLevelStructure;

import app.script.ScriptObjectUtils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.fragment.app.FragmentActivity;

import app.callbacks.GnssStatusAdapter;
import receivers.BluetoothStateReceiver;
import activitysupport.GattCallbackForwarder;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import threading.NamedThreadFactory;
import threading.UiThreadRunner;

import utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import activitysupport.ErrorReporter;
import activitysupport.GattCodes;
import activitysupport.ScanErrorCodes;
import activitysupport.ScanListener;
import activitysupport.ScanResultForwarder;
import activitysupport.ExecutionContext;
import activitysupport.NamedNode;
import activitysupport.GattEventListener;
import activitysupport.ScreenController;
import activitysupport.AppContext;

/**
 * Script-visible object that is also the Rhino function scripts call to get a fresh manager, and
 * the listener for GATT, scan and GPS events, so the forwarder objects built here route every
 * Bluetooth and location event back into this instance.
 */
@ScriptAllowed
@SuppressLint({"NewApi", "MissingPermission"})
@Keep
public final class BeaconyManager extends BaseFunction
        implements IRuntimeObject, GattEventListener, ScanListener, GpsStatus.Listener {

    // Log tag for every message written through log(), and also the name returned by getName().
    private static final String TAG = "BeaconyManager";

    // First set of the two posibilities for the primary service UUID
    private static final UUID PRIMARY_SERVICE = UUID.fromString("0000FF80-0000-1000-8000-00805F9B34FB");
    // Second set of the two posibilities for the primary service UUID
    private static final UUID PRIMARY_SERVICE_ALTERNATIVE = UUID.fromString("0000AABB-0000-1000-8000-00805F9B34FB");

    // Four service UUIDs that startDeviceScan turns into one ScanFilter each; the scanner reports
    // a device matching any one of them. The third and fourth hold the same values as the two
    // primary service UUIDs used after connecting.
    private static final ParcelUuid BEACONY_SERVICE_FIRST = ParcelUuid.fromString("00001800-0000-1000-8000-00805F9B34FB");
    private static final ParcelUuid BEACONY_SERVICE_SECOND = ParcelUuid.fromString("00001801-0000-1000-8000-00805F9B34FB");

    private static final ParcelUuid BEACONY_SERVICE_THIRD = ParcelUuid.fromString("0000FF80-0000-1000-8000-00805F9B34FB");
    private static final ParcelUuid BEACONY_SERVICE_FOURTH = ParcelUuid.fromString("0000AABB-0000-1000-8000-00805F9B34FB");

    // String forms of the service and characteristic UUIDs, used as switch labels in
    // onCharacteristicRead and onCharacteristicWrite; those methods upper-case the incoming UUID
    // before matching, so these literals must stay in upper case for any case to match.
    private static final String PRIMARY_SERVICE_STRING =                        "0000FF80-0000-1000-8000-00805F9B34FB";
    private static final String PRIMARY_SERVICE_ALTERNATIVE_STRING =            "0000AABB-0000-1000-8000-00805F9B34FB";
    private static final String PAIR_CHARACTERISTIC_A_STRING =                  "0000FF8A-0000-1000-8000-00805F9B34FB";
    private static final String PAIR_CHARACTERISTIC_B_STRING =                  "0000FF8B-0000-1000-8000-00805F9B34FB";
    private static final String ADVERTISING_MODE_CHARACTERISTIC_STRING =        "0000FFFF-0000-1000-8000-00805F9B34FB";
    private static final String SENSOR_SWITCH_CHARACTERISTIC_STRING =           "0000FF91-0000-1000-8000-00805F9B34FB";
    private static final String SENSOR_CHARACTERISTIC_STRING =                  "0000FF92-0000-1000-8000-00805F9B34FB";
    private static final String ACCELEROMETER_SWITCH_CHARACTERISTIC_STRING =    "0000FF93-0000-1000-8000-00805F9B34FB";
    private static final String ACCELEROMETER_CHARACTERISTIC_STRING =           "0000FF94-0000-1000-8000-00805F9B34FB";
    private static final String DEVICE_NAME_CHARACTERISTIC_STRING =             "0000FF88-0000-1000-8000-00805F9B34FB";
    private static final String TX_POWER_CHARACTERISTIC_STRING =                "0000FF86-0000-1000-8000-00805F9B34FB";

    // Single-byte advertising mode values written to, and compared with Arrays.equals against, the
    // advertising mode characteristic; a value of a different length or content is logged as an
    // unknown mode.
    private static final byte[] IBEACON_MODE = new byte[] {0};
    private static final byte[] EDDYSTONE_UID_MODE = new byte[] {2};
    private static final byte[] EDDYSTONE_URL_MODE = new byte[] {3};
    private static final byte[] EDDYSTONE_TLM_MODE = new byte[] {4};

    // Values written during pairing by doDevicePair and the write callback: B is written first,
    // and A only after B's write reports success.
    private static final byte[] PAIR_CHARACTERISTIC_A_NEEDED_VALUE = new byte[] {56, 56, 56, 56, 56, 56};
    private static final byte[] PAIR_CHARACTERISTIC_B_NEEDED_VALUE = new byte[] {(byte)255};

    // isSensorSwitchOn and isAccelerometerSwitchOn compare the hex form of the cached switch value
    // with "FF" and "FF0005", which are the hex forms of SENSOR_ON and ACCELEROMETER_ON, so only
    // exactly these byte arrays count as on.
    private static final byte[] SENSOR_ON = new byte[] {(byte)255};
    private static final byte[] SENSOR_OFF = new byte[] {0};
    private static final byte[] ACCELEROMETER_ON = new byte[] {(byte)255, 0, 5};
    private static final byte[] ACCELEROMETER_OFF = new byte[] {0};

    // UUID objects for the characteristics, looked up on the primary service by
    // getNeededBleObjects after service discovery.
    private static final UUID PAIR_CHARACTERISTIC_A = UUID.fromString(PAIR_CHARACTERISTIC_A_STRING);
    private static final UUID PAIR_CHARACTERISTIC_B = UUID.fromString(PAIR_CHARACTERISTIC_B_STRING);
    private static final UUID ADVERTISING_MODE_CHARACTERISTIC = UUID.fromString(ADVERTISING_MODE_CHARACTERISTIC_STRING);
    private static final UUID SENSOR_SWITCH_CHARACTERISTIC = UUID.fromString(SENSOR_SWITCH_CHARACTERISTIC_STRING);
    private static final UUID SENSOR_CHARACTERISTIC = UUID.fromString(SENSOR_CHARACTERISTIC_STRING);
    private static final UUID ACCELEROMETER_SWITCH_CHARACTERISTIC = UUID.fromString(ACCELEROMETER_SWITCH_CHARACTERISTIC_STRING);
    private static final UUID ACCELEROMETER_CHARACTERISTIC = UUID.fromString(ACCELEROMETER_CHARACTERISTIC_STRING);
    private static final UUID DEVICE_NAME_CHARACTERISTIC = UUID.fromString(DEVICE_NAME_CHARACTERISTIC_STRING);
    private static final UUID TX_POWER_CHARACTERISTIC = UUID.fromString(TX_POWER_CHARACTERISTIC_STRING);

    // When false, scan results are reported once per device address, tracked in lstAlreadyScanned;
    // when true, every result is passed to onScanResults.
    private boolean bAddExtendedScanData;
    // Target device address, set upper-cased by connect or by setMacAddress, which accepts only
    // upper-case addresses. Scan and RSSI callbacks compare it with TextUtils.equals
    // (case-sensitive), while isConnected goes through findDevice, which ignores case.
    private String sMacAddress;
    // Current GATT connection. It is assigned from connectGatt in connect and again on
    // STATE_CONNECTED, and cleared by nullifyBleObjects; the public read methods treat null as not
    // connected.
    private BluetoothGatt btGatt;
    // Application context taken in the constructor, so this object does not hold on to the
    // caller's activity.
    private final Context context;
    private final IXoneApp appData;
    private final BluetoothAdapter btAdapter;
    // Scan callback forwarding to this object; the same instance is passed to startScan and
    // stopScan so the scanner can find the scan to stop.
    private final ScanResultForwarder scanCallbackWrapper;
    // Addresses already reported during the current scan. It is cleared by startDeviceScan and
    // stopDeviceScan and is not synchronized.
    private final List<String> lstAlreadyScanned;
    // Single-thread executor for the read cycle, created on demand by getExecutor and shut down
    // and nulled by stopReadValueCycle; every access goes through synchronized methods.
    private ExecutorService executorInstance;
    // Script callbacks kept as raw script values and run through invokeCallback, which skips any
    // that is null; connect and startDeviceScan overwrite them on each call.
    private Object jsOnScanResults;
    private Object jsOnScanFailed;
    private Object jsOnConnected;
    private Object jsOnDisconnected;
    private Object jsOnConnectFailed;
    private Object jsOnValueRead;
    private Object jsOnValueReadError;
    private Object jsOnBluetoothStateChange;
    private Object jsOnLocationStateChange;
    // The script's "self" object captured when a script calls connect, a read method or
    // startDeviceScan; invokeCallback puts it in the global scope as "self" while a callback runs.
    private IXoneObject selfObject;
    // Milliseconds between read cycles; each cycle's timeout is twice this value.
    private long nUpdateInterval;
    // Last newState seen by onConnectionStateChange; only toString reads it.
    private int nConnectionState;
    // Characteristic handles filled by getNeededBleObjects after service discovery and cleared by
    // nullifyBleObjects. Any of them may stay null when the device's primary service lacks that
    // characteristic, and the read and write paths check for null before use.
    private BluetoothGattCharacteristic pairCharacteristicA;
    private BluetoothGattCharacteristic pairCharacteristicB;
    private BluetoothGattCharacteristic advertisingModeCharacteristic;
    private BluetoothGattCharacteristic sensorSwitchCharacteristic;
    private BluetoothGattCharacteristic sensorCharacteristic;
    private BluetoothGattCharacteristic accelerometerSwitchCharacteristic;
    private BluetoothGattCharacteristic accelerometerCharacteristic;
    private BluetoothGattCharacteristic deviceNameCharacteristic;
    private BluetoothGattCharacteristic txPowerCharacteristic;
    // Latest readings, overwritten piece by piece as each step of the read cycle completes;
    // getResultObject reports whatever is stored, so a step that did not run leaves its earlier
    // value in the snapshot.
    private float nTemperature;
    private int nHumidity;
    private int nBatteryLevel;
    private int nTxPower;
    private int nAccelerometerX;
    private int nAccelerometerY;
    private int nAccelerometerZ;
    // Updated both from scan results for the target address and from onReadRemoteRssi.
    private int nLastRssiRead;
    // Receiver for adapter state broadcasts; non-null only between
    // registerBluetoothStateChangeReceiver and unregisterBluetoothStateChangeReceiver.
    private BluetoothStateReceiver receiverBluetooth;
    // Held as Object and cast when registering or unregistering; non-null only on API R and later
    // while a GNSS status callback is registered.
    private Object gnssStatusCallback;

    @SuppressLint("NewApi")
    public BeaconyManager(Context pContext, IXoneApp pContainer) {
        context = pContext.getApplicationContext();
        appData = pContainer;
        btAdapter = Utils.getBluetoothAdapterSafe(context);
        scanCallbackWrapper = new ScanResultForwarder(this);
        lstAlreadyScanned = new ArrayList<>();
        XOneJavascript.addFunctions(this);
    }

    @SuppressLint("NewApi")
    private static void appendService(StringBuilder sbText, BluetoothGattService bgService) {
        if (bgService == null) {
            sbText.append("\nNull service");
            return;
        }
        UUID uuid = bgService.getUuid();
        sbText.append("\nUUID: ").append(uuid.toString());
        int nInstanceId = bgService.getInstanceId();
        sbText.append(" Instance ID: ").append(nInstanceId);
        sbText.append(" Type: ");
        int nType = bgService.getType();
        if (nType == BluetoothGattService.SERVICE_TYPE_PRIMARY) {
            sbText.append("Primary");
        } else if (nType == BluetoothGattService.SERVICE_TYPE_SECONDARY) {
            sbText.append("Secondary");
        } else {
            sbText.append(nType);
        }
        List<BluetoothGattService> lstIncluded = bgService.getIncludedServices();
        if (lstIncluded == null || lstIncluded.isEmpty()) {
            sbText.append("\nNo included services found in this service");
        } else {
            for (BluetoothGattService childService : lstIncluded) {
                appendService(sbText, childService);
            }
        }
    }

    // Releases the GATT client and ignores any exception, so teardown always goes on to nullify
    // the handles.
    private static void closeGatt(BluetoothGatt btGatt) {
        if (btGatt == null) {
            return;
        }
        try {
            btGatt.close();
        } catch (Exception e) {
        }
    }

    // Requests a disconnect and ignores any exception; closing is a separate step done by
    // closeGatt.
    private static void disconnectGatt(BluetoothGatt btGatt) {
        if (btGatt == null) {
            return;
        }
        try {
            btGatt.disconnect();
        } catch (Exception e) {
        }
    }

    @SuppressLint("NewApi")
    private void disconnectInternal() {
        unregisterBluetoothStateChangeReceiver();
        unregisterLocationCheckerListener();
        stopReadValueCycle();
        if (btGatt == null) {
            return;
        }
        log("Invoking disconnectGatt()");
        disconnectGatt(btGatt);
        log("Invoking closeGatt()");
        closeGatt(btGatt);
        nullifyBleObjects();
    }

    // Guard used before any use of btAdapter; it is the only place a missing adapter is reported
    // with a clear message.
    private void doBluetoothExistsCheck() {
        if (btAdapter == null) {
            throw new IllegalStateException("Bluetooth adapter not found");
        }
    }

    // First pairing step. Both values are set here, but only B is written now; A is written from
    // onCharacteristicWrite once B succeeds, because Android's GATT client handles one operation
    // at a time. A missing pair characteristic is reported to onConnectFailed, and no write
    // happens.
    private void doDevicePair(BluetoothGatt btGatt) {
        if (pairCharacteristicA == null) {
            log("Error, cannot obtain pair characteristic A");
            invokeCallback(jsOnConnectFailed, "Error, cannot obtain pair characteristic A");
            return;
        }
        if (pairCharacteristicB == null) {
            log("Error, cannot obtain pair characteristic B");
            invokeCallback(jsOnConnectFailed, "Error, cannot obtain pair characteristic B");
            return;
        }
        pairCharacteristicA.setValue(PAIR_CHARACTERISTIC_A_NEEDED_VALUE);
        pairCharacteristicB.setValue(PAIR_CHARACTERISTIC_B_NEEDED_VALUE);
        log("Pairing device, first step, write characteristic B");
        btGatt.writeCharacteristic(pairCharacteristicB);
    }

    private void doTimeoutCheckThread(Future<?> pTaskFuture) {
        try {
            // Waits at most twice nUpdateInterval milliseconds, as the task itself sleeps
            // nUpdateInterval. A timeout is reported as a read error, but the task itself keeps running.
            pTaskFuture.get(2 * nUpdateInterval, TimeUnit.MILLISECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException ex) {
            // Reports an execution failure, an interruption of the watcher thread, or the time
            // running out; a timeout does not cancel the task. Nothing reaches the script if
            // onValueReadError was not supplied.
            invokeOnValueReadError(ex);
            ex.printStackTrace();
        }
    }

    // Returns at once when the adapter is already on. Otherwise it checks the Bluetooth and BLE
    // system features, asks the adapter to enable, and then polls every 250 ms, asking again each
    // time. The loop has no count limit: it ends when the adapter reports enabled, or by
    // InterruptedException from the sleep.
    private void enableBluetooth(String methodName) throws InterruptedException {
        doBluetoothExistsCheck();
        if (btAdapter.isEnabled()) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new UnsupportedOperationException(methodName + "(): Not available on API levels lower than " + Build.VERSION_CODES.LOLLIPOP);
        } else {
            PackageManager manager = getPackageManager();
            if (!manager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
                throw new UnsupportedOperationException(methodName + "(): This device does not support Bluetooth");
            }
            if (!manager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                throw new UnsupportedOperationException(methodName + "(): This device does not support Bluetooth Low Energy");
            }
            if (!btAdapter.enable()) {
                throw new IllegalStateException(methodName + "(): Cannot enable bluetooth adapter");
            } else {
                while (!btAdapter.isEnabled()) {
                    Thread.sleep(250);
                    btAdapter.enable();
                }
            }
        }
    }

    // Does nothing when not connected or the advertising mode characteristic is missing. The write
    // result is only logged, by onCharacteristicWrite.
    private void enableEddystoneTlmAdvertisingInternal() throws InterruptedException {
        if (btGatt != null && advertisingModeCharacteristic != null) {
            // Thread.interrupted() clears the flag, so it is set again before throwing; a caller
            // further up that checks the flag still sees the interruption.
            if (Thread.interrupted()) {
                Thread.currentThread().interrupt();
                throw new InterruptedException();
            }
            advertisingModeCharacteristic.setValue(EDDYSTONE_TLM_MODE);
            btGatt.writeCharacteristic(advertisingModeCharacteristic);
        }
    }

    private void enableIBeaconAdvertisingInternal() throws InterruptedException {
        // Same pattern as the TLM variant, writing the single byte IBEACON_MODE to the advertising
        // mode characteristic.
        if (btGatt != null && advertisingModeCharacteristic != null) {
            if (Thread.interrupted()) {
                Thread.currentThread().interrupt();
                throw new InterruptedException();
            }
            advertisingModeCharacteristic.setValue(IBEACON_MODE);
            btGatt.writeCharacteristic(advertisingModeCharacteristic);
        }
    }

    // Compares trimmed, upper-cased addresses, so "aa:bb:cc:dd:ee:ff " matches a device reporting
    // "AA:BB:CC:DD:EE:FF". It returns null for an empty list, an empty address or no match, and
    // skips null devices and devices with no address.
    private static BluetoothDevice findDevice(List<BluetoothDevice> lstDevice, String sMacAddress) {
        if (lstDevice == null || lstDevice.isEmpty()) {
            return null;
        }
        if (TextUtils.isEmpty(sMacAddress)) {
            return null;
        }
        String sCheckMacAddress = sMacAddress.toUpperCase(Locale.US).trim();
        for (BluetoothDevice deviceItem : lstDevice) {
            if (deviceItem == null) {
                continue;
            }
            String sDeviceAddress = deviceItem.getAddress();
            if (TextUtils.isEmpty(sDeviceAddress)) {
                continue;
            }
            sDeviceAddress = sDeviceAddress.toUpperCase(Locale.US).trim();
            if (TextUtils.equals(sCheckMacAddress, sDeviceAddress)) {
                return deviceItem;
            }
        }
        return null;
    }

    // Casts the application context, so it throws ClassCastException when the application is not
    // an AppContext; invokeCallback relies on this through getAppData.
    private AppContext getApp() {
        return (AppContext) getApplicationContext();
    }

    private IXoneApp getAppData() {
        return getApp().getXoneApp();
    }

    private Context getApplicationContext() {
        return context.getApplicationContext();
    }

    // Parses the raw advertisement bytes and returns the level from the first
    // BatteryLevelStructure found. It returns 0 when there is no result, no scan record or no
    // battery structure, so 0 cannot be told apart from a real level of 0.
    private static int getBatteryLevelFromScanRecordData(ScanResult nativeData) {
        if (nativeData == null) {
            return 0;
        }
        ScanRecord nativeScanRecord = nativeData.getScanRecord();
        if (nativeScanRecord == null) {
            return 0;
        }
        List<AdvertisingStructure> adStructures = AdvertisingDataParser.getInstance().parse(nativeScanRecord.getBytes());
        for (AdvertisingStructure ds : adStructures) {
            if (ds instanceof BatteryLevelStructure) {
                BatteryLevelStructure batteryLevelStructure =
                        (BatteryLevelStructure) ds;
                return batteryLevelStructure.getBatteryLevel();
            }
        }
        return 0;
    }

    // Throws instead of returning null, so isConnected never has to check the manager for null.
    private BluetoothManager getBluetoothManager() {
        Object objService = getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        if (objService instanceof BluetoothManager) {
            return (BluetoothManager)objService;
        }
        throw new IllegalStateException("Cannot obtain BluetoothManager instance");
    }

    // Returns the value cached on the characteristic object (what the last read returned or
    // setValue stored), without a GATT round trip.
    private static byte[] getBufferValue(BluetoothGattCharacteristic btGattCharacteristic) {
        if (btGattCharacteristic == null) {
            return null;
        }
        return btGattCharacteristic.getValue();
    }

    // Returns the signed byte at the offset, or 0 when there is no buffer or the offset is past
    // its end. For example, a stored 0xF4 comes back as -12, and nTxPower keeps that sign when
    // widened to int.
    private static byte getByteValue(BluetoothGattCharacteristic btGattCharacteristic, int nOffset) {
        byte[] arrBuffer = getBufferValue(btGattCharacteristic);
        if (arrBuffer == null || arrBuffer.length == 0 || nOffset >= arrBuffer.length) {
            return 0;
        }
        return arrBuffer[nOffset];
    }

    private Context getContext() {
        return context;
    }

    // Synchronized and lazily recreating, so the first post after stopReadValueCycle (which nulls
    // the field) or after a shutdown gets a fresh single-thread executor named
    // BeaconyManagerThread.
    private synchronized ExecutorService getExecutor() {
        if (executorInstance == null || executorInstance.isShutdown() || executorInstance.isTerminated()) {
            log("Instancing a new ExecutorService");
            executorInstance = Executors.newSingleThreadExecutor(new NamedThreadFactory("BeaconyManagerThread"));
            log("New executor of type " + executorInstance.getClass().getSimpleName() + " created");
        }
        return executorInstance;
    }

    // Returns the ScreenController only when the stored context is an AppContext whose
    // getFragmentManager() result is a ScreenController; otherwise null, and handleError falls
    // back to printing the stack trace.
    private ScreenController getLastEditView() {
        Context context = getContext();
        if (!(context instanceof AppContext)) return null;
        FragmentActivity rootView = ((AppContext) context).getFragmentManager();
        if (!(rootView instanceof ScreenController)) return null;
        return (ScreenController) rootView;
    }

    private LocationManager getLocationService() {
        return (LocationManager)getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    // Never returns null; a missing GATT, device or address gives "". Used only to build log
    // messages.
    private static String getMacAddress(BluetoothGatt btGatt) {
        if (btGatt == null) {
            return "";
        }
        BluetoothDevice btDevice = btGatt.getDevice();
        if (btDevice == null) {
            return "";
        }
        String sLocalMacAddress = btDevice.getAddress();
        if (TextUtils.isEmpty(sLocalMacAddress)) {
            return "";
        }
        return sLocalMacAddress;
    }

    // Tries the first primary service UUID, then the alternative. With neither, it throws;
    // onServicesDiscovered catches that and passes it to handleError, so onConnectFailed is not
    // called in that case. Each characteristic lookup may return null.
    private void getNeededBleObjects(BluetoothGatt btGatt) {
        BluetoothGattService btService = btGatt.getService(PRIMARY_SERVICE);
        if (btService == null) {
            btService = btGatt.getService(PRIMARY_SERVICE_ALTERNATIVE);
        }
        if (btService == null) {
            throw new IllegalStateException("Cannot find primary service on BLE device");
        }
        pairCharacteristicA = btService.getCharacteristic(PAIR_CHARACTERISTIC_A);
        pairCharacteristicB = btService.getCharacteristic(PAIR_CHARACTERISTIC_B);
        advertisingModeCharacteristic = btService.getCharacteristic(ADVERTISING_MODE_CHARACTERISTIC);
        sensorSwitchCharacteristic = btService.getCharacteristic(SENSOR_SWITCH_CHARACTERISTIC);
        sensorCharacteristic = btService.getCharacteristic(SENSOR_CHARACTERISTIC);
        accelerometerSwitchCharacteristic = btService.getCharacteristic(ACCELEROMETER_SWITCH_CHARACTERISTIC);
        accelerometerCharacteristic = btService.getCharacteristic(ACCELEROMETER_CHARACTERISTIC);
        deviceNameCharacteristic = btService.getCharacteristic(DEVICE_NAME_CHARACTERISTIC);
        txPowerCharacteristic = btService.getCharacteristic(TX_POWER_CHARACTERISTIC);
    }

    private PackageManager getPackageManager() {
        return getContext().getPackageManager();
    }

    // Builds a new script object from the stored readings on each call, with the keys temperature,
    // humidity, txPower, accelerometerX/Y/Z, rssi and batteryLevel, so later updates to the fields
    // do not change an object already handed to a script.
    private NativeObject getResultObject() {
        NativeObject theResult = new NativeObject();
        ScriptableObject.putProperty(theResult, "temperature", nTemperature);
        ScriptableObject.putProperty(theResult, "humidity", nHumidity);
        ScriptableObject.putProperty(theResult, "txPower", nTxPower);
        ScriptableObject.putProperty(theResult, "accelerometerX", nAccelerometerX);
        ScriptableObject.putProperty(theResult, "accelerometerY", nAccelerometerY);
        ScriptableObject.putProperty(theResult, "accelerometerZ", nAccelerometerZ);
        ScriptableObject.putProperty(theResult, "rssi", nLastRssiRead);
        ScriptableObject.putProperty(theResult, "batteryLevel", nBatteryLevel);
        return theResult;
    }

    // Reads "self" from the global scope at the moment of the call; it returns null when there is
    // no scope or when "self" is not an IXoneObject.
    private IXoneObject getSelfObject() {
        ScriptableObject scope = XOneJavascript.getGlobalScope();
        if (scope == null) return null;
        Object thisObj = scope.get("self");
        if (thisObj instanceof IXoneObject) {
            return (IXoneObject) thisObj;
        }
        return null;
    }

    // Reads an unsigned little-endian 16-bit value, so bytes 0x10 0x27 give 10000; the range is 0
    // to 65535. getIntValue returns null when the two bytes do not fit in the value, so the
    // default is returned then, and for a null characteristic.
    private static int getUnsignedInt16Value(BluetoothGattCharacteristic btGattCharacteristic, int nOffset, int nDefaultValue) {
        if (btGattCharacteristic == null) {
            return nDefaultValue;
        }
        Integer nValue = btGattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, nOffset);
        if (nValue == null) {
            nValue = nDefaultValue;
        }
        return nValue;
    }

    // Reads one unsigned byte (0 to 255) at the offset, or returns the default for a null
    // characteristic or an offset past the end.
    public static int getUnsignedIntValue(BluetoothGattCharacteristic btGattCharacteristic, int nOffset, int nDefaultValue) {
        if (btGattCharacteristic == null) {
            return nDefaultValue;
        }
        Integer nValue = btGattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, nOffset);
        if (nValue == null) {
            nValue = nDefaultValue;
        }
        return nValue;
    }

    // Shows the error on the current ScreenController when there is one, otherwise prints the
    // stack trace. A null throwable is ignored.
    private void handleError(Throwable e) {
        if (e == null) {
            return;
        }
        ErrorReporter uiLastEditView = getLastEditView();
        if (uiLastEditView != null) {
            uiLastEditView.showError(e);
        } else {
            e.printStackTrace();
        }
    }

    // Skips a null callback and returns early when the app has no XOne app data. Exceptions thrown
    // by the script propagate to the caller, which is why the GATT and scan callbacks wrap their
    // calls in try blocks that go to handleError.
    private void invokeCallback(Object pCallback, Object... pParameters) {
        if (pCallback == null) {
            log("invokeCallback(): Empty callback argument. Skipping callback execution");
            return;
        }
        if (getAppData() == null) {
            log("invokeCallback(): Empty appData. Skipping callback execution");
            return;
        }
        ScriptableObject scope = XOneJavascript.getGlobalScope();
        if (scope == null) {
            XOneJavascript.callObject(pCallback, pParameters);
        } else {
            // Temporarily expose the stored self object to the callback
            Object objOldSelf = ScriptableObject.getProperty(scope, "self");
            // The finally block puts back the previous "self" even when the callback throws, so
            // the global scope is left as it was found.
            ScriptableObject.putProperty(scope, "self", selfObject);
            try {
                XOneJavascript.callObject(pCallback, pParameters);
            } finally {
                ScriptableObject.putProperty(scope, "self", objOldSelf);
            }
        }
    }

    // Always logs the new status, but reaches the script only when onLocationStateChange was
    // supplied.
    private void invokeOnLocationStatusChange(String sNewStatus) {
        log("New location state: " + sNewStatus);
        if (jsOnLocationStateChange == null) {
            return;
        }
        invokeCallback(jsOnLocationStateChange, sNewStatus);
    }

    // Checks the cached value, not the device. Because readAccelerometerInternal stores
    // ACCELEROMETER_ON before writing, the check in the switch write callback sees "FF0005" and
    // goes on to read the accelerometer.
    private boolean isAccelerometerSwitchOn() {
        if (accelerometerSwitchCharacteristic == null) {
            return false;
        }
        byte[] arrValue = accelerometerSwitchCharacteristic.getValue();
        if (arrValue == null || arrValue.length == 0) {
            return false;
        }
        String sValue = Utils.bytesToHexString(arrValue);
        return sValue.equals("FF0005");
    }

    // Same cached-value check as the accelerometer switch; exactly one byte of 255 gives "FF" and
    // counts as on.
    private boolean isSensorSwitchOn() {
        if (sensorSwitchCharacteristic == null) {
            return false;
        }
        byte[] arrValue = sensorSwitchCharacteristic.getValue();
        if (arrValue == null || arrValue.length == 0) {
            return false;
        }
        String sValue = Utils.bytesToHexString(arrValue);
        return sValue.equals("FF");
    }

    // Empty messages are dropped; everything else goes to Utils.logInfo under TAG.
    private static void log(CharSequence sText) {
        if (TextUtils.isEmpty(sText)) {
            return;
        }
        Utils.logInfo(TAG, sText);
    }

    // One-line log for callbacks whose only useful detail is the status; the status code is turned
    // into readable text by GattCodes.
    private static void logBleCallback(String pCallbackName, BluetoothGatt gatt, int status) {
        log(new StringBuilder()
                .append(pCallbackName).append("()")
                .append(" Operation status: ").append(GattCodes.describeStatus(status))
                .append(" MAC address: ").append(getMacAddress(gatt)));
    }

    @SuppressLint("NewApi")
    private static void logBleCharacteristicCallback(String pCallbackName, BluetoothGatt gatt,
                                                     BluetoothGattCharacteristic characteristic, int status) {
        StringBuilder messageBuilder = new StringBuilder()
                .append(pCallbackName)
                .append("() ");
        if (characteristic == null) {
            messageBuilder.append("characteristic == null");
        } else {
            UUID uuid = characteristic.getUuid();
            if (uuid == null) {
                messageBuilder.append("uuid == null");
            } else {
                messageBuilder.append(uuid);
            }
        }
        log(messageBuilder
                .append(" Operation status: ").append(GattCodes.describeStatus(status))
                .append(" MAC address: ").append(getMacAddress(gatt)));
    }

    // Logs status and new state as text; an empty address is shown as "Unknown", unlike the other
    // helpers, which print an empty string.
    private static void logBleConnectionCallback(BluetoothGatt gatt, int status, int newState) {
        StringBuilder messageBuilder = new StringBuilder()
                .append("onConnectionStateChange()")
                .append(": Operation status: ")
                .append(GattCodes.describeStatus(status))
                .append(" Connection state: ")
                .append(GattCodes.describeState(newState))
                .append(" MAC address: ");
        String sNotConnectedMacAddress = getMacAddress(gatt);
        if (!TextUtils.isEmpty(sNotConnectedMacAddress)) {
            messageBuilder.append(sNotConnectedMacAddress);
        } else {
            messageBuilder.append("Unknown");
        }
        log(messageBuilder);
    }

    @SuppressLint("NewApi")
    private static void logBleDescriptorCallback(String pCallbackName, BluetoothGatt gatt,
                                                 BluetoothGattDescriptor descriptor, int status) {
        StringBuilder messageBuilder = new StringBuilder("BeaconyManager." + pCallbackName + "()");
        if (descriptor == null) {
            messageBuilder.append("descriptor == null");
        } else if (descriptor.getUuid() == null) {
            messageBuilder.append("uuid == null");
        }
        log(messageBuilder
                .append(" Operation status: ").append(GattCodes.describeStatus(status))
                .append(" MAC address: ").append(getMacAddress(gatt)));
    }

    @SuppressLint("NewApi")
    private static void logServiceDiscoveryCallback(BluetoothGatt gatt, int status) {
        StringBuilder stringBuilder = new StringBuilder()
                .append("onServicesDiscovered()");
        if (gatt == null) {
            stringBuilder.append("\nBluetoothGatt device is null");
        } else {
            List<BluetoothGattService> lstServices = gatt.getServices();
            if (lstServices == null) {
                stringBuilder.append("\nList of services is null");
            } else {
                int nServiceCount = lstServices.size();
                stringBuilder.append("\nService count: ").append(nServiceCount);
                for (BluetoothGattService serviceItem : lstServices) {
                    appendService(stringBuilder, serviceItem);
                }
            }
        }
        log(stringBuilder
                .append("\nOperation status: ").append(GattCodes.describeStatus(status))
                .append(" MAC address: ").append(getMacAddress(gatt)));
    }

    // Clears the GATT reference and every characteristic handle but does not close anything;
    // callers close the old GATT themselves before or after calling this.
    private void nullifyBleObjects() {
        btGatt = null;
        pairCharacteristicA = null;
        pairCharacteristicB = null;
        advertisingModeCharacteristic = null;
        sensorSwitchCharacteristic = null;
        sensorCharacteristic = null;
        accelerometerSwitchCharacteristic = null;
        accelerometerCharacteristic = null;
        deviceNameCharacteristic = null;
        txPowerCharacteristic = null;
    }

    // Shares the success path, so the error statuses listed in onConnectionStateChange still start
    // discovery on STATE_CONNECTED and still fire onDisconnected on STATE_DISCONNECTED.
    private void onConnectionStateChangeFailure(BluetoothGatt gatt, int status, int newState) {
        onConnectionStateChangeSuccess(gatt, status, newState);
    }

    // On connect, the GATT is stored and discovery is requested; its result arrives in
    // onServicesDiscovered, which goes on to pairing. On disconnect, the read cycle is stopped and
    // onDisconnected gets the status and state as text. Other states only update nConnectionState
    // in the caller. Because connectGatt was called with autoConnect true, a later reconnect goes
    // through discovery and pairing again.
    private void onConnectionStateChangeSuccess(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Save the gatt object
            btGatt = gatt;
            if (gatt.discoverServices()) {
                log("Service discovery started");
            } else {
                log("Service discovery start failed");
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            stopReadValueCycle();
            String sStatus = GattCodes.describeStatus(status);
            String sNewState = GattCodes.describeState(newState);
            invokeCallback(jsOnDisconnected, sStatus, sNewState);
        }
    }

    // Body of one read-cycle task. readSensorInternal only starts the first GATT operation; the
    // remaining steps run in the GATT callbacks while this thread sleeps. After the sleep, the
    // next task is posted, so an interruption from stopReadValueCycle or any other exception ends
    // the chain, since nothing reposts.
    private void postNewReadValueTaskInternal() {
        try {
            readSensorInternal();
            TimeUnit.MILLISECONDS.sleep(nUpdateInterval);
            // This task still occupies the executor's only thread, so the newly submitted task
            // waits in the queue until this one returns.
            postNewReadValueTask();
        } catch (InterruptedException ex) {
            // Do nothing
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // If the cached switch value is not on, it writes ACCELEROMETER_ON and the read is started
    // from onCharacteristicWrite; otherwise it reads directly. Both paths reach
    // onCharacteristicRead for the accelerometer, which moves on to the RSSI read. It does nothing
    // when the GATT or either characteristic is missing.
    private void readAccelerometerInternal() throws InterruptedException {
        if (btGatt == null || accelerometerSwitchCharacteristic == null || accelerometerCharacteristic == null) {
            return;
        }
        if (Thread.interrupted()) {
            Thread.currentThread().interrupt();
            throw new InterruptedException();
        }
        if (!isAccelerometerSwitchOn()) {
            accelerometerSwitchCharacteristic.setValue(ACCELEROMETER_ON);
            btGatt.writeCharacteristic(accelerometerSwitchCharacteristic);
        } else {
            btGatt.readCharacteristic(accelerometerCharacteristic);
        }
    }

    private void readAdvertisingModeInternal() throws InterruptedException {
        if (btGatt == null || advertisingModeCharacteristic == null) {
            return;
        }
        if (Thread.interrupted()) {
            Thread.currentThread().interrupt();
            throw new InterruptedException();
        }
        btGatt.readCharacteristic(advertisingModeCharacteristic);
    }

    // Requests the RSSI; the result comes back in onReadRemoteRssi, the last step of a read cycle.
    private void readRemoteRssiInternal() {
        if (btGatt == null) {
            return;
        }
        btGatt.readRemoteRssi();
    }

    // Requests the TX power characteristic; its read callback continues the cycle with the
    // accelerometer.
    private void readTxPowerInternal() {
        if (btGatt == null) {
            return;
        }
        if (txPowerCharacteristic == null) {
            return;
        }
        btGatt.readCharacteristic(txPowerCharacteristic);
    }

    // Unregisters any earlier receiver first, so repeated connect calls keep at most one
    // registered receiver for adapter state changes.
    private void registerBluetoothStateChangeReceiver() {
        unregisterBluetoothStateChangeReceiver();
        IntentFilter bluetoothFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        receiverBluetooth = new BluetoothStateReceiver(this);
        getApplicationContext().registerReceiver(receiverBluetooth, bluetoothFilter);
    }

    // Registers nothing when the script gave no onLocationStateChange callback. Below API R, this
    // object is added as a GpsStatus listener; from R on, a GnssStatusAdapter wrapping this object
    // is used. Registration runs synchronously on the UI thread, so the listener is bound to that
    // thread's looper.
    private void registerLocationCheckerListener() {
        unregisterLocationCheckerListener();
        if (jsOnLocationStateChange == null) {
            return;
        }
        LocationManager manager = getLocationService();
        if (manager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            gnssStatusCallback = new GnssStatusAdapter(this);
        }
        UiThreadRunner.runSync(() -> {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                manager.addGpsStatusListener(BeaconyManager.this);
            } else {
                if (gnssStatusCallback != null) {
                    manager.registerGnssStatusCallback((GnssStatus.Callback)gnssStatusCallback);
                }
            }
            return null;
        });
    }

    // Synchronized with postNewReadValueTask and getExecutor, so a post cannot land on an executor
    // that is being shut down. shutdownNow interrupts the running task (its sleep then throws and
    // the chain ends) and returns the queued tasks that never started. The field is nulled on
    // every path, so the next post creates a new executor.
    private synchronized void stopReadValueCycle() {
        log("Stopping read value tasks");
        if (executorInstance == null) {
            log("Executor instance was null");
            return;
        }
        if (executorInstance.isShutdown()) {
            log("Executor instance was already shutdown");
            executorInstance = null;
            return;
        }
        if (executorInstance.isTerminated()) {
            log("Executor instance was already terminated");
            executorInstance = null;
            return;
        }
        List<Runnable> lstTasks = executorInstance.shutdownNow();
        if (lstTasks == null || lstTasks.isEmpty()) {
            log("No tasks found. None were interrupted");
        } else {
            log("Interrupted " + lstTasks.size() + " tasks");
        }
        executorInstance = null;
    }

    // The field is cleared in finally, so an unregister that throws still leaves the object ready
    // for a new registration.
    private void unregisterBluetoothStateChangeReceiver() {
        if (receiverBluetooth == null) {
            return;
        }
        try {
            getApplicationContext().unregisterReceiver(receiverBluetooth);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            receiverBluetooth = null;
        }
    }

    private void unregisterLocationCheckerListener() {
        // Skipped on R and later when no GNSS callback is held, as nothing is registered then.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && gnssStatusCallback == null) {
            return;
        }
        // Below API R the GpsStatus listener is removed even if it was never added.
        LocationManager manager = getLocationService();
        if (manager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (gnssStatusCallback != null) {
                manager.unregisterGnssStatusCallback((GnssStatus.Callback)gnssStatusCallback);
                gnssStatusCallback = null;
            }
        } else {
            manager.removeGpsStatusListener(BeaconyManager.this);
        }
    }

    @Override
    public NamedNode GetTypeInfo(String memberName) {
        return null;
    }

    @Override
    public Object Invoke(String memberName, int invokeType, Object[] args) {
        throw new UnsupportedOperationException("Not available on VBScript");
    }

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return new BeaconyManager(context, appData);
    }

    @ScriptAllowed
    public void connect(Object... params) throws InterruptedException {
        String sMethodName = "Connect";
        // Only the first argument is used; it must be a script object with macAddress, the
        // callbacks and an optional updateInterval.
        Utils.checkArgCount(sMethodName, params, 1);
        Object objParams = params[0];
        if (objParams == null) {
            throw new IllegalArgumentException(sMethodName + "(): Empty parameters");
        }
        if (!(objParams instanceof NativeObject)) {
            throw new IllegalArgumentException(sMethodName + "(): Invalid argument of type " + objParams.getClass().getSimpleName());
        }
        NativeObject ssoParams = (NativeObject)objParams;
        sMacAddress = ScriptObjectUtils.getString(ssoParams, "macAddress", "");
        if (TextUtils.isEmpty(sMacAddress)) {
            throw new IllegalArgumentException(sMethodName + "(): Empty MAC address");
        }
        // Upper-cased before validation because checkBluetoothAddress accepts only upper-case hex;
        // "aa:bb:cc:dd:ee:ff" becomes "AA:BB:CC:DD:EE:FF" and passes.
        sMacAddress = sMacAddress.toUpperCase(Locale.US);
        if (!BluetoothAdapter.checkBluetoothAddress(sMacAddress)) {
            throw new IllegalArgumentException(sMethodName + "(): Invalid MAC address " + sMacAddress);
        }
        // All callbacks are stored before the required ones are checked, so a call that then fails
        // validation has still replaced the previous callbacks. onValueReadError,
        // onBluetoothStateChange and onLocationStateChange are optional.
        jsOnConnected = ScriptObjectUtils.getValue(ssoParams, "onConnected", null);
        jsOnDisconnected = ScriptObjectUtils.getValue(ssoParams, "onDisconnected", null);
        jsOnConnectFailed = ScriptObjectUtils.getValue(ssoParams, "onConnectFailed", null);
        jsOnValueRead = ScriptObjectUtils.getValue(ssoParams, "onValueRead", null);
        jsOnValueReadError = ScriptObjectUtils.getValue(ssoParams, "onValueReadError", null);
        jsOnBluetoothStateChange = ScriptObjectUtils.getValue(ssoParams, "onBluetoothStateChange", null);
        jsOnLocationStateChange = ScriptObjectUtils.getValue(ssoParams, "onLocationStateChange", null);
        // updateInterval is in milliseconds and defaults to 60000, one minute. It is the pause
        // between read cycles, and each cycle's timeout is twice it.
        nUpdateInterval = ScriptObjectUtils.getLong(ssoParams, "updateInterval", 60000L);
        // onConnected, onConnectFailed, onDisconnected and onValueRead are required; a missing one
        // throws before any Bluetooth work starts.
        if (jsOnConnected == null) {
            throw new IllegalArgumentException(sMethodName + "(): Empty onConnected callback");
        }
        if (jsOnConnectFailed == null) {
            throw new IllegalArgumentException(sMethodName + "(): Empty onConnectFailed callback");
        }
        if (jsOnDisconnected == null) {
            throw new IllegalArgumentException(sMethodName + "(): Empty onDisconnected callback");
        }
        if (jsOnValueRead == null) {
            throw new IllegalArgumentException(sMethodName + "(): Empty onValueRead callback");
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new UnsupportedOperationException(sMethodName + "(): Not available on API levels lower than " + Build.VERSION_CODES.LOLLIPOP);
        }
        enableBluetooth(sMethodName);
        doBluetoothExistsCheck();
        // Builds a device handle from the address without scanning; connection errors only show up
        // later in the GATT callbacks.
        final BluetoothDevice btDevice = btAdapter.getRemoteDevice(sMacAddress);
        log("Invoking BluetoothDevice.connectGatt() with MAC address " + sMacAddress);
        // An earlier connection is disconnected on the UI thread, the handles are nulled, and
        // after a 2000 ms pause the old GATT is closed through its saved reference, since the
        // field is already null by then.
        if (btGatt != null) {
            log("A previous connection was found. Invoking btGatt.disconnect() before connecting");
            final BluetoothGatt oldGatt = btGatt;
            Callable<Void> disconnectTask = () -> {
                try{
                    btGatt.disconnect();
                } catch (Exception ex) {
                }
                return null;
            };
            UiThreadRunner.runSync(disconnectTask);
            nullifyBleObjects();
            Thread.sleep(2000);
            closeGatt(oldGatt);
        }
        // Both receivers are registered before the connection request, so adapter and location
        // changes during connecting are reported.
        registerBluetoothStateChangeReceiver();
        registerLocationCheckerListener();
        // connectGatt runs synchronously on the UI thread with autoConnect true; GATT events reach
        // this object through GattCallbackForwarder. The returned handle is stored at once, before
        // the link is up.
        Callable<BluetoothGatt> connectTask = () -> btDevice.connectGatt(context, true, new GattCallbackForwarder(this));
        btGatt = UiThreadRunner.runSync(connectTask);
        log("btDevice.connectGatt() finished");
        // self is captured only after the connection request has been made.
        selfObject = getSelfObject();
    }

    @ScriptAllowed
    public void disconnect(Object... params) {
        String sMethodName = "Disconnect";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new UnsupportedOperationException(sMethodName + "(): Not available on API levels lower than " + Build.VERSION_CODES.LOLLIPOP);
        }
        disconnectInternal();
    }

    @ScriptAllowed
    public void enableEddystoneTlmAdvertising() throws InterruptedException {
        String sMethodName = "EnableEddystoneTlmAdvertising";
        if (btGatt == null || advertisingModeCharacteristic == null) {
            throw new IllegalStateException(sMethodName + "(): Device not connected yet");
        }
        enableEddystoneTlmAdvertisingInternal();
    }

    @ScriptAllowed
    public void enableIBeaconAdvertising() throws InterruptedException {
        String sMethodName = "EnableIBeaconAdvertising";
        if (btGatt == null || advertisingModeCharacteristic == null) {
            throw new IllegalStateException(sMethodName + "(): Device not connected yet");
        }
        enableIBeaconAdvertisingInternal();
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public ExecutionContext getScope() {
        return null;
    }

    // Always logs the new adapter state; it reaches the script only when onBluetoothStateChange
    // was supplied to connect.
    public void invokeOnBluetoothStateChange(String sNewState) {
        log("New bluetooth adapter state: " + sNewState);
        if (jsOnBluetoothStateChange == null) {
            return;
        }
        invokeCallback(jsOnBluetoothStateChange, sNewState);
    }

    // Passes the full stack trace as a string to the script's onValueReadError, or does nothing if
    // that callback was not given.
    public void invokeOnValueReadError(Exception e) {
        if (jsOnValueReadError == null) {
            return;
        }
        invokeCallback(jsOnValueReadError, Utils.getStackTraceString(e));
    }

    @ScriptAllowed
    public boolean isBleScannerReady() {
        return btAdapter.getBluetoothLeScanner() != null;
    }

    @ScriptAllowed
    public boolean isBleSupported() {
        PackageManager theManager = getPackageManager();
        return theManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    @ScriptAllowed
    public boolean isBluetoothSupported() {
        PackageManager theManager = getPackageManager();
        return theManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
    }

    @ScriptAllowed
    public boolean isConnected() {
        BluetoothManager btManager = getBluetoothManager();
        List<BluetoothDevice> lstConnections = btManager.getConnectedDevices(BluetoothProfile.GATT);
        BluetoothDevice foundDevice = findDevice(lstConnections, sMacAddress);
        return foundDevice != null;
    }

    @ScriptAllowed
    public boolean isEnabled() {
        return btAdapter.isEnabled();
    }

    /**
     * Listener that gets called when a batch of scan results is delivered.
     * @param results the list of results found.
     */
    @SuppressLint("NewApi")
    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        // For each result, the dedupe check comes first; a result that passes is wrapped for the
        // script, updates the RSSI when it is the target device, and sets nBatteryLevel from its
        // advertisement. So after the loop, the battery level is that of the last new result,
        // whatever its address.
        StringBuilder messageBuilder = new StringBuilder().append("onBatchScanResults()");
        if (results == null || results.isEmpty()) {
            log(messageBuilder.append("\nNo results"));
            return;
        }
        List<BleScanResultScript> lstResultsScript = new ArrayList<>();
        ScanResult currentResult;
        BleScanResultScript singleResultObject;
        for (int nIndex = 0; nIndex < results.size(); nIndex++) {
            currentResult = results.get(nIndex);
            String currentAddress = currentResult.getDevice().getAddress();
            messageBuilder.append("\nFound: ").append(currentAddress);
            if (!bAddExtendedScanData) {
                if (lstAlreadyScanned.contains(currentAddress)) {
                    continue;
                } else {
                    lstAlreadyScanned.add(currentAddress);
                }
            }
            singleResultObject = new BleScanResultScript(appData, currentResult);
            lstResultsScript.add(singleResultObject);
            if (TextUtils.equals(currentAddress, sMacAddress)) {
                nLastRssiRead = currentResult.getRssi();
            }
            nBatteryLevel = getBatteryLevelFromScanRecordData(currentResult);
        }
        log(messageBuilder);
        if (lstResultsScript.isEmpty()) {
            return;
        }
        try {
            for (BleScanResultScript iteratedItem : lstResultsScript) {
                // Each new result triggers its own onScanResults call; an exception from one call
                // stops the remaining ones and goes to handleError.
                invokeCallback(jsOnScanResults, iteratedItem);
            }
        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        logBleCharacteristicCallback("onCharacteristicChanged", gatt, characteristic);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        logBleCharacteristicCallback("onCharacteristicRead", gatt, characteristic, status);
        if (characteristic == null) {
            return;
        }
        try {
            // Upper-cased so it matches the upper-case switch labels; UUID.toString() yields lower
            // case.
            String sUuid = characteristic.getUuid().toString().toUpperCase(Locale.US);
            switch (sUuid) {
                case SENSOR_CHARACTERISTIC_STRING: {
                    log("Sensor characteristic value read");
                    // Byte 0 is the integer part, byte 1 humidity and byte 2 the decimal part. The
                    // temperature is built by joining the parts as text: bytes 23 and 5 give
                    // "23.5", that is 23.5, and bytes 23 and 12 give 23.12.
                    final int nTemperatureInt = getUnsignedIntValue(characteristic, 0, 0);
                    nHumidity = getUnsignedIntValue(characteristic, 1, 0);
                    final int nTemperatureDec = getUnsignedIntValue(characteristic, 2, 0);
                    nTemperature = Float.parseFloat(nTemperatureInt + "." + nTemperatureDec);
                    readTxPowerInternal();
                    break;
                }
                case TX_POWER_CHARACTERISTIC_STRING: {
                    log("TX power characteristic value read");
                    // Read as a signed byte through getByteValue.
                    nTxPower = getByteValue(characteristic, 0);
                    readAccelerometerInternal();
                    break;
                }
                case ACCELEROMETER_CHARACTERISTIC_STRING: {
                    log("Accelerometer characteristic value read");
                    // Three unsigned 16-bit values at offsets 0, 2 and 4, so a full reading needs
                    // six bytes; an axis whose bytes are missing reads as 0.
                    nAccelerometerX = getUnsignedInt16Value(characteristic, 0, 0);
                    nAccelerometerY = getUnsignedInt16Value(characteristic, 2, 0);
                    nAccelerometerZ = getUnsignedInt16Value(characteristic, 4, 0);
                    readRemoteRssiInternal();
                    break;
                }
                case ADVERTISING_MODE_CHARACTERISTIC_STRING: {
                    log("Advertising mode characteristic read");
                    byte[] buffMode = characteristic.getValue();
                    if (buffMode == null || buffMode.length == 0) {
                        log("Empty value for mode");
                    } else if (Arrays.equals(buffMode, IBEACON_MODE)) {
                        log("iBeacon mode");
                    } else if (Arrays.equals(buffMode, EDDYSTONE_UID_MODE)) {
                        log("Eddystone UID mode");
                    } else if (Arrays.equals(buffMode, EDDYSTONE_URL_MODE)) {
                        log("Eddystone URL mode");
                    } else if (Arrays.equals(buffMode, EDDYSTONE_TLM_MODE)) {
                        log("Eddystone TLM mode");
                    } else {
                        log("Unknown BLE advertising mode");
                    }
                    break;
                }
                default: {
                    log("Unknown characteristic read: " + sUuid);
                    break;
                }
            }
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        logBleCharacteristicCallback("onCharacteristicWrite", gatt, characteristic, status);
        if (characteristic == null) {
            return;
        }
        try {
            String sUuid = characteristic.getUuid().toString().toUpperCase(Locale.US);
            switch (sUuid) {
                case PAIR_CHARACTERISTIC_A_STRING: {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        log("Error, cannot write pair characteristic A");
                        invokeCallback(jsOnConnectFailed, "Error, cannot write pair characteristic A");
                        break;
                    }
                    log("Pairing done. Invoking onConnected callback");
                    invokeCallback(jsOnConnected);
                    // Now we can read values
                    postNewReadValueTask();
                    break;
                }
                case PAIR_CHARACTERISTIC_B_STRING: {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        log("Error, cannot write pair characteristic B");
                        invokeCallback(jsOnConnectFailed, "Error, cannot write pair characteristic B");
                        break;
                    }
                    log("Pairing device, second step, characteristic B written, now writing characteristic A");
                    // Writes A with the value doDevicePair already stored, which finishes pairing
                    // in the A case above.
                    gatt.writeCharacteristic(pairCharacteristicA);
                    break;
                }
                case DEVICE_NAME_CHARACTERISTIC_STRING: {
                    log("Device name characteristic written");
                    break;
                }
                case SENSOR_SWITCH_CHARACTERISTIC_STRING: {
                    log("Sensor switch characteristic written");
                    // Looks at the cached switch value; after readSensorInternal's own write, it
                    // is SENSOR_ON, so the sensor read follows and the cycle continues.
                    if (isSensorSwitchOn()) {
                        log("Sensor switch is ON. Reading values");
                        gatt.readCharacteristic(sensorCharacteristic);
                    } else {
                        log("Sensor switch is OFF. Not reading values");
                    }
                    break;
                }
                case ACCELEROMETER_SWITCH_CHARACTERISTIC_STRING: {
                    log("Accelerometer switch characteristic written");
                    if (isAccelerometerSwitchOn()) {
                        log("Accelerometer switch is ON. Reading values");
                        gatt.readCharacteristic(accelerometerCharacteristic);
                    } else {
                        log("Accelerometer switch is OFF. Not reading values");
                    }
                    break;
                }
                case ADVERTISING_MODE_CHARACTERISTIC_STRING: {
                    log("Advertising mode characteristic written");
                    byte[] buffMode = characteristic.getValue();
                    if (buffMode == null || buffMode.length == 0) {
                        log("Empty value for mode");
                    } else {
                        if (Arrays.equals(buffMode, IBEACON_MODE)) {
                            log("iBeacon mode has been set");
                        } else if (Arrays.equals(buffMode, EDDYSTONE_UID_MODE)) {
                            log("Eddystone UID mode has been set");
                        } else if (Arrays.equals(buffMode, EDDYSTONE_URL_MODE)) {
                            log("Eddystone URL mode has been set");
                        } else if (Arrays.equals(buffMode, EDDYSTONE_TLM_MODE)) {
                            log("Eddystone TLM mode has been set");
                        } else {
                            log("Unknown BLE advertising mode has been set");
                        }
                    }
                    break;
                }
                default: {
                    log("Unknown characteristic written: " + sUuid);
                    break;
                }
            }
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        logBleConnectionCallback(gatt, status, newState);
        nConnectionState = newState;
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS: {
                try {
                    onConnectionStateChangeSuccess(gatt, status, newState);
                } catch (Exception ex) {
                    handleError(ex);
                }
                break;
            }
            // Error statuses that are still handled as a connection state change
            case 19:
            case GattCodes.GATT_ERROR:
            case BluetoothGatt.GATT_FAILURE: {
                try {
                    onConnectionStateChangeFailure(gatt, status, newState);
                } catch (Exception ex) {
                    handleError(ex);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        logBleDescriptorCallback("onDescriptorRead", gatt, descriptor, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        logBleDescriptorCallback("onDescriptorWrite", gatt, descriptor, status);
    }

    @Override
    public void onGpsStatusChanged(int event) {
        switch (event) {
            case GpsStatus.GPS_EVENT_STARTED:
                invokeOnLocationStatusChange("on");
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                invokeOnLocationStatusChange("off");
                break;
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        logBleCallback("onMtuChanged", gatt, status);
    }

    @Override
    public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        logBleCallback("onPhyRead", gatt, status);
    }

    @Override
    public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        logBleCallback("onPhyUpdate", gatt, status);
    }

    /**
     * onReadRemoteRssi() callback.
     * @param gatt The gatt instance that found the RSSI.
     * @param rssi The found RSSI.
     * @param status GATT operation status.
     */
    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        logBleCallback("onReadRemoteRssi", gatt, status);
        if (status != BluetoothGatt.GATT_SUCCESS) {
            return;
        }
        try {
            BluetoothDevice btDevice = gatt.getDevice();
            if (btDevice == null) {
                return;
            }
            String sDeviceMacAddress = btDevice.getAddress();
            if (TextUtils.isEmpty(sDeviceMacAddress)) {
                return;
            }
            if (TextUtils.isEmpty(sMacAddress)) {
                return;
            }
            if (TextUtils.equals(sDeviceMacAddress, sMacAddress)) {
                nLastRssiRead = rssi;
                invokeCallback(jsOnValueRead, getResultObject());
            }
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        logBleCallback("onReliableWriteCompleted", gatt, status);
    }

    /**
     * Listener that gets called when the scan fails.
     * @param nErrorCode the scan error code.
     */
    @Override
    public void onScanFailed(int nErrorCode) {
        String sErrorDescription = ScanErrorCodes.getDescription(nErrorCode);
        log("onScanFailed(), error code " + nErrorCode + " " + sErrorDescription);
        try {
            invokeCallback(jsOnScanFailed, nErrorCode, sErrorDescription);
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Listener that gets called when new data is obtained during a scan.
     * @param nCallbackType the currently used callback type.
     * @param currentResult the result found.
     */
    @SuppressLint("NewApi")
    @Override
    public void onScanResult(int nCallbackType, ScanResult currentResult) {
        StringBuilder messageBuilder = new StringBuilder();
        messageBuilder.append("onScanResult(), nCallbackType: ");
        if (nCallbackType == ScanSettings.CALLBACK_TYPE_ALL_MATCHES) {
            messageBuilder.append("CALLBACK_TYPE_ALL_MATCHES");
        } else if (nCallbackType == ScanSettings.CALLBACK_TYPE_FIRST_MATCH) {
            messageBuilder.append("CALLBACK_TYPE_FIRST_MATCH");
        } else if (nCallbackType == ScanSettings.CALLBACK_TYPE_MATCH_LOST) {
            messageBuilder.append("CALLBACK_TYPE_MATCH_LOST");
        } else {
            messageBuilder.append(nCallbackType);
        }
        if (currentResult == null) {
            log(messageBuilder.append("\nNo results"));
            return;
        }
        String currentAddress = currentResult.getDevice().getAddress();
        messageBuilder.append("\nFound: ").append(currentAddress);
        // The script wrapper is built before the dedupe check, even for results that are then
        // dropped.
        BleScanResultScript singleResultObject = new BleScanResultScript(appData, currentResult);
        log(messageBuilder);
        try {
            int nCurrentResultRssi = currentResult.getRssi();
            if (TextUtils.equals(currentAddress, sMacAddress)) {
                nLastRssiRead = nCurrentResultRssi;
                nBatteryLevel = getBatteryLevelFromScanRecordData(currentResult);
                log("RSSI: " + nCurrentResultRssi + " Battery level: " + nBatteryLevel);
            }
            if (!bAddExtendedScanData) {
                if (lstAlreadyScanned.contains(currentAddress)) {
                    return;
                }
                lstAlreadyScanned.add(currentAddress);
            }
            invokeCallback(jsOnScanResults, singleResultObject);
        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        logServiceDiscoveryCallback(gatt, status);
        try {
            if (gatt == null) {
                invokeCallback(jsOnConnectFailed, "Empty btGatt device");
                return;
            }
            getNeededBleObjects(gatt);
            doDevicePair(gatt);
        } catch (Exception exc) {
            handleError(exc);
        }
    }

    public synchronized void postNewReadValueTask() {
        log("Posting new read value task");
        // The task reads, sleeps nUpdateInterval, then posts its successor, so one chain runs at a
        // time on the single-thread executor. A separate thread waits on the future and reports to
        // onValueReadError if the task fails, is interrupted or does not finish within
        // twice nUpdateInterval milliseconds.
        Future<?> submit = getExecutor().submit(BeaconyManager.this::postNewReadValueTaskInternal);
        // A new watcher thread is started for every post, so one runs per cycle and blocks until
        // its task ends or the time runs out.
        new Thread(() -> doTimeoutCheckThread(submit)).start();
    }

    @ScriptAllowed
    public void readAccelerometer(Object... params) throws InterruptedException {
        String sMethodName = "ReadAccelerometer";
        if (btGatt == null) {
            throw new IllegalStateException(sMethodName + "(): Device is not connected yet");
        }
        if (accelerometerSwitchCharacteristic == null) {
            throw new IllegalStateException(sMethodName + "(): Sensor switch characteristic not obtained yet");
        }
        selfObject = getSelfObject();
        readAccelerometerInternal();
    }

    @ScriptAllowed
    public void readRemoteRssi(Object... params) {
        String sMethodName = "ReadRemoteRssi";
        if (btGatt == null) {
            throw new IllegalStateException(sMethodName + "(): Device not connected yet");
        }
        selfObject = getSelfObject();
        readRemoteRssiInternal();
    }

    @ScriptAllowed
    public void readSensor(Object... params) throws InterruptedException {
        String sMethodName = "ReadSensor";
        if (btGatt == null) {
            throw new IllegalStateException(sMethodName + "(): Device is not connected yet");
        }
        if (sensorSwitchCharacteristic == null) {
            throw new IllegalStateException(sMethodName + "(): Sensor switch characteristic not obtained yet");
        }
        selfObject = getSelfObject();
        readSensorInternal();
    }

    // Public entry point also used by the read-cycle task. It does nothing without the GATT or
    // either sensor characteristic. When the cached switch is not on, it writes SENSOR_ON and lets
    // the write callback start the read; otherwise it reads directly.
    public void readSensorInternal() throws InterruptedException {
        if (btGatt == null || sensorSwitchCharacteristic == null || sensorCharacteristic == null) {
            return;
        }
        if (Thread.interrupted()) {
            Thread.currentThread().interrupt();
            throw new InterruptedException();
        }
        if (!isSensorSwitchOn()) {
            sensorSwitchCharacteristic.setValue(SENSOR_ON);
            btGatt.writeCharacteristic(sensorSwitchCharacteristic);
        } else {
            btGatt.readCharacteristic(sensorCharacteristic);
        }
    }

    @ScriptAllowed
    public void readTxPower(Object... params) {
        String sMethodName = "ReadTxPower";
        if (btGatt == null || txPowerCharacteristic == null) {
            throw new IllegalStateException(sMethodName + "(): Device not connected yet");
        }
        selfObject = getSelfObject();
        readTxPowerInternal();
    }

    @ScriptAllowed
    public void setDeviceName(Object... params) {
        String sMethodName = "SetDeviceName";
        Utils.checkArgsNotNull(sMethodName, params);
        Utils.checkArgCount(sMethodName, params, 1);
        Object objDeviceName = params[0];
        if (objDeviceName == null) {
            throw new IllegalArgumentException(sMethodName + "(): Parameter must not be empty");
        }
        if (!(objDeviceName instanceof CharSequence)) {
            throw new IllegalArgumentException(sMethodName + "(): Invalid parameter of type " + objDeviceName.getClass().getSimpleName());
        }
        String sDeviceName = StringUtils.toText(objDeviceName);
        if (TextUtils.isEmpty(sDeviceName)) {
            throw new IllegalArgumentException(sMethodName + "(): Name parameter must be a non empty string");
        }
        if (sDeviceName.length() > 10) {
            throw new IllegalArgumentException(sMethodName + "(): Device name must not exceed 10 characters");
        }
        byte[] btArrDeviceName = Utils.hexStringToBytes(Utils.stringToHex(sDeviceName));
        if (btGatt == null || deviceNameCharacteristic == null) {
            throw new IllegalStateException(sMethodName + "(): Device not connected yet");
        }
        deviceNameCharacteristic.setValue(btArrDeviceName);
        btGatt.writeCharacteristic(deviceNameCharacteristic);
    }

    @ScriptAllowed
    public BeaconyManager setMacAddress(Object... params) {
        String sMethodName = "SetMacAddress";
        Utils.checkArgsNotNull(sMethodName, params);
        Utils.checkArgCount(sMethodName, params, 1);
        String sLocalMacAddress = StringUtils.toTextOrDefault(params[0], null);
        if (TextUtils.isEmpty(sLocalMacAddress)) {
            throw new IllegalArgumentException(sMethodName + ":() Empty MAC address");
        }
        if (!BluetoothAdapter.checkBluetoothAddress(sLocalMacAddress)) {
            throw new IllegalArgumentException(sMethodName + ":() Invalid MAC address " + sLocalMacAddress);
        }
        sMacAddress = sLocalMacAddress;
        return this;
    }

    @ScriptAllowed
    public void startDeviceScan(Object... params) throws InterruptedException {
        String sMethodName = "StartDeviceScan";
        Utils.checkArgsNotNull(sMethodName, params);
        Utils.checkArgCount(sMethodName, params, 1);
        log("Invoking startDeviceScan()");
        NativeObject ssoOptions = (NativeObject)params[0];
        jsOnScanResults = ScriptObjectUtils.getValue(ssoOptions, "onScanResults", null);
        jsOnScanFailed = ScriptObjectUtils.getValue(ssoOptions, "onScanFailed", null);
        bAddExtendedScanData = ScriptObjectUtils.getBoolean(ssoOptions, "addExtendedScanData", false);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new UnsupportedOperationException(sMethodName + "(): Not available on API levels lower than " + Build.VERSION_CODES.LOLLIPOP);
        }
        selfObject = getSelfObject();
        enableBluetooth(sMethodName);
        BluetoothLeScanner leScanner = btAdapter.getBluetoothLeScanner();
        if (leScanner == null) {
            throw new IllegalStateException("Cannot obtain Bluetooth Low Energy adapter");
        }
        List<ScanFilter> lstFilters = new ArrayList<>();
        lstFilters.add(new ScanFilter.Builder().setServiceUuid(BEACONY_SERVICE_FIRST).build());
        lstFilters.add(new ScanFilter.Builder().setServiceUuid(BEACONY_SERVICE_SECOND).build());
        lstFilters.add(new ScanFilter.Builder().setServiceUuid(BEACONY_SERVICE_THIRD).build());
        lstFilters.add(new ScanFilter.Builder().setServiceUuid(BEACONY_SERVICE_FOURTH).build());

        leScanner.startScan(lstFilters,
                new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build(),
                scanCallbackWrapper);
        // The dedupe list is cleared after startScan, so every device is reported again in a new
        // scan.
        lstAlreadyScanned.clear();
        log("leScanner.startScan() invoked");
    }

    @ScriptAllowed
    public void stopDeviceScan() {
        String sMethodName = "StopDeviceScan";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new UnsupportedOperationException(sMethodName + "(): Not available on API levels lower than " + Build.VERSION_CODES.LOLLIPOP);
        }
        log("Invoking stopDeviceScan()");
        doBluetoothExistsCheck();
        BluetoothLeScanner leScanner = btAdapter.getBluetoothLeScanner();
        if (leScanner != null) {
            leScanner.stopScan(scanCallbackWrapper);
        }
        lstAlreadyScanned.clear();
        log("leScanner.stopScan() invoked");
    }

    @Override
    @ScriptAllowed
    public String toString() {
        StringBuilder infoBuilder = new StringBuilder();
        infoBuilder.append("BeaconyManager script object.");
        if (!TextUtils.isEmpty(sMacAddress)) {
            infoBuilder
                    .append("\nMAC address: ")
                    .append(sMacAddress);
        }
        infoBuilder
                .append("\nConnection state: ")
                .append(GattCodes.describeState(nConnectionState));
        if (btGatt != null) {
            infoBuilder.append("\nGATT object exists");
        }
        if (selfObject != null) {
            infoBuilder
                    .append("\nSelf: ")
                    .append(selfObject.toString());
        }
        if (nTemperature != 0) {
            infoBuilder
                    .append("\nTemperature: ")
                    .append(nTemperature)
                    .append('\u00ba');
        }
        if (nHumidity != 0) {
            infoBuilder
                    .append("\nHumidity: ")
                    .append(nHumidity)
                    .append('%');
        }
        if (nTxPower != 0) {
            infoBuilder
                    .append("\nTX power: ")
                    .append(nTxPower);
        }
        return infoBuilder.toString();
    }

    @ScriptAllowed
    public String getMacAddress() {
        return (sMacAddress == null) ? "" : sMacAddress;
    }

    @SuppressLint("NewApi")
    private static void logBleCharacteristicCallback(String pCallbackName, BluetoothGatt gatt,
                                                     BluetoothGattCharacteristic characteristic) {
        StringBuilder messageBuilder = new StringBuilder()
                .append(pCallbackName)
                .append("() ");
        if (characteristic == null) {
            messageBuilder.append("characteristic == null");
        } else {
            UUID uuid = characteristic.getUuid();
            if (uuid == null) {
                messageBuilder.append("uuid == null");
            } else {
                messageBuilder.append(uuid);
            }
        }
        messageBuilder.append(" MAC address: ").append(getMacAddress(gatt));
        log(messageBuilder);
    }

    @Override
    public Object GetPropertyManager(String memberName, Object[] args) {
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }
}
