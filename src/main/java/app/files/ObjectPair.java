/*
 * An immutable FileAction holding two untyped objects. Readers must cast them back, because
 * nothing here records their types.
 */
package app.files;

public final class ObjectPair implements FileAction {
    public final Object first;
    public final Object second;

    public ObjectPair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public Object getSecond() {
        return second;
    }

    public Object getFirst() {
        return first;
    }
}
