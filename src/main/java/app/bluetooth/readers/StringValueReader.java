package app.bluetooth.readers;

import android.bluetooth.BluetoothDevice;

/**
 * Holds the last reported string; it stays null until the first callback and each later callback
 * replaces it.
 */
public final class StringValueReader implements X6.b_2 {
    public String value;

    @Override
    public void a(BluetoothDevice device, U6.a_2 result) {
        value = result.b(0);
    }

    public String getValue() {
        return value;
    }
}
