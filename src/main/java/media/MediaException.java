package media;

/**
 * Capturing or saving a photo or video failed. In silent mode the camera screen drops it.
 */
public class MediaException extends RuntimeException {
    public MediaException(final String message) {
        super(message);
    }

    public MediaException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
