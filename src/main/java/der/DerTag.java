package der;

/**
 * A decoded DER OBJECT IDENTIFIER, kept in dotted form ("1.3.6.1.5.5.7.48.1").
 */
public class DerTag {

    private final String oid;

    public DerTag(String oid) {
        this.oid = oid;
    }

    public String getOid() {
        return oid;
    }

    @Override
    public String toString() {
        return oid;
    }
}
