package xone.exceptions;

/**
 * A plugin or package could not be trusted or loaded (for example its signatures do not match).
 */
public class PluginException extends RuntimeException {
    public PluginException(String message) {
        super(message);
    }

    public PluginException(String message, Throwable cause) {
        super(message, cause);
    }
}
