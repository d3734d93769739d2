/*
 * Exposes a Bluetooth serial (RFCOMM) link to scripts in two ways: a name-based Invoke dispatch
 * described by a static type-info table, and @ScriptAllowed methods called directly from
 * JavaScript. A MAC address is set explicitly, passed to Connect, or restored from shared
 * preferences; Connect then enables the adapter, cancels discovery, opens an insecure RFCOMM
 * socket, keeps its streams and saves the device name and address. Reads and writes run on a
 * lazily created single-thread executor, so the optional limit set through SetTimeout can bound
 * how long the caller waits. Enabling and discovery block the caller, registering a broadcast
 * receiver and polling every 100 ms; the enable loop reads the state that setBluetoothState
 * writes, and discovery results accumulate through addBluetoothDevice. Disconnect closes the link
 * and resets the cached adapter, device, address, found devices and executor.
 */
package com.pelvera.android.script.runtimeobjects;

import app.script.ScriptObjectUtils;
import app.script.ScriptConverters;

import bluetooth.BluetoothStateReceiver;
import bluetooth.BluetoothDiscoveryReceiver;

import vbs.runtime.VariableSymbol;

import typeinfo.FunctionInfoBuilder;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.activities.BluetoothDeviceSelector;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import threading.UiThreadRunner;
import threading.NamedThreadFactory;

import utils.NumberUtils;
import utils.StringUtils;

import helpers.ReflectionUtils;
import errors.ExceptionWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.typedarrays.NativeInt8Array;
import org.mozilla.javascript.NativeObject;

import activitysupport.Modes;
import activitysupport.ExecutionContext;
import activitysupport.NamedNode;
import activitysupport.ScriptRuntime2;
import activitysupport.ActivityLauncher;
import activitysupport.ActivityResultListener;
import activitysupport.AppContext;

import xone.exceptions.MessageException;

/**
 * Extends Rhino's BaseFunction so a script can call the object like a constructor; call() hands
 * back a fresh instance that shares this one's context and app data but none of its connection
 * state.
 */
@ScriptAllowed
@SuppressLint("MissingPermission")
@Keep
public final class BluetoothSerialPort extends BaseFunction implements IRuntimeObject
{
	/**
	 * The standard Serial Port Profile service UUID; Connect passes it when creating the RFCOMM
	 * socket.
	 */
	public final static UUID UUID_BLUETOOTH_SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
	private static final String TAG = "BluetoothSerialPort";
	/**
	 * Built once when the class loads, keyed by lowercased function name, so GetTypeInfo lookups
	 * ignore case.
	 */
	private static final Map<String, NamedNode> mapTypeInfo = createTypeInfoData();

	private final Context context;
	private final IXoneApp appData;
	/**
	 * Cleared at the start of every discovery and on disconnect; filled only through
	 * addBluetoothDevice.
	 */
	private final List<BluetoothDeviceScript> lstFoundBluetoothDevices = new ArrayList<>();
	/**
	 * Both receivers are created with this instance, but each is registered only for the duration
	 * of an enable or discovery call and unregistered on every exit path of those calls.
	 */
	private final BluetoothStateReceiver bluetoothStateReceiver = new BluetoothStateReceiver(this);
	private final BluetoothDiscoveryReceiver bluetoothDeviceDiscoveryReceiver = new BluetoothDiscoveryReceiver(this);


	private BluetoothDevice bluetoothDevice;
	private BluetoothSocket bluetoothSocket;
	/**
	 * Cache filled by getBluetoothAdapter and dropped by disconnect, so the next use looks the
	 * adapter up again.
	 */
	private BluetoothAdapter btAdapter;

	/**
	 * Both streams are non-null only after a successful connect; isOpen reports exactly that pair.
	 */
	private InputStream inputStream;
	private OutputStream outputStream;

	/**
	 * Address used by Connect, IsDevicePaired and PairDevice; may be filled from the "address"
	 * preference when empty.
	 */
	private String sMacAddress;
	/**
	 * Created on first read or write by getExecutor and shut down and nulled by disconnect.
	 */
	private ExecutorService instance;

	/**
	 * Volatile because doEnableBluetooth polls it in a loop while setBluetoothState may write it
	 * from another thread.
	 */
	private volatile int nBluetoothState = 0;
	/**
	 * Milliseconds passed to runSyncThread; -1, zero or any negative value means reads and writes
	 * wait without limit.
	 */
	private long nTimeout = -1;

	public BluetoothSerialPort(Context c, IXoneApp oAppData)
	{
		// The application context is kept; requestEnableBluetooth later casts this same context to
		// AppContext.
		context =  c.getApplicationContext();
		appData = oAppData;

		XOneJavascript.addFunctions(this);
	}

