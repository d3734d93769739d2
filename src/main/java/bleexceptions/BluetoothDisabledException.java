package bleexceptions;

/**
 * A Bluetooth LE request could not be carried out: bluetooth is disabled.
 */
public final class BluetoothDisabledException extends Exception {
    public BluetoothDisabledException() {
        super("Bluetooth is disabled");
    }

    public BluetoothDisabledException(String message) {
        super(message);
    }
}
