/*
 * Yields a value either directly or by evaluating it at an int index array.
 */
package activitysupport;

public interface ValueProvider {
    Object evaluate(int[] index);
    Object getValue();
}
