/*
 * Converts any throwable to an unchecked exception so callers can write throw wrap(e). Runtime
 * exceptions pass through, errors are thrown at once, IOExceptions become UncheckedIOException and
 * other checked ones a WrappedException. getCause peels layers of ExecutionException,
 * InvocationTargetException and WrappedException, and unwrap converts the innermost cause with
 * wrap. The other factories only build new exceptions from a message; the IO ones wrap a fresh
 * IOException or FileNotFoundException in an UncheckedIOException. Many methods are aliases of
 * wrap or of one another.
 */
package errors;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutionException;

import app.exception.WrappedException;

/**
 * Turns checked exceptions into unchecked ones, so that code can rethrow them as
 * {@code throw ExceptionWrapper.wrap(e)}, and builds the runtime's plain error exceptions.
 */
public final class ExceptionWrapper {

    private ExceptionWrapper() {
    }

    /** An unchecked exception for the throwable: itself when it is already unchecked. */
    public static RuntimeException wrap(Throwable e) {
        if (e == null) {
            // Gives the caller's throw statement an exception with a message, where throwing null
            // would raise a bare NullPointerException.
            return new NullPointerException("Null exception");
        }
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        if (e instanceof Error) {
            // Errors are thrown here, not returned, so the caller's own throw is never reached for
            // them.
            throw (Error) e;
        }
        if (e instanceof IOException) {
            // The IOException stays as the cause; getCause does not strip UncheckedIOException, so
            // unwrap hands this wrapper back unchanged.
            return new UncheckedIOException((IOException) e);
        }
        // Any other checked exception, such as an InterruptedException, lands here, and getCause
        // can strip this layer again.
        return new WrappedException(e);
    }

    public static RuntimeException toRuntimeException(Throwable e) {
        return wrap(e);
    }

    public static RuntimeException toUnchecked(Throwable e) {
        return wrap(e);
    }

    public static RuntimeException ex(Throwable e) {
        return wrap(e);
    }

    public static RuntimeException propagate(Throwable e) {
        return wrap(e);
    }

    public static RuntimeException wrapWithMessage(String message, Throwable e) {
        // Unlike wrap, this always creates a new exception, even around a RuntimeException.
        return new RuntimeException(message, e);
    }

    /** The cause of an execution (or reflection) failure. */
    public static Throwable getCause(Throwable e) {
        Throwable t = e;
        // An ExecutionException around an InvocationTargetException around an IOException yields
        // the IOException. A wrapper with no cause is returned itself, and null input returns
        // null.
        while ((t instanceof ExecutionException || t instanceof InvocationTargetException
                || t instanceof WrappedException) && t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }

    public static Throwable unwrapCause(Throwable e) {
        return getCause(e);
    }

    /** The cause of an execution failure, unchecked. */
    public static RuntimeException unwrap(Throwable e) {
        // For null input getCause gives null, and wrap turns that into the NullPointerException
        // above.
        return wrap(getCause(e));
    }

    public static RuntimeException wrapExecution(ExecutionException e) {
        return unwrap(e);
    }

    // ---- plain errors ----

    public static RuntimeException create(String message) {
        return new RuntimeException(message);
    }

    public static RuntimeException createError(String message) {
        return new RuntimeException(message);
    }

    public static RuntimeException createRuntime(String message) {
        return new RuntimeException(message);
    }

    public static RuntimeException error(String message) {
        return new RuntimeException(message);
    }

    public static RuntimeException fromMessage(String message) {
        return new RuntimeException(message);
    }

    public static RuntimeException newException(String message) {
        return new RuntimeException(message);
    }

    public static IllegalArgumentException argumentError(String message) {
        return new IllegalArgumentException(message);
    }

    public static IllegalStateException stateError(String message) {
        return new IllegalStateException(message);
    }

    public static RuntimeException ioError(String message) {
        return new UncheckedIOException(new IOException(message));
    }

    public static RuntimeException notFound(String message) {
        // Callers can read getCause of the UncheckedIOException to tell a missing file from other
        // IO errors.
        return new UncheckedIOException(new FileNotFoundException(message));
    }

    public static RuntimeException fileError(String message) {
        return new UncheckedIOException(new IOException(message));
    }

    public static RuntimeException folderError(String message) {
        return new UncheckedIOException(new IOException(message));
    }
}
