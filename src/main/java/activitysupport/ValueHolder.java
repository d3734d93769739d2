/*
 * A single mutable value, read and written as Object.
 */
package activitysupport;

public interface ValueHolder {
    Object getValue();

    void setValue(Object value);
}
