/*
 * Backs script prompt() by passing the script's arguments, with the message and optional default
 * answer converted to Java strings, to the user interface object's prompt(Object[]) method through
 * reflection, and returns its result to the script.
 */
package com.pelvera.android.javascript.objects;

import androidx.annotation.Keep;

import com.pelvera.interfaces.IRuntimeObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import activitysupport.AppContext;

/**
 * A native implementation of the Javascript prompt() function.
 * Just calls the user interfaces prompt method.
 */
public class NativePromptFunction extends BaseFunction {
    public final AppContext app;
    /**
     * Resolved from the UI object's runtime class on the first call and reused afterwards.
     */
    public Method cachedMethod;

    @Keep
    public NativePromptFunction(AppContext app) {
        this.app = app;

        if (this.app == null) {
            throw new NullPointerException("NativePromptFunction(): mApp == null");
        }
    }

    @Override
    public Object call(Context cx,
                       Scriptable scope,
                       Scriptable thisObj,
                       Object[] args) {
        // The message and, when given, the default answer are converted in place; no arguments
        // throws ArrayIndexOutOfBoundsException. Any extras are forwarded unchanged.
        args[0] = Context.jsToJava(args[0], String.class);
        if (args.length > 1)
            args[1] = Context.jsToJava(args[1], String.class);

        // The UI object is fetched again on each call; only the method lookup is cached.
        IRuntimeObject objUI = app.getXoneApp().getUserInterface();

        try {
            if (cachedMethod == null) {
                cachedMethod =
                    objUI.getClass().
                        getMethod("prompt", Object[].class);
            }

            // The outer array makes invoke pass args as the one Object[] parameter rather than
            // spreading its elements.
            Object[] promptArgs = {args};

            return cachedMethod.invoke(objUI, promptArgs);
        }
        catch (NoSuchMethodException ex) {
            throw new RuntimeException(ex);
        }
        catch (InvocationTargetException ex) {
            // Exceptions thrown inside prompt arrive wrapped in InvocationTargetException and are
            // wrapped once more here.
            throw new RuntimeException(ex);
        }
        catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
    }
}
