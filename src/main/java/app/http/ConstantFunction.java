/*
 * Rhino function whose every call returns the constructor's value, ignoring arguments, scope and
 * the this object.
 */
package app.http;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public final class ConstantFunction extends BaseFunction {

    public final Object value;

    public ConstantFunction(Object pValue) {

        this.value = pValue;
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable self, Object[] args) {
        return value;
    }
}