	/**
	 * ReadBuffer has no entry here and no Invoke case, so it is reachable only as a direct script
	 * method.
	 */
	private static Map<String, NamedNode> createTypeInfoData()
	{
		final Map<String, NamedNode> mapInternal = new Hashtable<>();
		FunctionInfoBuilder oInfo;

		oInfo = new FunctionInfoBuilder("SetMacAddress", Modes.MODE_SINGLE);
		oInfo.addParameter("macaddress", 1, false);
		mapInternal.put(oInfo.getName().toLowerCase(Locale.US), oInfo);

		oInfo = new FunctionInfoBuilder("IsDevicePaired", Modes.MODE_SINGLE);
		mapInternal.put(oInfo.getName().toLowerCase(Locale.US), oInfo);

		oInfo = new FunctionInfoBuilder("PairDevice", Modes.MODE_SINGLE);
		mapInternal.put(oInfo.getName().toLowerCase(Locale.US), oInfo);

		oInfo = new FunctionInfoBuilder("IsEnabled", Modes.MODE_SINGLE);
		mapInternal.put(oInfo.getName().toLowerCase(Locale.US), oInfo);

		oInfo = new FunctionInfoBuilder("Enable", Modes.MODE_SINGLE);
		mapInternal.put(oInfo.getName().toLowerCase(Locale.US), oInfo);

		oInfo = new FunctionInfoBuilder("Disable", Modes.MODE_SINGLE);
		mapInternal.put(oInfo.getName().toLowerCase(Locale.US), oInfo);

		oInfo = new FunctionInfoBuilder("Toggle", Modes.MODE_SINGLE);
		mapInternal.put(oInfo.getName().toLowerCase(Locale.US), oInfo);

		oInfo = new FunctionInfoBuilder("Connect", Modes.MODE_SINGLE);
		oInfo.addParameter("macaddress", 1, true);
		mapInternal.put(oInfo.getName().toLowerCase(Locale.US), oInfo);

		oInfo = new FunctionInfoBuilder("SetTimeout", Modes.MODE_SINGLE);
		oInfo.addParameter("timeout", 3, false);
		mapInternal.put(oInfo.getName().toLowerCase(Locale.US), oInfo);

		oInfo = new FunctionInfoBuilder("SelectBluetoothDevice", Modes.MODE_SINGLE);
		mapInternal.put(oInfo.getName().toLowerCase(Locale.US), oInfo);

		oInfo = new FunctionInfoBuilder("GetDiscoverableBluetoothDevices", Modes.MODE_SINGLE);
		mapInternal.put(oInfo.getName().toLowerCase(Locale.US), oInfo);

		oInfo = new FunctionInfoBuilder("Write", Modes.MODE_SINGLE);
		oInfo.addParameter("data", 1, false);
		mapInternal.put(oInfo.getName().toLowerCase(Locale.US), oInfo);

		oInfo = new FunctionInfoBuilder("Read", Modes.MODE_SINGLE);
		oInfo.addParameter("readbuffersize", 3, false);
		mapInternal.put(oInfo.getName().toLowerCase(Locale.US), oInfo);

		oInfo = new FunctionInfoBuilder("ReadAll", Modes.MODE_SINGLE);
		mapInternal.put(oInfo.getName().toLowerCase(Locale.US), oInfo);

		oInfo = new FunctionInfoBuilder("GetAvailableBytes", Modes.MODE_SINGLE);
		mapInternal.put(oInfo.getName().toLowerCase(Locale.US), oInfo);

		oInfo = new FunctionInfoBuilder("Disconnect", Modes.MODE_SINGLE);
		mapInternal.put(oInfo.getName().toLowerCase(Locale.US), oInfo);

		oInfo = new FunctionInfoBuilder("RequestEnableBluetooth", Modes.MODE_SINGLE);
		oInfo.addParameter("params", 8, false);
		mapInternal.put(oInfo.getName().toLowerCase(Locale.US), oInfo);

        oInfo = new FunctionInfoBuilder("Sleep", Modes.MODE_SINGLE);
        mapInternal.put(oInfo.getName().toLowerCase(Locale.US), oInfo);

		oInfo = new FunctionInfoBuilder("IsOpen", Modes.MODE_SINGLE);
		mapInternal.put(oInfo.getName().toLowerCase(Locale.US), oInfo);

		return mapInternal;
	}

	/**
	 * Returns at once when the adapter is already on. Otherwise it asks the adapter to enable and
	 * waits up to 100 polls of 100 ms (about 10 s) for the state field to reach STATE_ON; e.g. if
	 * the adapter turns on after 2.5 s, the loop returns around the 25th pass.
	 */
	@SuppressLint("InlinedApi")
	private void doEnableBluetooth()
	{
		final BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
		
		if (bluetoothAdapter.isEnabled())
			return;

		// Reset first so a STATE_ON left over from an earlier call cannot end the wait before this
		// enable has actually happened.
		nBluetoothState = 0;
		final IntentFilter bluetoothFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);

		// Registered before enable() is called, so a state broadcast sent right after enabling is
		// not missed.
		context.registerReceiver(bluetoothStateReceiver, bluetoothFilter);

		// On failure the receiver is unregistered before throwing, and newer SDK levels get a
		// message telling the user to enable Bluetooth by hand.
		if (!bluetoothAdapter.enable())
		{
			context.unregisterReceiver(bluetoothStateReceiver);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				throw new IllegalStateException("In Android >= 14, you must enable bluetooth manually");

			throw new IllegalStateException("Error, unable to activate bluetooth adapter!");
		}

