package promisecore;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/**
 * Hands a ValueHandler to script as a function: the script calls it with the value (resolve(x),
 * reject(x)), a call without arguments passes undefined.
 */
public class FunctionAdapter extends BaseFunction {

    private final ValueHandler handler;

    public FunctionAdapter(ValueHandler handler) {
        this.handler = handler;
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        Object value = args != null && args.length > 0 ? args[0] : Undefined.instance;
        if (handler == null)
            return Undefined.instance;
        return handler.handle(value);
    }
}
