/*
 * Turns each discovery broadcast into a device entry on the serial port, using the port's own app
 * data for the wrapper. Broadcasts of any other action, or those without a device, add nothing.
 */
package bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvera.android.script.runtimeobjects.BluetoothDeviceScript;
import com.pelvera.android.script.runtimeobjects.BluetoothSerialPort;

/**
 * Adds each device that discovery finds (ACTION_FOUND), with its signal strength, to the serial
 * port's list of found devices.
 */
public final class BluetoothDiscoveryReceiver extends BroadcastReceiver {
    private final BluetoothSerialPort port;

    public BluetoothDiscoveryReceiver(BluetoothSerialPort port) {
        this.port = port;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!BluetoothDevice.ACTION_FOUND.equals(intent.getAction()))
            return;

        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device == null)
            return;

        // When the intent carries no signal strength, Short.MIN_VALUE is stored, and the device is
        // still added.
        short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
        port.addBluetoothDevice(new BluetoothDeviceScript(port.getAppData(), device, rssi));
    }
}