		for (int i = 0; i < 100; i++)
		{
			if (nBluetoothState == BluetoothAdapter.STATE_ON)
			{
				context.unregisterReceiver(bluetoothStateReceiver);
				return;
			}

			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				context.unregisterReceiver(bluetoothStateReceiver);
				throw ExceptionWrapper.wrap(e);
			}
		}

		// Reached after all 100 polls pass without STATE_ON.
		context.unregisterReceiver(bluetoothStateReceiver);
		throw new IllegalStateException("Error, cannot enable bluetooth adapter");
	}

	/**
	 * Blocks the caller for the whole discovery: it enables Bluetooth, stops any running scan,
	 * clears the previous results and returns only once the new scan has finished.
	 */
	private void doGetDiscoverableBluetoothDevices()
	{
		doEnableBluetooth();
		isBluetoothReady("GetDiscoverableBluetoothDevices");

		BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
		if (bluetoothAdapter.isDiscovering())
		{
			// Cancel any running discovery and wait until it finishes
			bluetoothAdapter.cancelDiscovery();

			while (bluetoothAdapter.isDiscovering())
				sleepUnsafe(100);
		}

		lstFoundBluetoothDevices.clear();

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		context.registerReceiver(bluetoothDeviceDiscoveryReceiver, filter);

		bluetoothAdapter.startDiscovery();
		// The short pause gives isDiscovering() time to turn true; checked immediately, the loop
		// below could see false and stop listening before any device is found.
		sleepUnsafe(100);

		while (bluetoothAdapter.isDiscovering())
			sleepUnsafe(100);

		context.unregisterReceiver(bluetoothDeviceDiscoveryReceiver);
	}

	/**
	 * Looks the default adapter up through UiThreadRunner only when nothing is cached; a device
	 * without Bluetooth gets UnsupportedOperationException instead of a null.
	 */
	private BluetoothAdapter getBluetoothAdapter()
	{
		if (btAdapter != null)
			return btAdapter;

		BluetoothAdapter bluetoothAdapter = UiThreadRunner.run(BluetoothAdapter::getDefaultAdapter);

		if (bluetoothAdapter == null)
			throw new UnsupportedOperationException("Error, bluetooth adapter not found!");

		btAdapter = bluetoothAdapter;
		return btAdapter;
	}

    /**
     * Preferences file named after TAG; connect writes the "name" and "address" keys, and the
     * address is read back as the fallback target.
     */
    public static SharedPreferences getBluetoothPreferences(Context c)
    {
        return c.getApplicationContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

	/**
	 * VBScript form of discovery: the same scan, with the found devices packed into a
	 * VariableSymbol array instead of a NativeArray.
	 */
	private VariableSymbol getDiscoverableBluetoothDevicesVbs()
	{
		doGetDiscoverableBluetoothDevices();
		return toXOneVBScriptArray("GetDiscoverableBluetoothDevices", lstFoundBluetoothDevices);
	}

	/**
	 * A single worker thread means submitted reads and writes run one at a time in submission
	 * order; after disconnect shuts it down, the next call builds a new one.
	 */
	private ExecutorService getExecutor()
	{
		if (instance == null)
			instance = Executors.newSingleThreadExecutor(new NamedThreadFactory(TAG));

		return instance;
	}

	/**
	 * Returns the global scope's "self" only when it is an IXoneObject; a missing scope or any
	 * other value yields null.
	 */
	private IXoneObject getSelfObject()
    {
	    final ScriptableObject globalScope = XOneJavascript.getGlobalScope();

	    if (globalScope == null)
	        return null;

		final Object selfObject = globalScope.get("self");
        if (selfObject instanceof IXoneObject)
            return (IXoneObject)selfObject;

		return null;
    }

    /**
     * Null callbacks are ignored. A Function with a parent scope runs with that scope's "self"
     * swapped to selfObject for the duration of the call.
     */
    public static void invokeCallback(IXoneObject selfObject, Object callback)
    {
        if (callback == null)
            return;

        // Only a Function exposes a parent scope; any other callback object is invoked directly
        // without touching "self".
        final Scriptable parentScope = callback instanceof Function ? ((Function) callback).getParentScope() : null;

        if (parentScope == null)
        {
            XOneJavascript.callObject(callback);
            return;
        }

        // Run the callback with "self" temporarily set to the given object
        final Object previousSelfObject = ScriptableObject.getProperty(parentScope, "self");
        ScriptableObject.putProperty(parentScope, "self", selfObject);
        try
        {
            XOneJavascript.callObject(callback);
        }
        finally
        {
            // Restored in finally, so the previous "self" returns even when the callback throws.
            ScriptableObject.putProperty(parentScope, "self", previousSelfObject);
        }
    }

	/**
	 * Checks the platform default adapter directly rather than the cached one: it throws when
	 * there is no adapter and when the adapter is switched off.
	 */
	private static void isBluetoothReady(String sFuncName)
	{
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null)
			throw new UnsupportedOperationException(sFuncName + "(): Bluetooth adapter not found!");

		if (!bluetoothAdapter.isEnabled())
			throw new IllegalStateException(sFuncName + "(): Bluetooth adapter is not enabled!");
	}

	/**
	 * Android's format check expects six colon-separated hex pairs with uppercase letters, so
	 * "00:11:22:AA:BB:CC" passes and "00:11:22:aa:bb:cc" is rejected.
	 */
	private void isValidBluetoothMacAddress(String sFuncName, String sAddress)
	{
		if (!BluetoothAdapter.checkBluetoothAddress(sAddress))
			throw new IllegalArgumentException(sFuncName + "(): Invalid MAC address");
	}

	/**
	 * A count of -1 means read all; any other count reads at most that many bytes in a single read
	 * call.
	 */
	private byte[] readInternal(int nNumberOfBytes) throws IOException
	{
		if (nNumberOfBytes == -1)
		{
			// Read all
			final int nAvailableBytes = inputStream.available();
			// When bytes are already buffered, one array of that size is read in a single call;
			// e.g. 5 available bytes yields a 5-byte array.
			if (nAvailableBytes > 0)
			{
				byte[] buffer = new byte[nAvailableBytes];

				int nRead = inputStream.read(buffer);
				if (nRead == -1)
					Utils.logMessage("XOneAndroidFramework", "End of input stream reached");

				return buffer;
			}

			// No bytes available, read byte per byte until the end of the stream
			ByteArrayOutputStream bytes = new ByteArrayOutputStream(0);
			int iReadByte;

			while ((iReadByte = inputStream.read()) != -1)
				bytes.write(iReadByte);

			return bytes.toByteArray();
		}

		// A negative count other than -1 makes this allocation throw.
		final byte[] buffer = new byte[nNumberOfBytes];
		int nRead = inputStream.read(buffer);
		if (nRead == -1)
			Utils.logMessage("XOneAndroidFramework", "End of input stream reached");

		// Trims to the bytes actually read: asking for 10 and receiving 4 returns 4 bytes, and end
		// of stream (-1) returns an empty array.
		return Arrays.copyOf(buffer, Math.max(nRead, 0));
	}

	/**
	 * Blocks the calling thread until the task finishes on the single worker thread, or until the
	 * timeout expires when one is set.
	 */
	private <T> T runSyncThread(Callable<T> task, long milliTimeout)
	{
		final ExecutorService executor = getExecutor();
		final Future<T> future = executor.submit(task);

		// A positive timeout is passed to future.get as milliseconds. Execution, interruption and
		// timeout failures are all rethrown wrapped.
		if (milliTimeout <= 0)
		{
			try
			{
				return future.get();
			}
			catch (ExecutionException | InterruptedException e)
			{
				throw ExceptionWrapper.wrap(e);
			}
		}

		try
		{
			return future.get(milliTimeout, TimeUnit.MILLISECONDS);
		}
		catch (ExecutionException | InterruptedException | TimeoutException e)
		{
			throw ExceptionWrapper.wrap(e);
		}
	}

	/**
	 * Sleeps on the calling thread and rethrows an interruption wrapped in an unchecked exception.
	 */
	private static void sleepUnsafe(long millis)
	{
		try
		{
			TimeUnit.MILLISECONDS.sleep(millis);
		}
		catch (InterruptedException e)
		{
			throw ExceptionWrapper.wrap(e);
		}
	}

	/**
	 * The dims array first carries the size and is then reused as the element index; e.g. three
	 * devices create a one-dimensional array of size 3 and fill indexes 0, 1 and 2.
	 */
	private static VariableSymbol toXOneVBScriptArray(String function, List<?> devices)
	{
		//
		// 0.- Prepare VBScript array
		//
		int[] dims = new int[1];

		dims[0] = devices.size();

		VariableSymbol returned = new VariableSymbol(function + ".result", dims, null);
		int i = 0;

		for (Object device : devices)
		{
			try {

				dims[0] = i;
				returned.onValuesChanged(device, dims);
			}
			catch (Exception e)
			{
				// A failing element is printed and skipped, and its index still advances, so later
				// devices keep their positions.
				e.printStackTrace();
			}
			i++;
		}

		return returned;
	}

	/**
	 * Declared as returning Void so it can be submitted as a Callable through runSyncThread;
	 * IOException is rethrown unchecked.
	 */
	private Void writeInternal(byte[] buffer, int nOffset, int nCount)
	{
		try
		{
			outputStream.write(buffer, nOffset, nCount);
			return null;
		}
		catch (IOException e)
		{
			throw ExceptionWrapper.wrap(e);
		}
	}

	/**
	 * Lowercases the name and returns null for anything not in the table.
	 */
	@Override
	public NamedNode GetTypeInfo(String sFuncName)
	{
		sFuncName = sFuncName.toLowerCase(Locale.US);

		if (mapTypeInfo.containsKey(sFuncName))
			return mapTypeInfo.get(sFuncName);

		return null;
	}

	@Override
	public Object GetPropertyManager(String sPropertyName, Object[] params)
	{
		return null;
	}

	/**
	 * Dispatch ignores case; any name without a case, including ReadBuffer, ends in
	 * IllegalArgumentException.
	 */
	@Override
	public Object Invoke(String sFuncName, int nMode, Object[] params)
	{
		final String sLowerFuncName = sFuncName.toLowerCase(Locale.US);

		switch (sLowerFuncName)
		{
            case "sleep":
                return sleep(params);
			case "setmacaddress":
				return setMacAddress(params);
			case "isdevicepaired":
                return isDevicePaired();
			case "pairdevice":
				return pairDevice();
			case "isenabled":
				return isEnabled();
			case "enable":
				return enable();
			case "disable":
				return disable();
			case "toggle":
				return toggle();
			case "connect":
				return connect(params);
			case "settimeout":
				return setTimeout(params);
			case "selectbluetoothdevice":
				return selectBluetoothDevice();
			case "getdiscoverablebluetoothdevices":
				return getDiscoverableBluetoothDevicesVbs();
			case "write":
				return write(params);
			case "read":
				return read(params);
			case "readall":
				return readAll();
			case "getavailablebytes":
				return getAvailableBytes();
			case "disconnect":
				return disconnect();
			case "requestenablebluetooth":
				return requestEnableBluetooth(params);
			case "isopen":
				return isOpen();
		}

		throw new IllegalArgumentException(getName() + ": Function/method/property " + sFuncName + " not implemented.");
	}

	@Override
	public String getName()
	{
		return TAG;
	}

	@Override
	public String getDefaultMethod()
	{
		return "";
	}

	/**
	 * Appends without checking for duplicates; each discovery clears the list before adding to it.
	 */
	public void addBluetoothDevice(BluetoothDeviceScript device)
	{
		lstFoundBluetoothDevices.add(device);
	}

	public void setBluetoothState(int nState)
	{
		nBluetoothState = nState;
	}

  	/**
  	 * Each script call builds a new, unconnected instance.
  	 */
  	@Override
  	public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
  	{
		return new BluetoothSerialPort(this.context, appData);
	}

	/**
	 * The address is chosen in this order: the argument, but only when exactly one parameter is
	 * passed; then the address already cached; then the saved "address" preference. For example,
	 * connect() with no arguments and nothing cached reconnects to the last saved device.
	 */
	@ScriptAllowed
	@SuppressLint("ApplySharedPref")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	public BluetoothSerialPort connect(Object... params)
	{
        final SharedPreferences prefs = getBluetoothPreferences(context);
        final String sNewMacAddress = params != null && params.length == 1 ? StringUtils.asString(params[0]) : null;

        // New address
        if (!TextUtils.isEmpty(sNewMacAddress))
        {
            sMacAddress = sNewMacAddress;                   // Save address for later use
        }
        else if (TextUtils.isEmpty(sMacAddress))            // Cached address not set yet
        {
            sMacAddress = prefs.getString("address", null);   // Provided or previously saved address is empty, try to connect to previous address
        }

        // Now, check if we have a valid MAC address first
		if (TextUtils.isEmpty(sMacAddress))
			throw new IllegalArgumentException("Connect" + "(): Empty MAC address");

		// Check the MAC address format
		isValidBluetoothMacAddress("Connect", sMacAddress);

		// Enable adapter and check if we can use it
		doEnableBluetooth();
		isBluetoothReady("Connect");
		BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();

		if (bluetoothAdapter.isDiscovering())
		{
			// Cancel any running discovery and wait until it finishes
			bluetoothAdapter.cancelDiscovery();

			// Waits 300 ms before polling, then keeps polling in 100 ms steps until discovery has
			// really stopped.
			sleepUnsafe(300);

			while (bluetoothAdapter.isDiscovering())
				sleepUnsafe(100);
		}

		// Any previous link is closed before the new one opens, so calling Connect twice replaces
		// the first connection.
		Utils.closeStreams(inputStream, outputStream);
		Utils.closeQuietly(bluetoothSocket);
		inputStream = null;
		outputStream = null;

		bluetoothDevice = bluetoothAdapter.getRemoteDevice(sMacAddress);

		try
		{
            // Insecure RFCOMM does not require an authenticated link key for the connection.
            bluetoothSocket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(UUID_BLUETOOTH_SERIAL_PORT);
		}
		catch (IOException e)
		{
			throw ExceptionWrapper.wrap(e);
		}

		try
		{
			bluetoothSocket.connect();
		}
		catch (Exception e)
		{
			// On a failed connect the socket is closed and nulled, and no streams are left set, so
			// isOpen stays false.
			Utils.closeQuietly(bluetoothSocket);
			bluetoothSocket = null;
			throw new MessageException("Connection with device " + sMacAddress + " has failed", e);
		}

		Utils.logMessage("XOneAndroidFramework", "Connect(): Connection to device " + sMacAddress  + " completed successfully");

		try
		{
			inputStream = bluetoothSocket.getInputStream();
			outputStream = bluetoothSocket.getOutputStream();
            
			// All has gone OK, (re)store values/settings
			final SharedPreferences.Editor editor = prefs.edit();
			
			editor.putString("name", bluetoothDevice.getName());
            editor.putString("address", bluetoothDevice.getAddress());
            editor.commit();

			return this;
		}
		catch(Exception e)
		{
		    // Cannot obtain input and output streams, close bluetooth connection
			Utils.logMessage("XOneAndroidFramework", "Connect" + "(): Cannot obtain input or output streams, disconnecting device");
			// Going through disconnect() also clears the cached address and shuts down the
			// executor.
			disconnect();
			throw ExceptionWrapper.wrap(e);
		}
	}

	/**
	 * Requests the switch-off and returns without waiting for the adapter's state to change.
	 */
	@ScriptAllowed
	public BluetoothSerialPort disable()
	{
        final BluetoothAdapter btAdapter = getBluetoothAdapter();
        btAdapter.disable();
        return this;
	}

	/**
	 * Returns the object to its unconnected state; nTimeout and the last recorded adapter state
	 * are kept.
	 */
	@ScriptAllowed
	public BluetoothSerialPort disconnect()
	{
		Utils.closeStreams(inputStream, outputStream);
		Utils.closeQuietly(bluetoothSocket);

		inputStream = null;
		outputStream = null;
		bluetoothSocket = null;
		
		lstFoundBluetoothDevices.clear();

		btAdapter = null;
		bluetoothDevice = null;
		sMacAddress = null;

		// shutdown() lets an already submitted read or write finish; a new executor is created the
		// next time one is needed.
		if (instance != null)
			instance.shutdown();
		instance = null;
		
		return this;
	}

	@ScriptAllowed
	public BluetoothSerialPort enable()
	{
        doEnableBluetooth();
        return this;
	}

    public IXoneApp getAppData()
    {
        return appData;
    }

	/**
	 * Returns 0 instead of throwing when no connection is open.
	 */
	@ScriptAllowed
	public int getAvailableBytes()
	{
		if (inputStream == null)
			return 0;

		try {
			return inputStream.available();
		} catch (IOException e) {
			throw ExceptionWrapper.wrap(e);
		}
	}

	/**
	 * Same blocking discovery as the VBScript form, returned as a Rhino array built from a copy of
	 * the found list.
	 */
	@ScriptAllowed
	public NativeArray getDiscoverableBluetoothDevices()
	{
		doGetDiscoverableBluetoothDevices();
	    final BluetoothDeviceScript[] returned = new BluetoothDeviceScript[lstFoundBluetoothDevices.size()];

	    for (int i = 0; i < lstFoundBluetoothDevices.size(); i++)
	        returned[i] = lstFoundBluetoothDevices.get(i);

		return new NativeArray(returned);
	}

	@Override
	public ExecutionContext getScope()
	{
		// Assumes the app data is a ScriptRuntime2; any other type throws ClassCastException.
		return ((ScriptRuntime2)appData).getExecutionContext();
	}

	/**
	 * Falls back to the saved address and caches it in sMacAddress. Matching is an exact string
	 * comparison, so the letter case of the stored address must match the adapter's bonded-device
	 * addresses.
	 */
	@ScriptAllowed
	public boolean isDevicePaired()
	{
        if (TextUtils.isEmpty(sMacAddress))
        {
            sMacAddress = getBluetoothPreferences(context).getString("address", null);
            if (TextUtils.isEmpty(sMacAddress))
                throw new IllegalStateException("IsDevicePaired" + "(): MAC address not set yet");
        }

		doEnableBluetooth();

		final BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
		final Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        
		// No bonded devices at all counts as not paired rather than as an error.
		if (pairedDevices == null || pairedDevices.isEmpty())
			return false;

		for (BluetoothDevice pairedDevice : pairedDevices)
		{
			if (pairedDevice == null)
				continue;

			final String sPairedMacAddress = pairedDevice.getAddress();
			if (TextUtils.isEmpty(sPairedMacAddress))
				continue;

			if (sMacAddress.equals(sPairedMacAddress))
				return true;
		}

		return false;
	}

	@ScriptAllowed
	public boolean isEnabled()
	{
        final BluetoothAdapter btAdapter = getBluetoothAdapter();
        return btAdapter.isEnabled();
	}

	/**
	 * Reports only whether both streams are set; it does not query the socket.
	 */
	@ScriptAllowed
	public boolean isOpen()
	{
		return inputStream != null && outputStream != null;
	}

	/**
	 * Uses the same address fallback as IsDevicePaired, then starts bonding with createBond,
	 * called directly on newer SDK levels and through reflection on older ones.
	 */
	@ScriptAllowed
	public BluetoothSerialPort pairDevice()
	{
        if (TextUtils.isEmpty(sMacAddress))
        {
            sMacAddress = getBluetoothPreferences(context).getString("address", null);
            if (TextUtils.isEmpty(sMacAddress))
                throw new IllegalArgumentException("PairDevice" + "(): MAC address not set yet");
        }

		doEnableBluetooth();

		final BluetoothDevice device =  getBluetoothAdapter().getRemoteDevice(sMacAddress);
        if (device == null)
			throw new NullPointerException("PairDevice" + "(): Cannot obtain BluetoothDevice for MAC address " + sMacAddress);

        boolean isOk = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            isOk = device.createBond();
        }
        else
        {
            final Method method = ReflectionUtils.getMethod(BluetoothDevice.class, "createBond");
            if (method == null)
                throw new NullPointerException("PairDevice" + "(): Cannot obtain method BluetoothDevice.createBond()");

            Object paired = ReflectionUtils.invokeMethod(device, method);
            if (paired instanceof Boolean)
                isOk = (Boolean)paired;
        }

        // createBond only reports whether bonding could start; a false result is turned into an
        // exception.
        if (!isOk)
            throw new IllegalStateException("PairDevice" + "(): Cannot pair device with MAC address " + sMacAddress);

		return this;
    }

	/**
	 * Checks only that Bluetooth is enabled; the bytes read are decoded with the platform default
	 * charset, and no data gives an empty string.
	 */
	@ScriptAllowed
	public String read(Object... params)
	{
		try
		{
			final int nNumberOfBytes = Utils.getIntArg(params, 0, 1);
			isBluetoothReady("Read");

			final byte[] buffer = runSyncThread(() -> readInternal(nNumberOfBytes), nTimeout);
			if (buffer == null || buffer.length == 0)
				return "";

			return new String(buffer);
		}
		catch (Exception e)
		{
			throw ExceptionWrapper.wrap(e);
		}
	}

	/**
	 * Reads with the read-all mode of readInternal, so with nothing buffered it can wait until end
	 * of stream or until the timeout.
	 */
	@ScriptAllowed
	public String readAll()
	{
		try
		{
			isBluetoothReady("ReadAll");
			final byte[] buffer = runSyncThread(() -> readInternal(-1), nTimeout);

			if (buffer == null || buffer.length == 0)
				return "";

			return new String(buffer);
		}
		catch (Exception e)
		{
			throw ExceptionWrapper.wrap(e);
		}
	}

	/**
	 * Requires exactly one argument; a value that is not a number becomes 0, which reads nothing
	 * and returns an empty Int8Array.
	 */
	@ScriptAllowed
	public NativeInt8Array readBuffer(Object... args)
	{
		try
		{
			Utils.checkArgsNotNull("ReadBuffer", args);
			Utils.checkArgCount("ReadBuffer", args, 1);

			final int nrBytes = NumberUtils.toInt(args[0], 0);
			isBluetoothReady("ReadBuffer");

			final byte[] buffer = runSyncThread(() -> readInternal(nrBytes), nTimeout);
			return ScriptConverters.bytesToInt8Array(buffer);
		}
		catch (Exception e)
		{
			throw ExceptionWrapper.wrap(e);
		}
	}

    /**
     * Both callbacks are mandatory. When Bluetooth is already on, onEnabled runs synchronously
     * before the method returns; otherwise the system enable dialog is launched and its result is
     * routed to RequestEnableCallback.
     */
    @Keep
    @ScriptAllowed
    public BluetoothSerialPort requestEnableBluetooth(Object... args)
    {
        Utils.checkArgsNotNull("RequestEnableBluetooth", args);
        Utils.checkArgCount("RequestEnableBluetooth", args, 1);

        final BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
        // The single argument must be a script object; any other type throws ClassCastException.
        final NativeObject params = (NativeObject)args[0];

        final Object onEnabled = ScriptObjectUtils.getValue(params, "onEnabled", null);
        final Object onDenied = ScriptObjectUtils.getValue(params, "onDenied", null);

        if (onEnabled == null)
            throw new IllegalArgumentException("RequestEnableBluetooth" + "(): Empty onEnabled callback argument");

        if (onDenied == null)
            throw new IllegalArgumentException("RequestEnableBluetooth" + "(): Empty onDenied callback argument");

        final IXoneObject selfObject = getSelfObject();

        if (bluetoothAdapter.isEnabled())
        {
            invokeCallback(selfObject, onEnabled);
            return this;
        }

        try
        {
            // Without a launcher the request is dropped and neither callback runs.
            final ActivityLauncher launcher = (ActivityLauncher) ((AppContext)context).getFragmentManager();
            if (launcher == null)
                return this;

            // Set callback to capture activity result
            final RequestEnableCallback enableCallback = new RequestEnableCallback(selfObject, onEnabled, onDenied);

            // The listener is added before the activity starts, so the result cannot arrive before
            // anything is listening for it.
            launcher.addActivityResultListener(enableCallback);
            launcher.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), enableCallback.getRequestCode());
        }
        catch (Exception e)
        {
            // Launch failures are printed and swallowed; the method still returns this.
            e.printStackTrace();
        }

        return this;
    }

	/**
	 * Starts the device selector screen and returns at once, without waiting for the user to pick
	 * a device.
	 */
	@ScriptAllowed
	public BluetoothSerialPort selectBluetoothDevice()
	{
		doEnableBluetooth();
		isBluetoothReady("SelectBluetoothDevice");

		BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
		if (bluetoothAdapter.isDiscovering())
		{
			// Cancel any running discovery and wait until it finishes
			bluetoothAdapter.cancelDiscovery();

			while (bluetoothAdapter.isDiscovering())
				sleepUnsafe(100);
		}

		final Intent selectBluetoothDeviceIntent =  new Intent(context, BluetoothDeviceSelector.class);
		// Needed because the activity is started from the application context, not from an
		// Activity.
		selectBluetoothDeviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(selectBluetoothDeviceIntent);

		return this;
	}

	/**
	 * Validates and caches the address only; it neither connects nor saves it to preferences.
	 */
	@ScriptAllowed
	public BluetoothSerialPort setMacAddress(Object... args)
	{
		Utils.checkArgsNotNull("SetMacAddress", args);
		Utils.checkArgCount("SetMacAddress", args, 1);

		String sAddress = StringUtils.asString(args[0], null);
		if (TextUtils.isEmpty(sAddress))
			throw new IllegalArgumentException("SetMacAddress" + "(): Empty bluetooth MAC address");

		isValidBluetoothMacAddress("SetMacAddress", sAddress);

        sMacAddress = sAddress;
		return this;
	}

	@ScriptAllowed
	public BluetoothSerialPort setTimeout(Object... args)
	{
		Utils.checkArgsNotNull("SetTimeout", args);
		Utils.checkArgCount("SetTimeout", args, 1);

		// Zero or negative values make reads and writes wait without limit.
		nTimeout = NumberUtils.toLong(args[0], -1);
		return this;
	}

	@ScriptAllowed
	public BluetoothSerialPort sleep(Object... args)
    {
        Utils.checkArgsNotNull("Sleep", args);
        Utils.checkArgCount("Sleep", args, 1);

        // Sleeps on the calling thread for the given number of milliseconds.
        final long nMilliseconds = NumberUtils.toLong(args[0], 100);

        sleepUnsafe(nMilliseconds);
        return this;
    }

	@Override
	@ScriptAllowed
	public String toString()
	{
		return TAG;
	}

	/**
	 * Returns true only when it switched the adapter off; when switching on it does not wait, and
	 * returns false either way on older SDK levels.
	 */
	@ScriptAllowed
	public boolean toggle()
	{
        final BluetoothAdapter btAdapter = getBluetoothAdapter();

	    if (btAdapter.isEnabled())
        {
            btAdapter.disable();
            return true;
        }

        if (!btAdapter.enable())
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				throw new IllegalStateException("In Android >= 14, you must enable bluetooth manually");
        }

        return false;
	}

	@ScriptAllowed
	public boolean write(Object... args)
	{
		try
		{
			Utils.checkArgsNotNull("Write", args);
			Utils.checkArgCount("Write", args, 1);
			isBluetoothReady("Write");

			final Object oBuffer = args[0];

			if (oBuffer instanceof CharSequence)
			{
				// Strings are encoded with the platform default charset and written in full.
				final byte[] buffer = StringUtils.asString(oBuffer).getBytes();
				runSyncThread(() -> writeInternal(buffer, 0, buffer.length), nTimeout);

				return true;
			}

			if (oBuffer instanceof NativeObject)
			{
				final NativeObject params = (NativeObject) oBuffer;
				final byte[] buffer = ScriptObjectUtils.getBytes(params, "data", null);

				if (buffer == null)
					throw new IllegalArgumentException("Write" + "(): Empty data buffer");

				int nOffset = ScriptObjectUtils.getInt(params, "offset", 0);
				// "endIndex" is the end position (exclusive), so the bytes from offset up to it are
				// written; by default up to the end of the buffer.
				int nCount = ScriptObjectUtils.getInt(params, "endIndex", buffer.length) - nOffset;

				// For example, a 10-byte buffer with offset 2 and no endIndex gives count 10 − 2 =
				// 8, so bytes 2 through 9 are written.
				runSyncThread(() -> writeInternal(buffer, nOffset, nCount), nTimeout);
				return true;
			}

			// Only strings and script objects are accepted; other types, such as arrays, are
			// rejected.
			throw new IllegalArgumentException("Write(): Unknown parameter type " + oBuffer.getClass().getName());
		}
		catch (Exception e)
		{
			throw ExceptionWrapper.wrap(e);
		}
	}

    /**
     * Carries the script "self" and both callbacks from requestEnableBluetooth until the enable
     * dialog returns.
     */
    public static class RequestEnableCallback implements ActivityResultListener {

        public final IXoneObject selfObject;
        public final Object onEnabled;
        public final Object onDenied;

        public RequestEnableCallback(IXoneObject selfObject, Object onEnabled, Object onDenied)
        {
            this.selfObject = selfObject;
            this.onEnabled = onEnabled;
            this.onDenied = onDenied;
        }

        @Override
        public void onActivityResult(int resultCode, Intent data)
        {
            // Any result other than RESULT_OK, including cancelling the dialog, runs onDenied.
            boolean isOk = resultCode == Activity.RESULT_OK;
            invokeCallback(selfObject, isOk ? onEnabled : onDenied);
        }

        @Override
        public int getRequestCode()
        {
            // The same code is passed to startActivityForResult in requestEnableBluetooth.
            return 582323;
        }
    }
}
