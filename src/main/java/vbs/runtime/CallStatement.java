package vbs.runtime;

import activitysupport.ScriptNode;
import activitysupport.ScriptRuntime2;

/**
 * A call made as a statement ("Call f(1)", "obj.Method a, b"): the expression is evaluated for
 * its effect and its result is dropped.
 */
public class CallStatement extends ScriptNode {
    public Expression expression;

    public CallStatement(Expression expression, int priority) {
        super(priority);
        this.expression = expression;
    }

    public Expression getExpression() {
        return expression;
    }

    @Override
    public void render(ScriptRuntime2 scriptRuntime) {
        expression.evaluate(scriptRuntime, 0);
    }
}
