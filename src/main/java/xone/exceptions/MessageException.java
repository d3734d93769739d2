package xone.exceptions;

/**
 * A failure whose message is meant to be shown to the user, with the error that caused it.
 */
public class MessageException extends RuntimeException {
    public MessageException(String message, Throwable cause) {
        super(message, cause);
    }
}
