/*
 * Mirrors BluetoothGattCallback methods as an interface with identical parameters, so
 * GattCallbackForwarder can hand each overridden event to an implementor.
 */
package activitysupport;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public interface GattEventListener
{
    /**
     * Unlike the read and write results below, this has no status argument.
     */
    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);

    void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    /**
     * mtu is the negotiated size in bytes when status is GATT_SUCCESS.
     */
    void onMtuChanged(BluetoothGatt gatt, int mtu, int status);

    void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status);

    void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status);

    void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status);

    void onReliableWriteCompleted(BluetoothGatt gatt, int status);

    void onServicesDiscovered(BluetoothGatt gatt, int status);
}
