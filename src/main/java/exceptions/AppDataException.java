package exceptions;

/**
 * The app data (its database or master data) could not be loaded; LoadAppActivity shows it under a title of its own.
 */
public class AppDataException extends RuntimeException {

    public AppDataException(String message) {
        super(message);
    }

    /** Keeps the message of the cause. */
    public AppDataException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
