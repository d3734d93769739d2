package activitysupport;

/**
 * Error message plus flags telling callers whether it is fatal or can be retried.
 */
public interface ErrorInfo {
    String getMessage();

    boolean isFatal();

    boolean isRetryable();

    /** An error with this message, fatal and not retryable. */
    static Failure fromMessage(String message) {
        return new Failure(message, null);
    }

    /**
     * The error of building the view of a layout node of an object: names the element and the
     * object's collection, and keeps the cause. An ErrorInfo cause is given back as it is.
     */
    static Failure fromException(layout.LayoutNode node, com.pelvera.interfaces.IXoneObject object, Throwable cause) {
        if (cause instanceof Failure)
            return (Failure) cause;
        String element = node == null || node.getName() == null ? "" : " in \"" + node.getName() + "\"";
        String collection = object == null || object.getOwnerCollection() == null ? "" : " of " + object.getOwnerCollection().getName();
        String reason = cause == null ? "" : ": " + (cause.getMessage() == null ? cause.toString() : cause.getMessage());
        return new Failure("Error" + element + collection + reason, cause);
    }

    static Failure create(layout.LayoutNode node, com.pelvera.interfaces.IXoneObject object, Throwable cause) {
        return fromException(node, object, cause);
    }

    /** The exception that carries an ErrorInfo. */
    final class Failure extends RuntimeException implements ErrorInfo {
        public Failure(String message, Throwable cause) {
            super(message, cause);
        }

        @Override
        public boolean isFatal() {
            return true;
        }

        @Override
        public boolean isRetryable() {
            return false;
        }
    }
}
