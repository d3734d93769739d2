package tree;

/**
 * Told when a row of an expandable tree is tapped.
 */
public interface ItemEventListener {
    void onEvent(ExpandItem item);
}
