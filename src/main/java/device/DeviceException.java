package device;

/**
 * A device identity could not be read, with the message that the app's configuration gives for
 * it. The launcher shows its message as it is, with no report button.
 */
public class DeviceException extends RuntimeException {
    public DeviceException(final String message) {
        super(message);
    }

    public DeviceException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
