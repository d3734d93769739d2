package media;

import android.app.RecoverableSecurityException;
import android.content.Intent;

/**
 * Saving media needs the user's consent (Android Q and later): the camera screen launches the
 * security exception's action, with the fill-in intent, and retries on the result.
 */
public class PendingActionException extends MediaException {
    private final RecoverableSecurityException securityException;
    private final Intent fillInIntent;

    public PendingActionException(final RecoverableSecurityException securityException, final Intent fillInIntent) {
        super(securityException.getMessage(), securityException);
        this.securityException = securityException;
        this.fillInIntent = fillInIntent;
    }

    public RecoverableSecurityException getSecurityException() {
        return securityException;
    }

    public Intent getFillInIntent() {
        return fillInIntent;
    }
}
