package app.ble;

import X6.a_2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.pelvera.android.blelibrary.O_2;

/**
 * Every override casts this.i0() to BleUartClient, so any other connection type passed in would
 * fail with ClassCastException.
 */
public final class BleGattCallbacks extends O_2 implements a_2 {
    public BleGattCallbacks(BleUartClient connection) {
        super(connection);
    }

    @Override
    public void j0() {
        final BleUartClient bleUartClient = (BleUartClient) this.i0();

        // Uses characteristics that m0 filled in; if they are null here, the null goes straight
        // into these calls.
        bleUartClient.f(bleUartClient.txCreditsCharacteristic).e();
        bleUartClient.e(bleUartClient.txCreditsCharacteristic).e();
        bleUartClient.requestCredits();
    }

    @Override
    public boolean m0(final BluetoothGatt bluetoothGatt) {
        // When the service is missing, this returns false before any field is touched.
        final BluetoothGattService service = bluetoothGatt.getService(BleUuid.Service.getUuid());
        if (service == null) {
            return false;
        }

        final BleUartClient bleUartClient = (BleUartClient) this.i0();

        // All four fields are assigned before any check, so after a false result some may still be
        // non-null.
        bleUartClient.rxCharacteristic = service.getCharacteristic(BleUuid.Rx.getUuid());
        bleUartClient.txCharacteristic = service.getCharacteristic(BleUuid.Tx.getUuid());
        bleUartClient.rxCreditsCharacteristic = service.getCharacteristic(BleUuid.RxCredits.getUuid());
        final BluetoothGattCharacteristic characteristic = bleUartClient.txCreditsCharacteristic = service.getCharacteristic(BleUuid.TxCredits.getUuid());

        if (bleUartClient.rxCharacteristic == null) {
            return false;
        }
        if (bleUartClient.txCharacteristic == null) {
            return false;
        }
        if (bleUartClient.rxCreditsCharacteristic == null) {
            return false;
        }

        // True only when the service and all four characteristics were found.
        return characteristic != null;
    }

    @Override
    public void v0() {
        final BleUartClient bleUartClient = (BleUartClient) this.i0();

        // After this, getCharacteristicMap throws NullPointerException until discovery runs again.
        bleUartClient.rxCharacteristic = null;
        bleUartClient.txCharacteristic = null;
        bleUartClient.rxCreditsCharacteristic = null;
        bleUartClient.txCreditsCharacteristic = null;
    }

    @Override
    public void a(final BluetoothDevice bluetoothDevice) {

    }

    @Override
    public void b(final BluetoothDevice bluetoothDevice) {

    }

    @Override
    public void c(final BluetoothDevice bluetoothDevice) {

    }

    @Override
    public void d(final BluetoothDevice bluetoothDevice) {

    }

    @Override
    public void e(final BluetoothDevice bluetoothDevice) {

    }

    @Override
    public void f(final BluetoothDevice bluetoothDevice) {

    }

    @Override
    public void g(final BluetoothDevice bluetoothDevice) {

    }

    @Override
    public void h(final BluetoothDevice bluetoothDevice) {

    }

    @Override
    public void i(final BluetoothDevice bluetoothDevice) {

    }

    @Override
    public void j(final BluetoothDevice bluetoothDevice) {

    }

    @Override
    public void k(final BluetoothDevice bluetoothDevice, final boolean b) {

    }

    @Override
    public void l(final BluetoothDevice bluetoothDevice, final String s, final int n) {

    }
}
