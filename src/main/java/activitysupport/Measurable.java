/*
 * Size contract that reports an element count and whether the implementer is empty.
 */
package activitysupport;

public interface Measurable {
    int getSize();
    boolean isEmpty();
}
