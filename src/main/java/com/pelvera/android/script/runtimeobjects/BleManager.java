/*
 * Exposes Bluetooth LE scanning to scripts. startScan reads the onDiscovered, onCompleted and
 * onError callbacks and optional filters from a script object. It checks the API level, location
 * services and the adapter, then starts either the framework scanner through a ScanResultForwarder
 * (API 21 and up) or the legacy startLeScan path. Each discovered device is wrapped in a
 * BleDeviceScript and handed to onDiscovered through invokeCallback, which swaps the global "self"
 * for the object captured when the scan started. stopScan, called by the script or by an optional
 * timeout thread, stops scanning and fires onCompleted. The callback fields are shared instance
 * state that every startScan overwrites.
 */
package com.pelvera.android.script.runtimeobjects;

import app.script.ScriptObjectUtils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;

import utils.StringUtils;

import errors.ExceptionWrapper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.NativeObject;

import activitysupport.ErrorReporter;
import activitysupport.Modes;
import activitysupport.ScanErrorCodes;
import activitysupport.ScanListener;
import activitysupport.ScanResultForwarder;
import activitysupport.ExecutionContext;
import activitysupport.NamedNode;
import activitysupport.ScreenController;
import activitysupport.AppContext;

import typeinfo.FunctionInfoBuilder;

