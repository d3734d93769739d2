/*
 * Drives a BLE link through the library's connection manager. It holds the four characteristics
 * that BleGattCallbacks finds, reads text or integers from the TX characteristic, and writes text,
 * single bytes and a credit value to the RX and RX-credits characteristics. A read either blocks
 * for its answer or returns a placeholder and later hands the value to a script object. Writes are
 * only enqueued, never awaited. Every read and write depends on service discovery having filled
 * the public characteristic fields.
 */
package app.ble;

import app.bluetooth.readers.IntValueReader;
import app.bluetooth.readers.StringValueReader;
import errors.ExceptionWrapper;

import bleexceptions.BluetoothDisabledException;
import bleexceptions.DeviceDisconnectedException;
import bleexceptions.InvalidRequestException;
import bleexceptions.RequestFailedException;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.pelvera.android.blelibrary.BleConnectionManager;
import com.pelvera.android.blelibrary.Data;
import com.pelvera.android.blelibrary.MutableData;
import com.pelvera.android.blelibrary.ReadRequest;
import com.pelvera.android.javascript.XOneJavascript;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BleUartClient extends BleConnectionManager {
    /**
     * Created once in the constructor and returned by getGattCallback, so the library is always
     * given the same instance.
     */
    public final BleGattCallbacks callback;

    /**
     * Set by BleGattCallbacks.isRequiredServiceSupported and cleared by onServicesInvalidated. rx
     * and rxCredits are write targets, tx is read and notified, and txCredits gets indications.
     */
    public BluetoothGattCharacteristic rxCharacteristic;
    public BluetoothGattCharacteristic txCharacteristic;
    public BluetoothGattCharacteristic rxCreditsCharacteristic;
    public BluetoothGattCharacteristic txCreditsCharacteristic;

    public BleUartClient(Context context) {
        super(context);

        // callback must exist before the manager asks getGattCallback() for it.
        callback = new BleGattCallbacks(this);
    }

    @Override
    public BleGattCallbacks getGattCallback() {
        return callback;
    }

    /**
     * Keys are the UUID strings of the characteristics. Any field that is still null makes
     * getUuid() throw NullPointerException. A new map is built on each call.
     */
    public Map getCharacteristicMap() {
        Map map = new ConcurrentHashMap<>();
        map.put(rxCharacteristic.getUuid().toString(), rxCharacteristic);
        map.put(txCharacteristic.getUuid().toString(), txCharacteristic);
        map.put(rxCreditsCharacteristic.getUuid().toString(), rxCreditsCharacteristic);
        map.put(txCreditsCharacteristic.getUuid().toString(), txCreditsCharacteristic);
        return map;
    }

    /**
     * Decodes the data from offset 0 as a string and passes it to the script object, using an
     * empty string when getStringValue returns null. The device argument is ignored.
     */
    public static void forwardTextToJs(Object ojs, BluetoothDevice bluetoothDevice, final Data data) {
        final String text = data.getStringValue(0);

        XOneJavascript.callObject(ojs, text == null ? "" : text);
    }

    /**
     * Has the same body as forwardTextToJs; readInt uses it, so integer reads reach the script as
     * text.
     */
    public static void forwardTextResultToJs(Object ojs, BluetoothDevice bluetoothDevice, final Data data) {
        final String text = data.getStringValue(0);

        XOneJavascript.callObject(ojs, text == null? "" : text);
    }

    /**
     * With a script callback, the read is queued and an empty string returns at once, while the
     * real value arrives later through forwardTextToJs. Without a callback, the method blocks on
     * await and returns what the StringValueReader captured.
     */
    public String readText(Object oForward) {
        final StringValueReader stringValueReader = new StringValueReader();
        final ReadRequest request = this.readCharacteristic(this.txCharacteristic);

        if(oForward != null) {
            request.with((bluetoothDevice, data) -> forwardTextToJs(oForward, bluetoothDevice, data));
            request.enqueue();

            return "";
        }

        try {
            request.await(stringValueReader);
        } catch (RequestFailedException | InvalidRequestException | BluetoothDisabledException | DeviceDisconnectedException | InterruptedException e) {
            // The method declares no throws, so each library failure and any interruption is
            // rethrown as whatever unchecked throwable ExceptionWrapper.wrap returns.
            throw ExceptionWrapper.wrap(e);
        }

        return stringValueReader.getValue();
    }

    /**
     * Works like readText. With a callback, 0 returns at once as a placeholder rather than a read
     * result, and the script later receives the value as a string. Without one, it blocks and
     * returns the IntValueReader's value.
     */
    public int readInt(Object oForward) {
        final IntValueReader stringValueReader = new IntValueReader();
        final ReadRequest request = this.readCharacteristic(this.txCharacteristic);

        if(oForward != null) {
            request.with((bluetoothDevice, data) -> forwardTextResultToJs(oForward, bluetoothDevice, data));
            request.enqueue();

            return 0;
        }

        try {
            request.await(stringValueReader);
        } catch (RequestFailedException | InvalidRequestException | BluetoothDisabledException | DeviceDisconnectedException | InterruptedException e) {
            throw ExceptionWrapper.wrap(e);
        }

        return stringValueReader.getValue();
    }

    public void requestCredits() {
        final MutableData data = new MutableData();
        // The credit count is fixed at 250 and sent as one unsigned byte.
        data.setValue(250, Data.FORMAT_UINT8, 0);

        this.writeCharacteristic(this.rxCreditsCharacteristic, data).enqueue();
    }

    public void writeText(final CharSequence charSequence) {
        // CRLF is appended, the text is UTF-8 encoded, and the result is forced to exactly 20
        // bytes. "OK" becomes 4 bytes plus 16 zero bytes, while a 30-byte message is cut to 20 and
        // loses its line ending.
        final byte[] copy = Arrays.copyOf((charSequence + "\r\n").getBytes(StandardCharsets.UTF_8), 20);
        final MutableData data = new MutableData();

        data.setValue(copy);

        this.writeCharacteristic(this.rxCharacteristic, data).enqueue();
    }

    public void writeByte(int value) {
        final MutableData data = new MutableData();
        // Sends value as one unsigned byte to the same RX characteristic that writeText uses.
        data.setValue(value, Data.FORMAT_UINT8, 0);

        this.writeCharacteristic(this.rxCharacteristic, data).enqueue();
    }
}
