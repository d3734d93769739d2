package activitysupport;

/**
 * The signed-in identity under which an application runs, as getSecurityContext gives it; the
 * application answers null while no such context is set up.
 */
public interface SecurityContext {
    String getUserName();
}
