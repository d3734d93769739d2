/*
 * Bluetooth data callback that replaces its stored value with each payload decoded as a string
 * from offset 0. The value stays null until the first callback arrives.
 */
package app.bluetooth.readers;

import android.bluetooth.BluetoothDevice;

import com.pelvera.android.blelibrary.Data;
import com.pelvera.android.blelibrary.DataReceivedCallback;

public final class StringValueReader implements DataReceivedCallback {
    public String value;

    @Override
    public void onDataReceived(BluetoothDevice device, Data result) {
        value = result.getStringValue(0);
    }

    public String getValue() {
        return value;
    }
}
