package receivers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvera.android.script.runtimeobjects.BeaconyManager;

/**
 * Hands the Bluetooth adapter's changes to the BeaconyManager script object as "on" and "off",
 * as it hands on the location changes; the turning states are not forwarded.
 */
public class BluetoothStateReceiver extends BroadcastReceiver {
    private final BeaconyManager manager;

    public BluetoothStateReceiver(BeaconyManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        if (state == BluetoothAdapter.STATE_ON) {
            manager.invokeOnBluetoothStateChange("on");
        } else if (state == BluetoothAdapter.STATE_OFF) {
            manager.invokeOnBluetoothStateChange("off");
        }
    }
}
