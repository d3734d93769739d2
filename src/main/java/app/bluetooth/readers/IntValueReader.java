/*
 * Bluetooth data callback that keeps the first byte of each received payload, read as an unsigned
 * 8-bit number, in a public field that the getter also returns.
 */
package app.bluetooth.readers;


import android.bluetooth.BluetoothDevice;

import com.pelvera.android.blelibrary.Data;
import com.pelvera.android.blelibrary.DataReceivedCallback;

public final class IntValueReader implements DataReceivedCallback {
    public int value;

    @Override
    public void onDataReceived(BluetoothDevice device, Data result) {
        Integer tmpValue = result.getIntValue(Data.FORMAT_UINT8, 0);
        // When getIntValue returns null the stored value falls back to 0, so a reading of 0 cannot
        // be told apart from no usable data.
        if (tmpValue == null)
            value = 0;
        else value = tmpValue;
    }

    public int getValue() {
        return value;
    }
}
