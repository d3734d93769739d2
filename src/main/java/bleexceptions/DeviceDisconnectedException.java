package bleexceptions;

/**
 * A Bluetooth LE request could not be carried out: the device is not connected.
 */
public final class DeviceDisconnectedException extends Exception {
    public DeviceDisconnectedException() {
        super("The device is not connected");
    }

    public DeviceDisconnectedException(String message) {
        super(message);
    }
}
