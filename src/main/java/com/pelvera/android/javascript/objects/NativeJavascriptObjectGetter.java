/*
 * Script-callable factory that builds a new instance of a fixed Java class on every call, using
 * that class's constructor that takes an AppContext and passing it the stored app.
 */
package com.pelvera.android.javascript.objects;

import androidx.annotation.Keep;

import helpers.ReflectionUtils;

import java.lang.reflect.Constructor;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import activitysupport.AppContext;

public class NativeJavascriptObjectGetter extends BaseFunction {
    public final transient AppContext app;
    public final Class targetClass;
    /**
     * Found through ReflectionUtils on the first call and reused afterwards; because it is
     * transient, it is looked up again after deserialization.
     */
    public transient Constructor cachedConstructor;

    @Keep
    public NativeJavascriptObjectGetter(AppContext app, Class<?> targetClass) {
        this.app = app;
        this.targetClass = targetClass;
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // The assignment inside the condition caches the lookup. If nothing is found, the field
        // stays null and the next call retries the lookup before throwing again.
        if ((cachedConstructor == null) && (
            (cachedConstructor =
                ReflectionUtils.findConstructor(targetClass, AppContext.class)) == null)) {
            throw new NullPointerException("Cannot get constructor for class " +
                targetClass.getName());
        }

        Object object = ReflectionUtils.invokeConstructor(cachedConstructor, app);

        if (object == null) {
            throw new NullPointerException("Cannot instantiate object of type " +
                cachedConstructor.getName());
        }

        return object;
    }
}
