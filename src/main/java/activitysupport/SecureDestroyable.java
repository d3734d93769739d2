package activitysupport;

import javax.security.auth.Destroyable;

/**
 * Adds nothing, so it inherits Destroyable's default destroy, which throws DestroyFailedException.
 */
public interface SecureDestroyable extends Destroyable { }
