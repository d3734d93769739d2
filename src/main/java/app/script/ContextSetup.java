package app.script;

import android.os.Build;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.interfaces.IXoneApp;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.p_2;

import activitysupport.AppContext;

public class ContextSetup implements p_2.a_2
{
    public final AppContext appContext;

    public ContextSetup(AppContext appContext)
    {
        this.appContext = appContext;
    }

    @Override
    public void c(Context context)
    {
    }

    @Override
    public void e(Context ctx)
    {
        ScriptRuntime.messageProvider = new ScriptRuntime.a_2(appContext);
        // An existing class shutter is kept; only a context without one gets ScriptClassShutter.
        if (ctx.getClassShutter() == null)
            ctx.setClassShutter(new ScriptClassShutter());

        ctx.setLanguageVersion(200);
        ctx.getWrapFactory().b(false);

        // With a debugger attached or below API 21, scripts run interpreted at level -1.
        if (XOneJavascript.getDebugger() != null || Build.VERSION.SDK_INT < 21)
        {
            ctx.setOptimizationLevel(-1);
        }

        else
        {
            IXoneApp app = appContext.getXoneApp();
            // Without an app the level defaults to 9; higher values are clamped to 9, and lower
            // ones pass unchanged.
            int optLevel = app != null ? app.getScriptOptimizationLevel() : 9;
            if (optLevel > 9)
                optLevel = 9;
            ctx.setOptimizationLevel(optLevel);
        }
    }
}
