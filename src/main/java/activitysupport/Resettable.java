/*
 * Single-method contract for returning an implementer to its starting state.
 */
package activitysupport;

public interface Resettable {
    void reset();
}
