package xone.exceptions;

/**
 * Thrown by a script object's property lookup when it has no property of the given name;
 * callers catch it to fall back on the default lookup.
 */
public class UnknownPropertyException extends RuntimeException {
    public UnknownPropertyException(String message) {
        super(message);
    }
}
