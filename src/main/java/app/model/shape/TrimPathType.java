package app.model.shape;

/**
 * Enumeration for the different modes used by a Trim Path Shape layer
 */
public enum TrimPathType {
    Simultaneously,
    Individually,
    ;

    /**
     * Stored values 1 and 2 map to the two modes. Any other value, including 0, throws
     * IllegalArgumentException.
     */
    public static TrimPathType fromInt(int value) {
        switch (value) {
            case 1:
                return Simultaneously;
            case 2:
                return Individually;
        }
        throw new IllegalArgumentException("Unknown trim path type " + value);
    }
}
