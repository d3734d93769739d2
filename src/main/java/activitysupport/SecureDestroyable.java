package activitysupport;

import javax.security.auth.Destroyable;

/**
 * Inherits Destroyable's default destroy, which throws DestroyFailedException.
 */
public interface SecureDestroyable extends Destroyable {
    /** Whether the screen is finishing or destroyed, so that nothing more may be shown on it. */
    boolean isActivityGone();
}
