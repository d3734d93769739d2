package exceptions;

/**
 * A script failed; the message says where and why.
 */
public class ScriptException extends RuntimeException {
    public ScriptException(String message) {
        super(message);
    }

    public ScriptException(String message, Throwable cause) {
        super(message, cause);
    }

    public ScriptException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
