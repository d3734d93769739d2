package tags;

/**
 * The value that a script gave a map marker as its tag, kept as the marker's tag.
 */
public final class TagWrapper {
    public final Object value;

    public TagWrapper(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
