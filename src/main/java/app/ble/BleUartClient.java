package app.ble;

import app.bluetooth.readers.IntValueReader;
import app.bluetooth.readers.StringValueReader;
import errors.ExceptionWrapper;

import U6.a_2;
import U6.b_2;
import V6.c_2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.pelvera.android.blelibrary.E_2;
import com.pelvera.android.blelibrary.h0_2;
import com.pelvera.android.javascript.XOneJavascript;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client over four GATT characteristics. All four stay null until service discovery fills them in,
 * and are null again after disconnection clears them.
 */
public final class BleUartClient extends E_2 {
    public final BleGattCallbacks callback;

    public BluetoothGattCharacteristic rxCharacteristic;
    public BluetoothGattCharacteristic txCharacteristic;
    public BluetoothGattCharacteristic rxCreditsCharacteristic;
    public BluetoothGattCharacteristic txCreditsCharacteristic;

    public BleUartClient(Context context) {
        super(context);

        // callback must exist before K(k()) runs, because k() returns this field and would
        // otherwise hand over null.
        callback = new BleGattCallbacks(this);

        K(k());
    }

    @Override
    public BleGattCallbacks k() {
        return callback;
    }

    /**
     * Throws NullPointerException if any characteristic is still null. Keys are lowercase UUID
     * strings, as UUID.toString produces them.
     */
    public Map getCharacteristicMap() {
        Map map = new ConcurrentHashMap<>();
        map.put(rxCharacteristic.getUuid().toString(), rxCharacteristic);
        map.put(txCharacteristic.getUuid().toString(), txCharacteristic);
        map.put(rxCreditsCharacteristic.getUuid().toString(), rxCreditsCharacteristic);
        map.put(txCreditsCharacteristic.getUuid().toString(), txCreditsCharacteristic);
        return map;
    }

    public static void forwardTextToJs(Object ojs, BluetoothDevice bluetoothDevice, final a_2 data) {
        final String b = data.b(0);

        // A null result is forwarded as an empty string.
        XOneJavascript.callObject(ojs, b == null ? "" : b);
    }

    public static void forwardTextResultToJs(Object ojs, BluetoothDevice bluetoothDevice, final a_2 data) {
        final String b = data.b(0);

        XOneJavascript.callObject(ojs, b == null? "" : b);
    }

    /**
     * With a callback, the value goes to it and "" is returned at once. Without one, the four
     * library exceptions are rethrown unchecked.
     */
    public String readText(Object oForward) {
        final StringValueReader stringValueReader = new StringValueReader();
        final h0_2 request = this.H(this.txCharacteristic);

        if(oForward != null) {
            request.B((bluetoothDevice, data) -> forwardTextToJs(oForward, bluetoothDevice, data));
            request.e();

            return "";
        }

        try {
            request.s(stringValueReader);
        } catch (W6.e_2 | W6.c_2 | W6.a_2 | W6.d_2 e) {
            throw ExceptionWrapper.wrap(e);
        }

        return stringValueReader.getValue();
    }

    /**
     * Same flow as readText. The callback receives the value as text, and the 0 returned at once
     * is only a placeholder.
     */
    public int readInt(Object oForward) {
        final IntValueReader stringValueReader = new IntValueReader();
        final h0_2 request = this.H(this.txCharacteristic);

        if(oForward != null) {
            request.B((bluetoothDevice, data) -> forwardTextResultToJs(oForward, bluetoothDevice, data));
            request.e();

            return 0;
        }

        try {
            request.s(stringValueReader);
        } catch (W6.e_2 | W6.c_2 | W6.a_2 | W6.d_2 e) {
            throw ExceptionWrapper.wrap(e);
        }

        return stringValueReader.getValue();
    }

    public void requestCredits() {
        final b_2 b = new b_2();
        b.k(250, c_2.FORMAT_UINT8, 0);

        this.O(this.rxCreditsCharacteristic, b).e();
    }

    public void writeText(final CharSequence charSequence) {
        // The result is always exactly 20 bytes. Shorter UTF-8 payloads are zero-padded and longer
        // ones are cut, so text of 19 or more bytes loses part or all of the CRLF. Example: "hi"
        // becomes 4 bytes followed by 16 zeros.
        final byte[] copy = Arrays.copyOf((charSequence + "\r\n").getBytes(StandardCharsets.UTF_8), 20);
        final b_2 data = new b_2();

        data.l(copy);

        this.O(this.rxCharacteristic, data).e();
    }

    /**
     * value must fit 0..255 because it is written as UINT8.
     */
    public void writeByte(int value) {
        final b_2 b = new b_2();
        b.k(value, c_2.FORMAT_UINT8, 0);

        this.O(this.rxCharacteristic, b).e();
    }
}
