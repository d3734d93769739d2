package geometry;

/**
 * Thrown when barcode data does not follow the rules of its format (for example UPC-E parity
 * digits that match no number system).
 */
public class FormatException2 extends RuntimeException {
    public FormatException2() {
        super();
    }

    public FormatException2(String message) {
        super(message);
    }
}
