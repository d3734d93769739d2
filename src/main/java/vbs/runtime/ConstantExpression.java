package vbs.runtime;

import activitysupport.ScriptRuntime2;

/**
 * A literal of the script text: a number, a string, True, False, or Nothing/Null/Empty (null). It
 * gives its value in every mode.
 */
public class ConstantExpression extends Expression {
    public final Object value;

    public ConstantExpression(Object value, int priority) {
        super(priority);
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public Object evaluate(ScriptRuntime2 scriptRuntime, int mode) {
        return value;
    }
}
