/*
 * Receives notice that values at given indices of a selectable changed, and accepts a new value.
 */
package activitysupport;

public interface ValueObserver {
    void onValuesChanged(Object selectable, int[] indices);

    void setValue(Object value);
}
