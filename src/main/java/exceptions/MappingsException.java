package exceptions;

/**
 * Reading mappings.xml, the screens and collections of the app, failed; LoadAppActivity shows it under a title of its own.
 */
public class MappingsException extends RuntimeException {

    public MappingsException(String message) {
        super(message);
    }

    /** Keeps the message of the cause. */
    public MappingsException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
