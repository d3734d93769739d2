/*
 * Script-callable getter that fetches the reserved object of a fixed name from the running script
 * runtime's call stack on the first call and returns that same object afterwards.
 */
package com.pelvera.android.javascript.objects;

import androidx.annotation.Keep;

import utils.StringUtils;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import activitysupport.ScriptRuntime2;
import activitysupport.AppContext;

public class ReservedObjectGetter extends BaseFunction {
    public final transient AppContext app;
    public final String name;
    public transient Object cachedObject;

    @Keep
    public ReservedObjectGetter(AppContext app, String name) {
        this.app = app;
        this.name = name;
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Only a non-null result is cached, so a lookup that returns null is repeated on each
        // call. The transient cache is empty again after deserialization.
        if (cachedObject == null) {
            ScriptRuntime2 scriptRuntime = (ScriptRuntime2)app.getXoneApp();

            cachedObject = scriptRuntime.getCallStack().getReservedObject(StringUtils.asString(name));
        }

        return cachedObject;
    }
}
