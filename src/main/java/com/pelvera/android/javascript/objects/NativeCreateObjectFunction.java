/*
 * Backs the script createObject(name) function: the first argument is turned into a string and
 * passed to the current runtime's call stack, and that call stack's createObject result is
 * returned to the script.
 */
package com.pelvera.android.javascript.objects;

import androidx.annotation.Keep;

import utils.StringUtils;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import activitysupport.ScriptRuntime2;
import activitysupport.AppContext;

/**
 * A native implementation of the 'createObject' Javascript function.
 */
public class NativeCreateObjectFunction extends BaseFunction {
    public final transient AppContext app;

    @Keep
    public NativeCreateObjectFunction(AppContext app) {
        this.app = app;

        if (this.app == null) {
            throw new NullPointerException("NativeCreateObjectFunction(): app == null");
        }
    }

    @Override
    public Object call(Context cx,
                       Scriptable scope,
                       Scriptable thisObj,
                       Object[] args) {
        // Extra arguments are ignored. With no arguments, args[0] throws
        // ArrayIndexOutOfBoundsException, and a runtime that is not a ScriptRuntime2 fails with
        // ClassCastException.
        return ((ScriptRuntime2)app.getXoneApp()).
            getCallStack().
                createObject(StringUtils.asString(args[0]));
    }
}
