package exceptions;

/**
 * An error that a script raised on purpose, with the numeric code it gave (as in -8100): it is
 * shown to the user with its message rather than reported as a failure.
 */
public class ScriptException2 extends RuntimeException {
    private final int code;

    public ScriptException2(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public int getErrorCode() {
        return code;
    }
}
