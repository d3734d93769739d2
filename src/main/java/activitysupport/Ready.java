/*
 * One-flag contract that reports whether the implementer is ready.
 */
package activitysupport;

public interface Ready {
    boolean isReady();
}
