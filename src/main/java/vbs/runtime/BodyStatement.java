package vbs.runtime;

/**
 * The statement list of a script or function body.
 */
public class BodyStatement extends StatementBlock {
    public BodyStatement(int priority) {
        super(priority);
    }
}
