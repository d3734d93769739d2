package common;

/**
 * A permission that a screen needs was refused for good; the message is the request's rationale,
 * shown in a dialog that sends the user to the app's settings.
 */
public class CameraPermissionException extends RuntimeException {
    public CameraPermissionException(final CharSequence message) {
        super(message == null ? null : message.toString());
    }
}
