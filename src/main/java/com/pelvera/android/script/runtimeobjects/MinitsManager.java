/*
 * Gives scripts a function object whose on and off calls switch a Bluetooth LE device by MAC
 * address. Each call checks for an adapter, turns Bluetooth on and waits for it, and connects
 * through the shared BleTelitClient with up to 10 attempts. It then enables the write and read
 * characteristics with a BleResultCollector attached, sends a test, pauses two seconds, sends the
 * ON or OFF command and polls up to five seconds for a reply. The client is disconnected in a
 * finally block, and the collected reply is returned to the script. Calling the function object
 * from JavaScript yields a fresh instance built from the same context and app data.
 */
package com.pelvera.android.script.runtimeobjects;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;

import ble.BleTelitClient;

import blecallbacks.BleResultCollector;

import bleerrors.BleConnectException;
import bleerrors.BleIoException;
import bleerrors.BleRetryException;
import bleerrors.BleTimeoutException;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;

import common.AppUtils;

import java.util.concurrent.TimeUnit;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;

import util.ScriptValues;

import xone.interfaces.IRuntimeObject;

@ScriptAllowed
@Keep
public class MinitsManager extends BaseFunction implements IRuntimeObject
{
    /**
     * Null when the device has no Bluetooth adapter; on, off and enableBluetooth check for this
     * before any Bluetooth call.
     */
    private final BluetoothAdapter btAdapter;
    private final Context context;
    private final IXoneApp appData;
    
    /**
     * The one client this instance talks through; connect, on and off keep the connection in it
     * between steps, and each command ends by disconnecting it.
     */
    private final BleTelitClient bleTelitMinitsManager;
    
    public MinitsManager(Context context, IXoneApp appData)
    {
        this.context = context.getApplicationContext();
        this.appData = appData;
        this.btAdapter = AppUtils.getBluetoothAdapter(this.context);

        bleTelitMinitsManager = new BleTelitClient(this.context);

        // This happens in the constructor, so instances created by call() register the same way.
        XOneJavascript.addFunctions(this);
    }

    /**
     * Connects to a {@link BluetoothDevice} by trying up to N times
     * @param functionName name of the current method, used to throw exception
     * @param device the device to connect to
     * @param attempts the maximum number of attempts (must be > 0)
     */
    private void connect(String functionName, BluetoothDevice device, int attempts) throws BleRetryException
    {
        if (attempts <= 0)
            throw new IllegalArgumentException(functionName + "(): Retries argument must be > 0");

        // Holds the most recent retry failure. Because attempts > 0 guarantees at least one pass,
        // the final throw never throws null. Example: with attempts 10 and ten BleRetryExceptions,
        // the tenth is thrown; any other exception leaves on its first occurrence without a retry.
        BleRetryException ex = null;
        for (int i = 0; i < attempts; ++i)
        {
            try
            {
                bleTelitMinitsManager.connectDevice(device).await();
                return;
            }
            catch (final BleRetryException e)
            {
                ex = e;
            }
        }
        throw ex;
    }

    /**
     * Returns only once the adapter reports enabled. A disabled adapter is asked to enable and a
     * refused request throws; the loop then polls every 250 ms, repeating the request each time,
     * with no time limit other than thread interruption.
     */
    @SuppressLint("MissingPermission")
    private void enableBluetooth(String functionName) throws InterruptedException
    {
        if (btAdapter == null)
            throw new IllegalStateException(functionName
                    + "(): Device does not have a bluetooth adapter");

        // ask to enable bluetooth
        if (!btAdapter.isEnabled())
            if (!btAdapter.enable())
                throw new IllegalStateException(functionName
                        + "(): Cannot enable bluetooth adapter");

        // active wait while bluetooth starts
        while (!btAdapter.isEnabled())
        {
            Thread.sleep(250);
            btAdapter.enable();
        }
    }

    @Override
    public String getName() {
        return "MinitsManager";
    }

