/*
 * Single-method contract; each implementer supplies its own dispose behaviour.
 */
package activitysupport;

public interface Disposable {
    void dispose();
}
