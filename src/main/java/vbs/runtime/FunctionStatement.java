package vbs.runtime;

import java.util.Vector;

/**
 * A Function or Sub declaration: its name, its formal parameters (IdentifierExpression, in order)
 * and its body.
 */
public class FunctionStatement extends EvaluationStatement {
    public final Vector parameters = new Vector();

    public FunctionStatement(String name, int priority) {
        super(name, priority);
    }

    public void addParameter(IdentifierExpression parameter) {
        parameters.add(parameter);
    }

    public Vector getParameters() {
        return parameters;
    }
}
