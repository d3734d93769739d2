/*
 * Wraps one ScanResult as a read-only script object describing a discovered BLE device. Script
 * property reads arrive either through Invoke, which accepts only property gets, or through
 * GetPropertyManager, which builds a PropertyRuntimeObject using the type info in mapTypeInfo. The
 * @ScriptAllowed getters give direct access, several of them gated by API level. Battery level is
 * parsed once, in the constructor, from the raw advertising bytes; every other value is read on
 * demand from the device, the ScanResult or its ScanRecord. appData must be a ScriptRuntime2,
 * since GetPropertyManager and getScope cast it.
 */
package com.pelvera.android.script.runtimeobjects;

import advertising.AdvertisingStructure;
import advertising.AdvertisingDataParser;
import advertising.BatteryLevelStructure;

import vbs.runtime.PropertyRuntimeObject;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.os.ParcelUuid;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import utils.StringUtils;

import app.script.ScriptConverters;

import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.typedarrays.NativeInt8Array;

import activitysupport.Modes;
import activitysupport.ExecutionContext;
import activitysupport.NamedNode;
import activitysupport.ScriptRuntime2;

import typeinfo.FunctionInfoBuilder;

@ScriptAllowed
@SuppressLint("MissingPermission")
@Keep
public final class BleScanResultScript
extends BaseFunction
implements IRuntimeObject
{
	/**
	 * Taken from the ScanResult; used by the name, address, bond-state and class getters and by
	 * toString.
	 */
	private final BluetoothDevice btDevice;
	private final IXoneApp appData;
	private final ScanResult scanResult;
	/**
	 * May be null; getTxPowerLevel and getServiceData check for that.
	 */
	private final ScanRecord scanRecord;
	/**
	 * Fixed at construction; 0 when there is no scan record or no battery structure in it.
	 */
	private final int nBatteryLevel;

	@SuppressLint("NewApi")
	public BleScanResultScript(IXoneApp app, ScanResult result)
	{
		this.appData = app;
		this.scanResult = result;
		this.btDevice = result.getDevice();

		scanRecord = scanResult.getScanRecord();
		nBatteryLevel = getBatteryLevelFromScanRecordData(scanResult);

		XOneJavascript.addFunctions(this);
	}

	/**
	 * Type information map. Keys are lower-case method names. Values are structs of type {@link activitysupport.NamedNode}.
	 */
	private static final Map<String, NamedNode> mapTypeInfo = createTypeInfoData();

	/**
	 * Parses the raw advertising bytes into structures and returns the level from the first
	 * BatteryLevelStructure found; 0 when the result or record is null or no such structure
	 * exists.
	 */
	private static int getBatteryLevelFromScanRecordData(final ScanResult scanResult)
	{
		if(scanResult == null) return 0;

		final ScanRecord scanRecord = scanResult.getScanRecord();

		if(scanRecord == null) return 0;

		final byte[] scanRecordData = scanRecord.getBytes();
		final AdvertisingDataParser advParser = AdvertisingDataParser.getInstance();
		final List<AdvertisingStructure> structures = advParser.parse(scanRecordData);
		int result = 0;

		for(AdvertisingStructure tempItem : structures) {
			if(tempItem instanceof BatteryLevelStructure) {
				result = ((BatteryLevelStructure) tempItem).getBatteryLevel();
				break;
			}
		}

		return result;
	}

	/**
	 * Registers six property names, all lower case and without parameters; getServiceData,
	 * getTxPowerLevel and the API 26 getters are not listed, so they are reachable only as direct
	 * method calls.
	 */
	private static Map<String, NamedNode> createTypeInfoData()
	{
		Map<String, NamedNode> mapData = new Hashtable<>();
		FunctionInfoBuilder tSign;

		tSign = new FunctionInfoBuilder(
			"name",
			Modes.MODE_MULTI
		);
		mapData.put(tSign.getName().toLowerCase(Locale.US), tSign);

		tSign = new FunctionInfoBuilder(
			"macaddress",
			Modes.MODE_MULTI
		);
		mapData.put(tSign.getName().toLowerCase(Locale.US), tSign);

		tSign = new FunctionInfoBuilder(
			"bondstate",
			Modes.MODE_MULTI
		);
		mapData.put(tSign.getName().toLowerCase(Locale.US), tSign);

		tSign = new FunctionInfoBuilder(
			"deviceclass",
			Modes.MODE_MULTI
		);
		mapData.put(tSign.getName().toLowerCase(Locale.US), tSign);

		tSign = new FunctionInfoBuilder(
			"rssi",
			Modes.MODE_MULTI
		);
		mapData.put(tSign.getName().toLowerCase(Locale.US), tSign);

		tSign = new FunctionInfoBuilder(
			"batterylevel",
			Modes.MODE_MULTI
		);
		mapData.put(tSign.getName().toLowerCase(Locale.US), tSign);
		return mapData;
	}

	// IRuntimeObject begin
	@Override
	public Object GetPropertyManager(String strName, Object[] prms)
	{
		// GetTypeInfo returns null for unlisted names, and that null is passed to the
		// PropertyRuntimeObject unchanged.
		final PropertyRuntimeObject result = new PropertyRuntimeObject(
			strName,
			this,
			(ScriptRuntime2)appData,
			GetTypeInfo(strName)
		);
		result.setArgs(prms);
		return result;
	}

	@Override
	public NamedNode GetTypeInfo(String method)
	{
		// Lower-cased with Locale.US to match the keys built in createTypeInfoData.
		String lcaseMethodName = method.toLowerCase(Locale.US);
		if(mapTypeInfo.containsKey(lcaseMethodName)) {
			return mapTypeInfo.get(lcaseMethodName);
		} else {
			return null;
		}
	}

	@Override
	public Object Invoke(String strName, int iType, Object[] prms)
	{
		final String lcaseMethodName = strName.toLowerCase(Locale.US);

		// Only iType 2 reaches the property lookup; 0 is rejected as an unimplemented function and
		// every other value with a read-only message.
		switch(iType) {
			case 0:
				throw new UnsupportedOperationException(getName() + ": Function " + strName + " not implemented");
			case 2:
				break;
			case 1:
				throw new UnsupportedOperationException(getName() + ": Properties are read-only");
			default:
				throw new UnsupportedOperationException(getName() + ": Property " + strName + " is read-only");
		}

		// Covers the same six names as mapTypeInfo; any other name throws.
		switch(lcaseMethodName) {
			case "name":
				return getDeviceName();
			case "macaddress":
				return getMacAddress();
			case "bondstate":
				return getBondState();
			case "deviceclass":
				return getDeviceClass();
			case "rssi":
				return getRssi();
			case "batterylevel":
				return getBatteryLevel();
			default: throw new UnsupportedOperationException(getName() + ": Property " + strName + " not implemented");
		}
	}

	@Override
	public ExecutionContext getScope()
	{
		// Relies on appData being a ScriptRuntime2, else a ClassCastException.
		return ((ScriptRuntime2)appData).getExecutionContext();
	}

	@Override
	public String getName()
	{
		return "BleScanResult";
	}

	@Override
	public String getDefaultMethod()
	{
		return "";
	}
	// IRuntimeObject end

	// Convenience methods for Javascript access of the class structural fields

	/**
	 * Get the device name as it was advertised.
	 * 
	 * @return A string; may be empty.
	 */
	@ScriptAllowed
	public String getDeviceName()
	{
		return this.btDevice.getName();
	}

	/**
	 * Get the MAC address of the Bluetooth device.
	 *
	 * @return A MAC address string.
	 */
	@ScriptAllowed
	public String getMacAddress()
	{
		return this.btDevice.getAddress();
	}

	/**
	 * Get the bond state of the remote device.
	 *
	 * @return One of the strings "none", "bonding", or "bonded".
	 */
	@ScriptAllowed
	public String getBondState()
	{
		// Maps the three BluetoothDevice bond constants to strings; any other value throws instead
		// of returning a default.
		final int deviceState = this.btDevice.getBondState();
		String result;

		switch(deviceState) {
			case BluetoothDevice.BOND_BONDED:
				result = "bonded";
				break;
			case BluetoothDevice.BOND_BONDING:
				result = "bonding";
				break;
			case BluetoothDevice.BOND_NONE:
				result = "none";
				break;
			default: throw new IllegalStateException("Unknown bond state " + deviceState);
		}

		return result;
	}

	/**
	 * Get the Bluetooth class of the remote device.
	 *
	 * @return An integer. Compare against the constants defined by the {@link android.bluetooth.BluetoothClass.Device} class for the exact device type.
	 */
	@ScriptAllowed
	public int getDeviceClass()
	{
		return this.btDevice.getBluetoothClass().getDeviceClass();
	}

	@ScriptAllowed
	public int getRssi()
	{
		// The RSSI and the other API 21 getters below need the ScanResult accessors, so older
		// platforms throw UnsupportedOperationException.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			throw new UnsupportedOperationException("GetRssi(): Not available on API levels below 21 (Android 5.0 Lollipop)");
		}

		return this.scanResult.getRssi();
	}

	@ScriptAllowed
	public int getBatteryLevel()
	{
		return this.nBatteryLevel;
	}

	@ScriptAllowed
	public long getTimestampNanos()
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			throw new UnsupportedOperationException("GetTimestampNanos(): Not available on API levels below 21 (Android 5.0 Lollipop)");
		}

		return this.scanResult.getTimestampNanos();
	}

	@ScriptAllowed
	public int getTxPowerLevel()
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			throw new UnsupportedOperationException("GetTxPowerLevel(): Not available on API levels below 21 (Android 5.0 Lollipop)");
		}

		final ScanRecord scanRecordData = this.scanRecord;

		// A missing scan record gives 0 instead of an error.
		if(scanRecordData == null) return 0;

		return scanRecordData.getTxPowerLevel();
	}

	@ScriptAllowed
	public NativeInt8Array getServiceData(Object... prms)
	{
		Utils.checkArgsNotNull("GetServiceData", prms);
		Utils.checkArgCount("GetServiceData", prms, 1);

		// The argument is checked for emptiness before the API-level check, so an empty UUID fails
		// first on every platform.
		final String strServiceUuid = StringUtils.safeToString(prms[0]);

		if(TextUtils.isEmpty(strServiceUuid)) {
			throw new IllegalArgumentException("GetServiceData(): Empty service UUID argument");
		}

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			throw new UnsupportedOperationException("GetServiceData(): Not available on API levels below 21 (Android 5.0 Lollipop)");
		}

		// Returns null when there is no record or no data for that UUID; otherwise the bytes are
		// converted to a script Int8Array.
		if(scanRecord == null) return null;

		// A malformed UUID string makes fromString throw.
		final ParcelUuid serviceUuid = ParcelUuid.fromString(strServiceUuid);
		final byte[] decodedServiceData = scanRecord.getServiceData(serviceUuid);

		if(decodedServiceData == null) return null;

		return ScriptConverters.bytesToInt8Array(decodedServiceData);
	}

	@ScriptAllowed
	public int getAdvertisingSid()
	{
		// The advertising SID and the other extended-advertising getters below need API 26; older
		// platforms throw.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			throw new UnsupportedOperationException("GetAdvertisingSid(): Not available on API levels below 26 (Android 8.0 Oreo)");
		}

		return this.scanResult.getAdvertisingSid();
	}

	@ScriptAllowed
	public int getDataStatus()
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			throw new UnsupportedOperationException("GetDataStatus(): Not available on API levels below 26 (Android 8.0 Oreo)");
		}

		return this.scanResult.getDataStatus();
	}

	@ScriptAllowed
	public int getPrimaryPhy()
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			throw new UnsupportedOperationException("GetPrimaryPhy(): Not available on API levels below 26 (Android 8.0 Oreo)");
		}

		return this.scanResult.getPrimaryPhy();
	}

	@ScriptAllowed
	public int getSecondaryPhy()
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			throw new UnsupportedOperationException("GetSecondaryPhy(): Not available on API levels below 26 (Android 8.0 Oreo)");
		}

		return this.scanResult.getSecondaryPhy();
	}

	@ScriptAllowed
	public int getTxPower()
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			throw new UnsupportedOperationException("GetTxPower(): Not available on API levels below 26 (Android 8.0 Oreo)");
		}

		return this.scanResult.getTxPower();
	}

	@ScriptAllowed
	public int getPeriodicAdvertisingInterval()
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			throw new UnsupportedOperationException("GetPeriodicAdvertisingInterval(): Not available on API levels below 26 (Android 8.0 Oreo)");
		}

		return this.scanResult.getPeriodicAdvertisingInterval();
	}

	@Override
	@ScriptAllowed
	public String toString()
	{
		// Builds a multi-line dump: header, name and address with "[unknown]" for empty values,
		// then each non-null advertised UUID on its own line.
		StringBuilder dump = new StringBuilder();

		dump.append("BLE scan result script object.");

		if(this.btDevice != null) {
			String deviceName = this.btDevice.getName();
			String macAddress = this.btDevice.getAddress();

			if(TextUtils.isEmpty(deviceName)) deviceName = "[unknown]";
			if(TextUtils.isEmpty(macAddress)) macAddress = "[unknown]";

			dump.append("\nDevice name: ").append(deviceName);
			dump.append("\nMAC address: ").append(macAddress);

			// The UUID list can be null or empty; the section is then left out.
			ParcelUuid[] supportedUuids = this.btDevice.getUuids();
			if((supportedUuids != null) && (supportedUuids.length > 0)) {
				dump.append("\nSupported features UUIDs:");

				for(ParcelUuid tUuid : supportedUuids) {
					if(tUuid == null) continue;
					dump.append('\n').append(tUuid);
				}
			}
		}

		return dump.toString();
	}
}
