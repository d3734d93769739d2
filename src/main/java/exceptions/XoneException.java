package exceptions;

/**
 * A runtime error of the data model with the numeric code that the framework gives it (negative
 * codes, as in -1002 for a failed filter); scripts read the code and the message through
 * XoneError.
 */
public class XoneException extends RuntimeException {
    private final int errorCode;

    public XoneException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    /** The cause's message becomes this error's message. */
    public XoneException(int errorCode, Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
        this.errorCode = errorCode;
    }

    public XoneException(int errorCode, Throwable cause, String message) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getCode() {
        return errorCode;
    }
}
