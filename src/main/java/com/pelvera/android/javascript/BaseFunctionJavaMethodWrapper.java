/*
 * Exposes one Java method on a target object as a Rhino function, so scripts call it like any
 * JavaScript function and its failures reach Rhino as WrappedException.
 */
package com.pelvera.android.javascript;

import app.script.MethodFunction;

import com.pelvera.annotations.ScriptAllowed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrappedException;

@ScriptAllowed
public final class BaseFunctionJavaMethodWrapper extends BaseFunction {
    public final Method method;
    public final Object target;

    public BaseFunctionJavaMethodWrapper(Object target, Method method) {
        super();
        this.target = target;
        this.method = method;

        // Scripts that read toString get the MethodFunction built from this method instead of the
        // inherited property.
        putProperty(this, "toString", new MethodFunction(method));
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // An empty argument array becomes null. A varargs method receives the whole script
        // argument array, possibly null, as its single parameter. Other methods get the arguments
        // positionally, so count and types must match.
        if (args != null && args.length == 0) {
            args = null;
        }

        try {
            if (method.isVarArgs()) {
                return method.invoke(target, new Object[]{ args });
            } else if (null == args) {
                return method.invoke(target, null);
            } else {
                return method.invoke(target, args);
            }
        } catch (InvocationTargetException ite) {
            // The method's own exception is unwrapped so scripts see the real cause.
            Throwable te = ite.getCause();
            if (te != null) {
                throw new WrappedException(te);
            }

           throw new WrappedException(ite);
        } catch (Throwable te) {
            throw new WrappedException(te);
        }
    }
}
