/*
 * Backs the script alert() call by forwarding the message to the user interface object's msgBox
 * method through reflection, looking that method up once and reusing it afterwards.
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
 * A native implementation of the Javascript alert() function.
 * Calls the user interface's 'msgBox' method with an empty title and type 0.
 */
public class NativeAlertFunction extends BaseFunction {
    public final AppContext app;
    /**
     * Resolved on the first call from the UI object's runtime class and reused on every later
     * call.
     */
    public Method cachedMethod;

    @Keep
    public NativeAlertFunction(AppContext app) {
        this.app = app;

        if (this.app == null) {
            throw new NullPointerException("NativeAlertFunction(): app == null");
        }
    }

    @Override
    public Object call(Context cx,
                       Scriptable scope,
                       Scriptable thisObj,
                       Object[] args) {
        // Only the first argument is used; a call with no arguments throws
        // ArrayIndexOutOfBoundsException.
        args[0] = Context.jsToJava(args[0], String.class);

        IRuntimeObject uiObject = app.getXoneApp().getUserInterface();

        try {
            if (cachedMethod == null) {
                cachedMethod =
                    uiObject
                        .getClass()
                        .getMethod("msgBox", Object[].class);
            }

            Object[] msgBoxArgs = {args[0], "", 0};

            // The cast to Object makes the array the single argument of msgBox(Object[]) instead
            // of letting invoke spread it as varargs.
            return cachedMethod.invoke(uiObject, (Object) msgBoxArgs);
        }
        catch (NoSuchMethodException ex) {
            throw new RuntimeException(ex);
        }
        catch (InvocationTargetException ex) {
            // Restores the thread's interrupt flag when the dialog was interrupted, so code
            // further up the stack can still see the interruption.
            if (ex.getCause() instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }

            throw new RuntimeException(ex);
        }
        catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
    }
}
