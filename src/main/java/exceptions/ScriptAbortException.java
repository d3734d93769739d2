package exceptions;

/**
 * Stops the running script on purpose, with a message for the user; not reported as a script
 * error.
 */
public class ScriptAbortException extends RuntimeException {
    public ScriptAbortException(String message) {
        super(message);
    }

    public ScriptAbortException(String message, Throwable cause) {
        super(message, cause);
    }
}
