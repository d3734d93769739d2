package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvera.android.script.runtimeobjects.BluetoothSerialPort;

/**
 * Hands each adapter state change (ACTION_STATE_CHANGED) to the serial port, which waits for
 * STATE_ON while it enables Bluetooth.
 */
public final class BluetoothStateReceiver extends BroadcastReceiver {
    private final BluetoothSerialPort port;

    public BluetoothStateReceiver(BluetoothSerialPort port) {
        this.port = port;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction()))
            return;

        port.setBluetoothState(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
    }
}