@ScriptAllowed
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
@Keep
public final class BleManager
extends BaseFunction
implements
		IRuntimeObject, BluetoothAdapter.LeScanCallback, ScanListener
{
	/**
	 * Used as the script-visible name (getName, toString) and as the log tag and error-message
	 * prefix.
	 */
	private static final String TAG = "BleManager";

	/**
	 * Application context, so this object never holds on to an Activity; getApp also casts it to
	 * AppContext.
	 */
	private final Context context;
	private final BluetoothAdapter btAdapter;

	/**
	 * Script callbacks, null until startScan assigns them; invokeCallback silently skips a null
	 * one.
	 */
	private Object jsOnDiscovered;
	private Object jsOnCompleted;
	private Object jsOnError;

	/**
	 * Receives the API 21+ scanner callbacks and forwards them to onScanResult, onBatchScanResults
	 * and onScanFailed here; null below API 21, where this object itself is the LeScanCallback.
	 */
	private final ScanResultForwarder scanCallbackWrapper;
	private boolean bDebugMode;
	/**
	 * The global "self" seen when startScan ran; invokeCallback installs it for the duration of
	 * each callback.
	 */
	private IXoneObject selfObject;

	@Keep
	public BleManager(Context context)
	{
		this.context = context.getApplicationContext();
		btAdapter = Utils.getBluetoothAdapterSafe(this.context);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			scanCallbackWrapper = new ScanResultForwarder(this);
		} else {
			scanCallbackWrapper = null;
		}

		XOneJavascript.addFunctions(this);
	}

	@Override
	@ScriptAllowed
	public String toString()
	{
		return TAG;
	}

	// IRuntimeObject begin
	@Override
	public Object call(org.mozilla.javascript.Context cx, org.mozilla.javascript.Scriptable scope, org.mozilla.javascript.Scriptable thisObj, Object[] args)
	{
		// Calling the object as a script function returns a fresh manager on the same application
		// context, with its own callbacks and debug flag.
		return new BleManager(context);
	}

	@Override
	public String getName()
	{
		return TAG;
	}

	@Override
	public ExecutionContext getScope()
	{
		return null;
	}

	@Override
	public Object Invoke(String strName, int iType, Object[] prms)
	{
		// Lower-cased with Locale.US so "StartScan", "SCAN" and "scan" all dispatch alike;
		// "scan"/"stop" are aliases of startScan/stopScan.
		final String lcaseMethodName = strName.toLowerCase(Locale.US);
		switch(lcaseMethodName) {
			case "setdebugmode":
				return setDebugMode(prms);
			case "startscan":
			case "scan":
				return startScan(prms);
			case "stop":
			case "stopscan":
				return stopScan(prms);
			default: throw new IllegalArgumentException(getName() + ": Function/method/property " + strName + " not implemented.");
		}
	}

	@Override
	public Object GetPropertyManager(String strName, Object[] prms)
	{
		return null;
	}

	@Override
	public String getDefaultMethod()
	{
		return null;
	}

	/**
	 * Type information map. Keys are lower-case method names. Values are structs of type {@link activitysupport.NamedNode}.
	 */
	private static final Map<String, NamedNode> mapTypeInfo = createTypeInfoData();

	@Override
	public NamedNode GetTypeInfo(String method)
	{
		// Same Locale.US lower-casing as the keys built in createTypeInfoData, so lookups are
		// case-insensitive; unknown names give null.
		String lcaseMethodName = method.toLowerCase(Locale.US);
		if(mapTypeInfo.containsKey(lcaseMethodName)) {
			return mapTypeInfo.get(lcaseMethodName);
		} else {
			return null;
		}
	}

	/**
	 * Describes SetDebugMode and StartScan with one parameter each and StopScan with none; keys
	 * are the lower-cased names so GetTypeInfo can match them.
	 */
	private static Map<String, NamedNode> createTypeInfoData()
	{
		Map<String, NamedNode> mapData = new Hashtable<>();
		FunctionInfoBuilder tSign;

		tSign = new FunctionInfoBuilder(
			"SetDebugMode",
			Modes.MODE_SINGLE
		);
		tSign.addParameter(
			"DebugMode",
			6,
			false
		);
		mapData.put(tSign.getName().toLowerCase(Locale.US), tSign);

		tSign = new FunctionInfoBuilder(
			"StartScan",
			Modes.MODE_SINGLE
		);
		tSign.addParameter(
			"Parameters",
			8,
			false
		);
		mapData.put(tSign.getName().toLowerCase(Locale.US), tSign);

		tSign = new FunctionInfoBuilder(
			"StopScan",
			Modes.MODE_SINGLE
		);
		mapData.put(tSign.getName().toLowerCase(Locale.US), tSign);
		return mapData;
	}
	// IRuntimeObject end

	private boolean isDebugMode()
	{
		return this.bDebugMode;
	}

	public void DebugLog(CharSequence strMessage)
	{
		// Logs only non-empty messages, and only after setDebugMode(true).
		if(TextUtils.isEmpty(strMessage)) return;

		if(!isDebugMode()) return;

		Utils.logInfo(TAG, strMessage);
	}

	private void doApiLevelCheck()
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			throw new UnsupportedOperationException(TAG + " script object is not available on API levels below Android 4.3");
		}
	}

	private void doLocationEnabledCheck(String strMethodName)
	{
		final LocationManager locManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		// Without a location service the check is skipped and the scan goes ahead.
		if(locManager == null) return;

		// getProviders(true) returns only the enabled providers, so an empty list, or one that holds
		// only the passive provider (which can stay enabled), means location is switched off.
		final List<String> enabledProviders = locManager.getProviders(true);
		if(enabledProviders == null || enabledProviders.isEmpty()
				|| (enabledProviders.size() == 1 && LocationManager.PASSIVE_PROVIDER.equals(enabledProviders.get(0)))) {
			throw new IllegalStateException(
				strMethodName + "(): Location services must be enabled before using the BLE API"
			);
		}
	}

	@SuppressLint("MissingPermission")
	private void enableBluetooth(String strMethodName)
	{
		// Blocks the calling thread until the adapter reports enabled; an interrupt during the
		// wait is rethrown wrapped by ExceptionWrapper.
		if(btAdapter.isEnabled()) return;

		DebugLog("Bluetooth is not enabled. Trying to enable it now");
		if(btAdapter.enable() == false) {
			throw new IllegalStateException(strMethodName + "(): Cannot enable bluetooth adapter");
		} else {
			while(!btAdapter.isEnabled()) {
				// Wait 500ms between calls to enable until the adapter reports it is enabled.
				DebugLog("Sleeping for 500 ms until adapter is enabled");
				try {
					Thread.sleep(500L);
				} catch(InterruptedException e) {
					throw ExceptionWrapper.wrap(e);
				}
				// enable() is called again on each round, not only once before the loop.
				btAdapter.enable();
			}
		}
	}

	private AppContext getApp()
	{
		return (AppContext)this.context.getApplicationContext();
	}

	private ScreenController getLastEditView()
	{
		final AppContext app = getApp();
		// The fragment manager is cast to ScreenController; a disposed controller is treated as
		// absent so errors fall back to a stack trace.
		final ScreenController result = (ScreenController)app.getFragmentManager();
		return ((result == null) || result.isDisposed()) ? null : result;
	}

	/**
	 * Returns the global "self" only when it is an IXoneObject; null when there is no global scope
	 * or it holds anything else.
	 */
	private static IXoneObject getSelfObject()
	{
		IXoneObject result = null;

		final ScriptableObject globalScope = XOneJavascript.getGlobalScope();
		if(globalScope == null) return result;

		Object objName = globalScope.get("self");
		if(objName instanceof IXoneObject) {
			result = (IXoneObject)objName;
		}

		return result;
	}

	private void handleErrorByFramework(Throwable error)
	{
		final ErrorReporter view = getLastEditView();

		if(view != null) {
			view.showError(error);
		} else {
			error.printStackTrace();
		}
	}

	public void handleError(Throwable error)
	{
		// If the onError callback itself throws, that second exception goes to the framework and
		// the original error is not reported.
		if(error == null) return;

		if(jsOnError != null) {
			try {
				invokeCallback(jsOnError, Utils.getExceptionSummary(error));
			} catch(Exception callbackError) {
				handleErrorByFramework(callbackError);
			}
		} else {
			handleErrorByFramework(error);
		}
	}

	@ScriptAllowed
	public BleManager setDebugMode(Object... prms)
	{
		Utils.checkArgsNotNull("SetDebugMode", prms);
		Utils.checkArgCount("SetDebugMode", prms, 1);

		// prms[0] is converted by StringUtils.toBoolean; exactly one non-null argument is
		// required.
		this.bDebugMode = StringUtils.toBoolean(prms[0]);
		return this;
	}

	@ScriptAllowed
	@Deprecated
	public BleManager scan(Object... prms)
	{
		return startScan(prms);
	}

	@ScriptAllowed
	@Deprecated
	public BleManager stop(Object... prms)
	{
		return stopScan(prms);
	}

	private void doScanThread(final long timeout)
	{
		Thread.currentThread().setName("BleScanTimeoutThread");

		try {
			// After the timeout, stopScan fires onCompleted; an interrupt ends the wait without
			// stopping the scan.
			Thread.sleep(timeout);
			stopScan();
		} catch(InterruptedException ie) {
			// Do nothing
		} catch(Exception genericError) {
			// Failures in stopScan here run on this background thread, so they are routed to
			// onError instead of propagating.
			handleError(genericError);
		}
	}

	@Override
	public void onScanResult(final int callbackType, final ScanResult result) {
		if(jsOnDiscovered == null) return;

		try {
			// Each result is wrapped in a new BleDeviceScript before onDiscovered sees it.
			invokeCallback(jsOnDiscovered, new BleDeviceScript(context, this, result));
		} catch(Exception e) {
			handleError(e);
		}
	}

	@Override
	public void onBatchScanResults(List<ScanResult> results) {
		if(jsOnDiscovered == null) return;

		try {
			// Null entries are skipped; an exception on one result abandons the rest of the batch.
			for(final ScanResult tResult : results) {
				if(tResult == null) continue;

				invokeCallback(jsOnDiscovered, new BleDeviceScript(context, this, tResult));
			}
		} catch(Exception e) {
			handleError(e);
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void onScanFailed(int errorCode) {
		// The numeric code is turned into text for onError; an exception from that callback is
		// only printed.
		final String extendedDescription = ScanErrorCodes.getDescription(errorCode);
		try {
			invokeCallback(jsOnError, extendedDescription);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("MissingPermission")
	@ScriptAllowed
	public BleManager startScan(Object... prms)
	{
		// Takes exactly one argument, which must be a script object (NativeObject), otherwise the
		// cast throws.
		Utils.checkArgCount("StartScan", prms, 1);

		final NativeObject params = (NativeObject)prms[0];

		jsOnDiscovered = ScriptObjectUtils.getValue(params, "onDiscovered", null);
		jsOnCompleted = ScriptObjectUtils.getValue(params, "onCompleted", null);
		jsOnError = ScriptObjectUtils.getValue(params, "onError", null);

		// Default 0 means no automatic stop; the script must call stopScan.
		final long scanTimeout = ScriptObjectUtils.getLong(params, "timeout", 0L);

		final String allowedGATTService = ScriptObjectUtils.getString(params, "service", null);
		final String deviceName = ScriptObjectUtils.getString(params, "deviceName", null);
		final String macAddress = ScriptObjectUtils.getString(params, "macAddress", null);

		final String strMethodName = "StartScan";
		// The callback fields are already overwritten before these checks, so a rejected call
		// still replaces the previous scan's handlers.
		if(jsOnDiscovered == null) {
			throw new IllegalArgumentException(strMethodName + "(): Empty onDiscovered callback");
		}
		if(jsOnCompleted == null) {
			throw new IllegalArgumentException(strMethodName + "(): Empty onCompleted callback");
		}
		if(jsOnError == null) {
			throw new IllegalArgumentException(strMethodName + "(): Empty onError callback");
		}

		selfObject = getSelfObject();

		// Order matters: cheap checks first, then enableBluetooth, which may block while the
		// adapter powers up.
		doApiLevelCheck();
		doLocationEnabledCheck(strMethodName);
		enableBluetooth(strMethodName);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			final BluetoothLeScanner btScanner = btAdapter.getBluetoothLeScanner();

			// A single filter holds all given criteria, so a device must match every one; with
			// none given the filter has no criteria and matches all advertisements.
			final List<ScanFilter> filters = new ArrayList<>();
			final ScanFilter.Builder builder = new ScanFilter.Builder();

			if(!TextUtils.isEmpty(macAddress)) {
				builder.setDeviceAddress(macAddress);
			}

			if(!TextUtils.isEmpty(deviceName)) {
				builder.setDeviceName(deviceName);
			}

			if(!TextUtils.isEmpty(allowedGATTService)) {
				// A malformed service UUID string makes fromString throw before the scan starts.
				final ParcelUuid uuid = ParcelUuid.fromString(allowedGATTService);
				builder.setServiceUuid(uuid);
			}

			filters.add(builder.build());

			final ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
			settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// On API 23+ every matching advertisement is reported, not only the first per
				// device.
				settingsBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
			}

			btScanner.startScan(filters, settingsBuilder.build(), scanCallbackWrapper);
		} else {
			// On the legacy path a start failure is reported to onError instead of thrown, and the
			// timeout thread below still starts.
			if(btAdapter.startLeScan(this) == false) {
				invokeCallback(jsOnError, "Cannot start BLE scan");
			}
		}

		// For example timeout 10000 starts a thread that sleeps 10 s and then calls stopScan.
		if(scanTimeout > 0) {
			new Thread(() -> doScanThread(scanTimeout)).start();
		}

		return this;
	}

	@SuppressLint("MissingPermission")
	@ScriptAllowed
	public BleManager stopScan(Object... prms)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			final BluetoothLeScanner btScanner = btAdapter.getBluetoothLeScanner();
			// The scanner can be null when the adapter is off; stopping is then skipped but
			// onCompleted still fires.
			if(btScanner != null) {
				btScanner.stopScan(scanCallbackWrapper);
			}
		} else {
			btAdapter.stopLeScan(this);
		}

		// onCompleted fires on every call, whether from the script or from the timeout thread.
		invokeCallback(jsOnCompleted);
		return this;
	}

	// BluetoothAdapter.LeScanCallback begin
	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
	{
		if(jsOnDiscovered == null) return;

		try {
			// The legacy callback gives device, RSSI and raw record separately, so this
			// BleDeviceScript constructor takes them apart.
			invokeCallback(jsOnDiscovered, new BleDeviceScript(this.context, this, device, rssi, scanRecord));
		} catch(Exception e) {
			handleError(e);
		}
	}
	// BluetoothAdapter.LeScanCallback end

	private void invokeCallback(Object jsCallbackObject, Object... prms)
	{
		if(jsCallbackObject == null) return;

		final ScriptableObject globalScope = XOneJavascript.getGlobalScope();
		// With no global scope there is no "self" to swap, so the callback runs as is.
		if(globalScope == null) {
			XOneJavascript.callObject(jsCallbackObject, prms);
			return;
		}

		// The previous "self" is restored in finally, so the callback sees the startScan-time
		// object and the old value returns even if the callback throws.
		final Object prevSelf = ScriptableObject.getProperty(globalScope, "self");
		ScriptableObject.putProperty(globalScope, "self", selfObject);

		try {
			XOneJavascript.callObject(jsCallbackObject, prms);
		} finally {
			ScriptableObject.putProperty(globalScope, "self", prevSelf);
		}
	}
}
