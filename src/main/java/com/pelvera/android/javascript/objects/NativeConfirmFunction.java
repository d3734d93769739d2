/*
 * Backs script confirm() by handing all script arguments, with the first converted to a Java
 * string, to the user interface object's confirm(Object[]) method via reflection, and returns
 * whatever that method returns.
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
 * A native implementation of the Javascript confirm() function.
 * Just calls the user interfaces 'confirm' method.
 */
public class NativeConfirmFunction extends BaseFunction {
    public final AppContext app;
    /**
     * Looked up on the first call and reused for later calls.
     */
    public Method cachedMethod;

    @Keep
    public NativeConfirmFunction(AppContext app) {
        this.app = app;

        if (this.app == null) {
            throw new NullPointerException("NativeConfirmFunction(): app == null");
        }
    }

    @Override
    public Object call(Context cx,
                       Scriptable scope,
                       Scriptable thisObj,
                       Object[] args) {
        // Converted in place, so the UI sees a String message; a call with no arguments throws
        // ArrayIndexOutOfBoundsException, and any other arguments pass through unconverted.
        args[0] = Context.jsToJava(args[0], String.class);

        IRuntimeObject uiObject = app.getXoneApp().getUserInterface();

        try {
            if (cachedMethod == null) {
                cachedMethod =
                    uiObject
                        .getClass()
                        .getMethod("confirm", Object[].class);
            }

            // Wrapping args in an outer array makes invoke pass the whole argument array as the
            // single Object[] parameter.
            Object[] confirmArgs = {args};

            return cachedMethod.invoke(uiObject, confirmArgs);
        }
        catch (NoSuchMethodException ex) {
            throw new RuntimeException(ex);
        }
        catch (InvocationTargetException ex) {
            throw new RuntimeException(ex);
        }
        catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
    }
}
