/*
 * Connects a BleUartClient to the BLE library's GATT lifecycle. When services are checked, it
 * looks up one service and four characteristics and stores them in the client's public fields.
 * initialize then uses those fields to turn on indications and notifications and to send the first
 * credit write. onServicesInvalidated sets all four fields back to null. Because the client's
 * fields are the only shared state, initialize depends on isRequiredServiceSupported having stored
 * non-null characteristics first.
 */
package app.ble;


import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.pelvera.android.blelibrary.GattCallback;

/**
 * Every override casts this.getManager() to BleUartClient, so any other connection type passed in would
 * fail with ClassCastException.
 */
public final class BleGattCallbacks extends GattCallback {
    public BleGattCallbacks(BleUartClient connection) {
        super(connection);
    }

    @Override
    protected void initialize() {
        final BleUartClient bleUartClient = (BleUartClient) this.getManager();

        // Uses characteristics that isRequiredServiceSupported filled in; if they are null here, the null goes straight
        // into these calls.
        bleUartClient.enableIndications(bleUartClient.txCreditsCharacteristic).enqueue();
        // Both subscriptions are only enqueued, so initialize returns before either one completes.
        bleUartClient.enableNotifications(bleUartClient.txCharacteristic).enqueue();
        // requestCredits enqueues a one-byte write of 250 to the RX-credits characteristic, placed
        // after the two subscription requests.
        bleUartClient.requestCredits();
    }

    @Override
    protected boolean isRequiredServiceSupported(final BluetoothGatt bluetoothGatt) {
        // If the service is missing, false is returned before any client field is touched, so
        // earlier values stay in place.
        final BluetoothGattService service = bluetoothGatt.getService(BleUuid.Service.getUuid());
        if (service == null) {
            return false;
        }

        final BleUartClient bleUartClient = (BleUartClient) this.getManager();

        // All four fields are assigned before any of them is tested. On a partial match, the
        // characteristics that were found stay stored on the client even though false is returned.
        bleUartClient.rxCharacteristic = service.getCharacteristic(BleUuid.Rx.getUuid());
        bleUartClient.txCharacteristic = service.getCharacteristic(BleUuid.Tx.getUuid());
        bleUartClient.rxCreditsCharacteristic = service.getCharacteristic(BleUuid.RxCredits.getUuid());
        final BluetoothGattCharacteristic characteristic = bleUartClient.txCreditsCharacteristic = service.getCharacteristic(BleUuid.TxCredits.getUuid());

        // The result is true only when all four lookups found a characteristic; any null gives
        // false.
        if (bleUartClient.rxCharacteristic == null) {
            return false;
        }
        if (bleUartClient.txCharacteristic == null) {
            return false;
        }
        if (bleUartClient.rxCreditsCharacteristic == null) {
            return false;
        }

        return characteristic != null;
    }

    @Override
    protected void onServicesInvalidated() {
        final BleUartClient bleUartClient = (BleUartClient) this.getManager();

        // After this, client reads and writes pass null characteristics until
        // isRequiredServiceSupported assigns them again.
        bleUartClient.rxCharacteristic = null;
        bleUartClient.txCharacteristic = null;
        bleUartClient.rxCreditsCharacteristic = null;
        bleUartClient.txCreditsCharacteristic = null;
    }

    /**
     * This method and the single-letter methods after it have empty bodies, so calling them has no
     * effect.
     */
    public void a(final BluetoothDevice bluetoothDevice) {

    }

    public void b(final BluetoothDevice bluetoothDevice) {

    }

    public void c(final BluetoothDevice bluetoothDevice) {

    }

    public void d(final BluetoothDevice bluetoothDevice) {

    }

    public void e(final BluetoothDevice bluetoothDevice) {

    }

    public void f(final BluetoothDevice bluetoothDevice) {

    }

    public void g(final BluetoothDevice bluetoothDevice) {

    }

    public void h(final BluetoothDevice bluetoothDevice) {

    }

    public void i(final BluetoothDevice bluetoothDevice) {

    }

    public void j(final BluetoothDevice bluetoothDevice) {

    }

    public void k(final BluetoothDevice bluetoothDevice, final boolean b) {

    }

    public void l(final BluetoothDevice bluetoothDevice, final String s, final int n) {

    }
}
