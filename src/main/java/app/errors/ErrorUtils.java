package app.errors;

import java.util.concurrent.ExecutionException;

/**
 * Turns the exceptions of background work into unchecked ones for script callers.
 */
public final class ErrorUtils {
    private ErrorUtils() {
    }

    /** The cause of the execution failure, unchecked (wrapped when it is a checked exception). */
    public static RuntimeException unwrapExecutionException(ExecutionException e) {
        final Throwable cause = e.getCause() == null ? e : e.getCause();
        if (cause instanceof Error) {
            throw (Error) cause;
        }
        return toRuntimeException(cause);
    }

    public static RuntimeException toRuntimeException(Throwable e) {
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        return new RuntimeException(e);
    }
}
