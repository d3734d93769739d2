package app.bluetooth.readers;

import V6.c_2;

import android.bluetooth.BluetoothDevice;

public final class IntValueReader implements X6.b_2 {
    public int value;

    @Override
    public void a(BluetoothDevice device, U6.a_2 result) {
        // A null result is stored as 0, so getValue never has to unbox null.
        Integer tmpValue = result.a(c_2.FORMAT_UINT8, 0);
        if (tmpValue == null)
            value = 0;
        else value = tmpValue;
    }

    public int getValue() {
        return value;
    }
}
