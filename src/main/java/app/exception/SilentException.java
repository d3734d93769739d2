/*
 * Exception with no message that reports itself as neither recoverable nor loggable.
 */
package app.exception;

public final class SilentException extends FrameworkException {

    @Override
    public boolean isRecoverable() {
        return false;
    }

    @Override
    public boolean isLoggable() {
        return false;
    }
}
