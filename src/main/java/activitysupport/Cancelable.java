/*
 * Lets long work ask, through one isCancelled check, whether it should stop.
 */
package activitysupport;

public interface Cancelable {
    boolean isCancelled();
}
