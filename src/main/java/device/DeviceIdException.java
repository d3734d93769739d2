package device;

/**
 * The device-id provider had no id to give.
 */
public class DeviceIdException extends DeviceException {
    public DeviceIdException() {
        super("No device id available");
    }

    public DeviceIdException(final String message) {
        super(message);
    }

    public DeviceIdException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
