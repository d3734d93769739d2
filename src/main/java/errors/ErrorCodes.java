package errors;

/**
 * Error numbers that scripts raise on purpose to show a message or stop an action, as opposed to
 * failures: -666 (refresh), -8100, -11811, -11822 and -11888.
 */
public final class ErrorCodes {
    private ErrorCodes() {
    }

    public static boolean isExpected(final int code) {
        return code == -666 || code == -8100 || code == -11811 || code == -11822 || code == -11888;
    }
}
