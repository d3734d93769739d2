package bleexceptions;

/**
 * A Bluetooth LE request reached the device but failed, with the GATT status it reported.
 */
public final class RequestFailedException extends Exception {
    private final int status;

    public RequestFailedException(int status) {
        super("Request failed with status " + status);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
