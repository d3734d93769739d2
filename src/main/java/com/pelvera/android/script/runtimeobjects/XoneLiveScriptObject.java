/*
 * Exposes a script object named "Live" to the Rhino JavaScript runtime. Invoke maps the names
 * Start, IsUpdateReady, GenerateInstall and SendReportLog to the matching @ScriptAllowed methods.
 * GetTypeInfo answers signature queries from a static map keyed by lowercase name. Start launches
 * a service-status activity in the app's own package, while the other three return false. Calling
 * the object as a script function produces a new instance bound to the same app and runtime.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import utils.IniFile;
import utils.StringUtils;

import errors.ExceptionWrapper;
import helpers.ReflectionUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import live.LiveTransport;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;

import activitysupport.AppContext;
import activitysupport.ExecutionContext;
import activitysupport.Modes;
import activitysupport.NamedNode;
import activitysupport.ScriptRuntime2;

import typeinfo.FunctionInfoBuilder;

@ScriptAllowed
@Keep
public final class XoneLiveScriptObject extends BaseFunction implements IRuntimeObject {
    /**
     * Built once when the class loads and shared by every instance. Keys are the lowercased
     * function names, so "ISUPDATEREADY" and "IsUpdateReady" both find the key "isupdateready".
     */
    private final static Map<String, NamedNode> mapTypeInfo = createTypeInfoData();
    private final AppContext app;
    private final ScriptRuntime2 scriptRuntime;

    public XoneLiveScriptObject(AppContext app, ScriptRuntime2 scriptRuntime) {
        this.app = app;
        this.scriptRuntime = scriptRuntime;
        XOneJavascript.addFunctions(this);
    }

    private static Map<String, NamedNode> createTypeInfoData() {
        Map<String, NamedNode> map = new Hashtable<>();

        FunctionInfoBuilder signature = new FunctionInfoBuilder("Start", Modes.MODE_SINGLE);
        map.put(signature.getName().toLowerCase(Locale.US), signature);

        signature = new FunctionInfoBuilder("GenerateInstall", Modes.MODE_SINGLE);
        map.put(signature.getName().toLowerCase(Locale.US), signature);

        signature = new FunctionInfoBuilder("IsUpdateReady", Modes.MODE_SINGLE);
        map.put(signature.getName().toLowerCase(Locale.US), signature);

        signature = new FunctionInfoBuilder("SendReportLog", Modes.MODE_SINGLE);
        signature.addParameter("Log", 1, false);
        map.put(signature.getName().toLowerCase(Locale.US), signature);

        return map;
    }

    private AppContext getApp() {
        return app;
    }

    private IXoneApp getAppData() {
        return getApp().getXoneApp();
    }

    /**
     * Throws an unchecked exception instead of returning a bad path. A null app is checked first,
     * then an empty app path; otherwise the result is license.ini inside the app path.
     */
    private synchronized File getLicenseFile() {
        final IXoneApp appData = this.getAppData();
        final String strPath = (appData != null ? appData.getAppPath() : "");

        if (appData == null)
            throw new RuntimeException("getLicenseFile(): appData is null. App may not be loaded yet");

        if (TextUtils.isEmpty(strPath))
            throw new RuntimeException("getLicenseFile(): Cannot obtain application path");

        return new File(strPath, "license.ini");
    }

    private IniFile getLicenseIni() {
        final File f = getLicenseFile();
        IniFile ini = new IniFile();

        try {
            // A failure is rethrown through ExceptionWrapper as an unchecked exception, so a
            // failed load never yields an empty ini.
            ini.load(f);
        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e);
        }

        return ini;
    }

    // The transport is looked up and invoked by reflection; its result is not used
    private LiveTransport getLiveTransport() {
        final Method m = ReflectionUtils.findMethod("com.pelvera.live.tools.LiveUtils", "getLiveTransport", Context.class);
        // When the class or method cannot be found, findMethod's null ends the lookup here and
        // nothing is invoked.
        if (m == null)
            return null;

        ReflectionUtils.invokeStatic(m, this.app);
        return null;
    }

    @Override
    public NamedNode GetTypeInfo(String s) {
        // A null name fails here with a NullPointerException before the map is consulted; an
        // unknown name gives null.
        String key = s.toLowerCase(Locale.US);
        return (mapTypeInfo.containsKey(key) ? mapTypeInfo.get(key) : null);
    }

    @Override
    public Object GetPropertyManager(String s, Object[] objects) {
        return null;
    }

    @Override
    public Object Invoke(String name, int eventHandlerIndex, Object[] args) {
        // Names are lowercased with Locale.US, so matching ignores case and does not depend on the
        // device locale. The event handler index is ignored, and only SendReportLog receives the
        // args.
        switch (name.toLowerCase(Locale.US)) {
            case "start":
                return start();

            case "isupdateready":
                return isUpdateReady();

            case "generateinstall":
                return generateInstall();

            case "sendreportlog":
                return sendReportLog(args);

            default:
                throw new IllegalArgumentException(this.getName() + "(): Function " + name + " not implemented.");
        }
    }

    @Override
    public Object call(org.mozilla.javascript.Context context, Scriptable scriptable, Scriptable scriptable1, final Object[] values) {
        // Runs when script calls the object as a function. Each call builds a new instance that
        // shares this one's app and runtime, and its constructor registers it again through
        // XOneJavascript.addFunctions.
        return new XoneLiveScriptObject(getApp(), this.scriptRuntime);
    }

    @ScriptAllowed
    public synchronized boolean generateInstall() {
        // The lookup runs only for its side effect; the answer is false in every case.
        getLiveTransport();
        return false;
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    @Override
    public String getName() {
        return "Live";
    }

    @Override
    public ExecutionContext getScope() {
        return this.scriptRuntime.getExecutionContext();
    }

    @ScriptAllowed
    public synchronized boolean isUpdateReady() {
        getLiveTransport();
        return false;
    }

    @ScriptAllowed
    public synchronized boolean sendReportLog(Object... args) {
        // Argument checks run first, so a null args array or a wrong count fails before the path
        // is read.
        Utils.checkArgsNotNull("SendReportLog", args);
        Utils.checkArgCount("SendReportLog", args, 1);

        // The single argument is turned into a string. An empty result returns false without
        // looking up the transport.
        final String strPath = StringUtils.safeToString(args[0]);
        if (TextUtils.isEmpty(strPath))
            return false;

        getLiveTransport();
        return false;
    }

    @ScriptAllowed
    public boolean start() {
        final String packageName = app.getPackageName();
        final Intent intent = new Intent();

        // Targets an explicit component in this app's package. FLAG_ACTIVITY_NEW_TASK is needed
        // because the activity is started from an application context rather than from an
        // Activity.
        intent.setClassName(packageName, "com.pelvera.live.services.CheckServiceStatus");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);

        // Any launch failure, such as the component being absent from the package, is logged and
        // returned to script as false instead of propagating.
        try {
            this.app.startActivity(intent);
            return true;
        } catch (Exception e) {
            Utils.logMessage("XOneAndroidFramework", "Exception when trying to launch XOneLive in package " + packageName + ". Suppressing exception.");
            return false;
        }
    }

    @ScriptAllowed
    @Override
    public String toString() {
        return "Live script object";
    }
}
