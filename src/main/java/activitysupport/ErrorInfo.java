package activitysupport;

/**
 * Error message plus flags telling callers whether it is fatal or can be retried.
 */
public interface ErrorInfo {
    String getMessage();

    boolean isFatal();

    boolean isRetryable();
}
