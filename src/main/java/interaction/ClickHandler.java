package interaction;

/**
 * A list whose rows the user can drag to another place or swipe away.
 */
public interface ClickHandler {
    /**
     * Moves the row at from to to; true when it moved.
     */
    boolean moveItem(int from, int to);

    void removeItemAt(int position);
}
