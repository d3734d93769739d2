package geocoding;

/**
 * A map point that has neither coordinates nor an address that can be found.
 */
public final class MissingDataException extends RuntimeException {

    public final String address;

    public MissingDataException(String address) {
        super("Cannot find the location of address: " + address);
        this.address = address;
    }
}