    @ScriptAllowed
    public String off(Object... args) throws InterruptedException, BleTimeoutException, BleConnectException, BleIoException, BleRetryException {
        AppUtils.checkArgs("Off", args, 1);

        String macAddress = ScriptValues.asString(args[0]);

        if (btAdapter == null)
            throw new IllegalStateException("Off" + "(): Device does not have a bluetooth adapter");

        // ensures bluetooth is on
        enableBluetooth("Off");

        // query remote device (does not connect)
        BluetoothDevice device = btAdapter.getRemoteDevice(macAddress);

        // connect with retries
        connect("Off", device, 10);

        // Everything after a successful connect sits in this try, so the finally disconnects
        // whether the exchange returns or throws.
        try {

        // enable writes
        BluetoothGattCharacteristic writer =
                bleTelitMinitsManager.getWriteCharacteristic();
        bleTelitMinitsManager.enableWrites(writer).execute();

        // enable reads
        BluetoothGattCharacteristic reader =
                bleTelitMinitsManager.getReadCharacteristic();
        BleResultCollector collector = new BleResultCollector();
        // The collector is attached before reads are enabled, so it is in place for the first
        // notification.
        bleTelitMinitsManager.setReadCallback(reader).with(collector);
        bleTelitMinitsManager.enableReads(reader).execute();

        // test ok
        bleTelitMinitsManager.sendTest().execute();

        Thread.sleep(2000);

        // send the command
        bleTelitMinitsManager.sendCommand("OFF").execute();

        // up to 5 seconds
        int maximumWaits = 5;
        int waits = 0;
        // Checks for a reply, then sleeps one second, at most five times. A reply that lands after
        // 2.3 s ends the loop on the third check, about 3 s in; with no reply the loop gives up
        // after about 5 s.
        while (TextUtils.isEmpty(collector.getResult()) && waits < maximumWaits) {
            //noinspection BusyWait
            TimeUnit.SECONDS.sleep(1);
            ++waits;
        }

        // Returns whatever the collector holds, which is empty when the device sent nothing in
        // time.
        return collector.getResult();
        } finally {
            // disconnect
            bleTelitMinitsManager.disconnectDevice().await();
        }
    }

    @ScriptAllowed
    public String on(Object... args) throws InterruptedException, BleTimeoutException, BleConnectException, BleIoException, BleRetryException {
        AppUtils.checkArgs("On", args, 1);

        String macAddress = ScriptValues.asString(args[0]);

        if (btAdapter == null)
            throw new IllegalStateException("On" + "(): Device does not have a bluetooth adapter");

        // ensures bluetooth is on
        enableBluetooth("On");

        // query remote device (does not connect)
        BluetoothDevice device = btAdapter.getRemoteDevice(macAddress);

        // connect with retries
        connect("On", device, 10);

        boolean retry = true;
        // A BleRetryException on this connect starts the loop again, up to 10 attempts as in
        // connect(); the last one, and any other exception, propagates to the script.
        int attempts = 10;
        while (retry) {
            retry = false;
            // connect
            try {
                bleTelitMinitsManager.connectDevice(device).await();
            } catch (BleRetryException e) {
                if (--attempts == 0)
                    throw e;
                retry = true;
                e.printStackTrace();
            }

            // After a retry failure the setup below is skipped and the loop connects again.
            if (retry) continue;

            try {

            // enable writes
            BluetoothGattCharacteristic writer =
                    bleTelitMinitsManager.getWriteCharacteristic();
            bleTelitMinitsManager.enableWrites(writer).execute();

            // enable reads
            BluetoothGattCharacteristic reader =
                    bleTelitMinitsManager.getReadCharacteristic();
            BleResultCollector collector = new BleResultCollector();
            bleTelitMinitsManager.setReadCallback(reader).with(collector);
            bleTelitMinitsManager.enableReads(reader).execute();

            // test ok
            bleTelitMinitsManager.sendTest().execute();

            Thread.sleep(2000);

            // send the command
            bleTelitMinitsManager.sendCommand("ON").execute();

            // up to 5 seconds
            int maximumWaits = 5;
            int waits = 0;
            while (TextUtils.isEmpty(collector.getResult()) && waits < maximumWaits) {
                //noinspection BusyWait
                TimeUnit.SECONDS.sleep(1);
                ++waits;
            }

            // The first completed exchange returns from inside the loop; the finally still
            // disconnects before the value reaches the script.
            return collector.getResult();
            } finally {
                // disconnect
                bleTelitMinitsManager.disconnectDevice().await();
            }
        }
        return "";
    }
    

    @Override
    public scripting.ScriptScope getScope() {
        return null;
    }

    @Override
    public activitysupport.NamedNode GetTypeInfo(String key) {
        return null;
    }

    @Override
    public Object GetPropertyManager(String key, Object[] params) {
        return null;
    }

    /**
     * Only the JavaScript path is supported; the VBScript-style Invoke always throws.
     */
    @Override
    public Object Invoke(String key, int mode, Object[] params) {
        throw new UnsupportedOperationException("Not available on VBScript");
    }

    /**
     * Each call from JavaScript creates a new MinitsManager with its own BleTelitClient rather
     * than returning this instance.
     */
    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return new MinitsManager(context, appData);
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }
}
