package errors;

/**
 * Carries a StackOverflowError as an exception, so that a script error report can be built for it
 * like for any other failure of a native call.
 */
public class StackOverflowWrapper extends RuntimeException {
    public StackOverflowWrapper(StackOverflowError error) {
        super("Stack overflow. Check for endless recursion in script functions.", error);
    }
}
