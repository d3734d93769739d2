/*
 * Base unchecked exception for the framework; each instance reports itself as recoverable and
 * loggable unless a subclass overrides these two flags.
 */
package app.exception;

public class FrameworkException extends RuntimeException {

    public FrameworkException() {
    }

    public FrameworkException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public FrameworkException(String detailMessage) {
        super(detailMessage);
    }

    public boolean isRecoverable() {
        return true;
    }

    public boolean isLoggable() {
        return true;
    }

}
