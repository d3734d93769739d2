package vbs.runtime;

import activitysupport.MethodParam;

import com.pelvera.interfaces.IRuntimeObject;

import activitysupport.Constants;
import activitysupport.ScriptRuntime2;
import activitysupport.SourceLocatedException;
import activitysupport.ValueProvider;

/**
 * A plain name in an expression. Mode 1 gives the named runtime object itself (to assign to it);
 * mode 0 its value.
 */
public class IdentifierExpression extends Expression implements MethodParam {
    public final String name;

    public IdentifierExpression(String name, int priority) {
        super(priority);
        this.name = name;
    }

    /** A script's parameters are untyped (variants): type 0, passed as given. */
    @Override
    public int getType() {
        return 0;
    }

    public String getName() {
        return name;
    }

    @Override
    public Object evaluate(ScriptRuntime2 scriptRuntime, int mode) {
        IRuntimeObject object = scriptRuntime.findRuntimeObject(name, Constants.DEFAULT_VALUE);
        if (mode == 1) {
            return object;
        }
        if (object == null) {
            String msg = scriptRuntime.evaluate("SYS_MSG_VBS_UNDEFINEDVAR", "VBS Runtime Error. Undefined variable '{0}'.");
            throw new SourceLocatedException(msg.replace("{0}", name), -1, getPriority());
        }
        if (object instanceof ValueProvider) {
            return ((ValueProvider) object).getValue();
        }
        return object;
    }
}
