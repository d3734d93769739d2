package receivers;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvera.android.script.activities.BluetoothDeviceSelector;

/**
 * Lists each device that discovery finds (ACTION_FOUND) in the selector's device list.
 */
public final class BluetoothDiscoveryReceiver extends BroadcastReceiver {
    private final BluetoothDeviceSelector selector;

    public BluetoothDiscoveryReceiver(BluetoothDeviceSelector selector) {
        this.selector = selector;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!BluetoothDevice.ACTION_FOUND.equals(intent.getAction()))
            return;

        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device == null)
            return;

        selector.getDeviceAdapter().addOrUpdateDevice(device);
    }
}
