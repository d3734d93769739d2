/*
 * One-flag contract that reports whether the implementer is selected.
 */
package activitysupport;

public interface Selectable {
    boolean isSelected();
}
