/*
 * Contract for a floating flag; isShowing returns that flag unless an implementer overrides it.
 */
package activitysupport;

public interface FloatingView {
    boolean isFloating();
    void setFloating(boolean floating);

    default boolean isShowing() {
        return isFloating();
    }
}
