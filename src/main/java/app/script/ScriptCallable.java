/*
 * Runs a stored script value later as a Callable, with the global "self" property set to a given
 * object for the duration. call swaps "self" in, runs the value through XOneJavascript.callObject
 * with the stored scope, and restores the earlier value even when the call throws. Exceptions go
 * to the owning screen while it is still alive, otherwise to the stack trace, and the result is
 * then null.
 */
package app.script;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.interfaces.IXoneObject;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;

import activitysupport.ErrorReporter;
import activitysupport.ScreenController;

public class ScriptCallable implements Callable
{
    /* Weak reference so the owner can be garbage collected */
    public final WeakReference          ownerRef;
    public final Object                 argument;
    public final NativeObject           scope;
    public final IXoneObject            self;

    public ScriptCallable(ScreenController owner, Object arg, IXoneObject setter, NativeObject scope)
    {
        ownerRef = new WeakReference(owner);
        argument = arg;
        self     = setter;
        this.scope = scope;
    }

    /**
     * Returns null both when the screen was collected and when it reports itself destroyed, so
     * errors never reach a finished screen.
     */
    public final ScreenController getOwner()
    {
        ScreenController owner = (ScreenController)ownerRef.get();
        if (owner == null)
            return null;

        if (owner.isDestroyed())
            return null;

        return owner;
    }

    @Override
    public Object call()
    {
        try
        {
            ScriptableObject ctx = XOneJavascript.getGlobalScope();
            // Without a global scope the value runs with no "self" swap.
            if (ctx == null) {
                return XOneJavascript.callObject(argument, scope);
            }

            Object previous = ScriptableObject.getProperty(ctx, "self");
            ScriptableObject.putProperty(ctx, "self", self);

            try
            {
                return XOneJavascript.callObject(
                        argument, scope);
            }

            finally
            {
                ScriptableObject.putProperty(ctx, "self", previous);
            }
        }

        catch (Exception ex)
        {
            ErrorReporter owner = getOwner();
            if (owner != null)
                owner.reportError(ex);

            else
                ex.printStackTrace();
        }

        return null;
    }

}
