package app.license.error;

/**
 * A replication failure whose message is meant to be shown to the user as it is (the widget shows
 * it in place of an exception summary).
 */
public class ReplicatorException extends RuntimeException {
    public ReplicatorException(String message) {
        super(message);
    }
}
