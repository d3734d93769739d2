/*
 * Adds attached, hidden and interactive checks to Selectable for a screen.
 */
package activitysupport;

public interface ScreenState extends Selectable {
    boolean isAttached();

    boolean isHidden();

    boolean isInteractive();
}
