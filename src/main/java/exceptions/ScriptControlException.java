package exceptions;

/**
 * Thrown to change the course of a running script (leave it or one of its loops). Script engines
 * pass it on unchanged instead of reporting it as an error.
 */
public class ScriptControlException extends RuntimeException {
    public ScriptControlException() {
        super();
    }

    public ScriptControlException(String message) {
        super(message);
    }
}
