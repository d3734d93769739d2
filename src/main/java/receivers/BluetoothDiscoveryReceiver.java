package receivers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvera.android.script.activities.BluetoothDeviceSelector;

/**
 * Starts discovery once the adapter that the selector switched on is on (ACTION_STATE_CHANGED to
 * STATE_ON), and lists each device that discovery finds (ACTION_FOUND) in the selector's device list.
 */
public final class BluetoothDiscoveryReceiver extends BroadcastReceiver {
    private final BluetoothDeviceSelector selector;

    public BluetoothDiscoveryReceiver(BluetoothDeviceSelector selector) {
        this.selector = selector;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())
                && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON)
            selector.bluetoothAdapter.startDiscovery();

        if (!BluetoothDevice.ACTION_FOUND.equals(intent.getAction()))
            return;

        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device == null)
            return;

        selector.getDeviceAdapter().addOrUpdateDevice(device);
    }
}
