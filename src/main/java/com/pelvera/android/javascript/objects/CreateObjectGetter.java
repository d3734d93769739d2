/*
 * Script-callable function that ignores its arguments and, on every call, asks the running script
 * runtime's call stack to create an object of the name fixed at construction. Nothing is cached,
 * so each call returns a new createObject result.
 */
package com.pelvera.android.javascript.objects;

import androidx.annotation.Keep;

import utils.StringUtils;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import activitysupport.ScriptRuntime2;
import activitysupport.AppContext;

public class CreateObjectGetter extends BaseFunction {
    public final transient AppContext app;
    public final String name;

    @Keep
    public CreateObjectGetter(AppContext app, String name) {
        this.app = app;
        this.name = name;
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // The app's runtime is cast to ScriptRuntime2 on each call, so a runtime of any other type
        // fails with ClassCastException.
        ScriptRuntime2 scriptRuntime = (ScriptRuntime2)app.getXoneApp();

        return scriptRuntime.getCallStack().createObject(StringUtils.asString(name));
    }
}
