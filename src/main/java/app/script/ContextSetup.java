/*
 * Configures each Rhino context as the factory creates it. It installs the script class filter
 * when none is set, selects language version 200, turns off Java primitive wrapping and picks the
 * optimization level.
 */
package app.script;

import android.os.Build;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.interfaces.IXoneApp;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.ContextFactory;

import activitysupport.AppContext;

public class ContextSetup implements ContextFactory.Listener
{
    public final AppContext appContext;

    public ContextSetup(AppContext appContext)
    {
        this.appContext = appContext;
    }

    @Override
    public void contextReleased(Context context)
    {
    }

    @Override
    public void contextCreated(Context ctx)
    {
        // Rhino's messageProvider is final in the served Rhino, so its own error texts are kept.
        // An existing class shutter is kept; only a context without one gets ScriptClassShutter.
        Context.ClassShutterSetter shutterSetter = ctx.getClassShutterSetter();
        if (shutterSetter != null)
            shutterSetter.setClassShutter(new ScriptClassShutter());

        ctx.setLanguageVersion(200);
        // Strings, numbers and booleans returned from Java reach scripts as script primitives, not
        // as wrapped Java objects.
        ctx.getWrapFactory().setJavaPrimitiveWrap(false);

        // Level -1 runs scripts in Rhino's interpreter rather than compiling them to classes.
        if (XOneJavascript.getDebugger() != null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            ctx.setOptimizationLevel(-1);
        }

        else
        {
            IXoneApp app = appContext.getXoneApp();
            // With no app the highest level, 9, is used; larger app values are capped at 9, and
            // smaller ones pass unchanged.
            int optLevel = app != null ? app.getScriptOptimizationLevel() : 9;
            if (optLevel > 9)
                optLevel = 9;
            ctx.setOptimizationLevel(optLevel);
        }
    }
}
