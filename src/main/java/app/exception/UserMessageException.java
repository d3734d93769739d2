/*
 * Carries a message for the user; it reports itself as neither recoverable nor loggable.
 */
package app.exception;

public final class UserMessageException extends FrameworkException {

    public UserMessageException(String message) {
        super(message);
    }

    @Override
    public boolean isRecoverable() {
        return false;
    }

    @Override
    public boolean isLoggable() {
        return false;
    }

}
