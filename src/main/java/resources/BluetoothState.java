package resources;

import com.pelvera.android.framework.R;

/**
 * Messages that the Bluetooth device selector shows while it works.
 */
public final class BluetoothState {
    public static final int bluetoothNotAvailable = R.string.bluetooth_not_available;
    public static final int enablingBluetooth = R.string.bluetooth_enabling;
    public static final int searchingDevices = R.string.bluetooth_searching_devices;
    public static final int PAIRING_REQUESTED = R.string.bluetooth_pairing_requested;

    private BluetoothState() {
    }
}
