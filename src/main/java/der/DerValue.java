package der;

/**
 * A decoded DER element of a context-specific or application tag (a GeneralName such as
 * uniformResourceIdentifier [6]) or of a universal tag the parser has no Java form for. The value
 * is the raw content bytes of a primitive element, or the list of decoded children of a
 * constructed one.
 */
public class DerValue {

    private final int tag;

    private final Object value;

    public DerValue(int tag, Object value) {
        this.tag = tag;
        this.value = value;
    }

    /** The identifier octet, e.g. 0x86 for [6] IMPLICIT primitive. */
    public int getTag() {
        return tag;
    }

    public Object getValue() {
        return value;
    }
}
