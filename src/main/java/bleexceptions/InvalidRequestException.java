package bleexceptions;

/**
 * A Bluetooth LE request could not be carried out: the request cannot be carried out.
 */
public final class InvalidRequestException extends Exception {
    public InvalidRequestException() {
        super("The request cannot be carried out");
    }

    public InvalidRequestException(String message) {
        super(message);
    }
}
