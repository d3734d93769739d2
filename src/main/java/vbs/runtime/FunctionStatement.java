package vbs.runtime;

import activitysupport.ScriptRuntime2;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A Function or Sub declaration: its name, its formal parameters (IdentifierExpression, in order)
 * and its body. Reaching the declaration in a script runs nothing; the body runs when the function
 * is called (ScriptFunction).
 */
public class FunctionStatement extends EvaluationStatement implements FunctionSymbol {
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

    @Override
    public Map getParams() {
        Map params = new LinkedHashMap();
        for (int i = 0; i < parameters.size(); i++) {
            IdentifierExpression parameter = (IdentifierExpression) parameters.elementAt(i);
            params.put(parameter.getName(), parameter);
        }
        return params;
    }

    @Override
    public void render(ScriptRuntime2 scriptRuntime) {
    }

    @Override
    public void execute(ScriptRuntime2 scriptRuntime) {
        body.render(scriptRuntime);
    }
}
