/*
 * Exposes a script object with one method, WriteStringToLog, which writes a single text argument
 * to the application log. There are two ways to call it. Name-based callers use GetTypeInfo and
 * Invoke, which match member names case-insensitively against a static table built once at class
 * load. JavaScript callers reach the annotated writeStringToLog directly, after the constructor
 * registers the object's functions. Calling the object as a function yields a fresh instance
 * holding the same app and appData.
 */
package com.pelvera.android.script.runtimeobjects;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import utils.StringUtils;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import activitysupport.AppContext;
import activitysupport.ExecutionContext;
import activitysupport.Modes;
import activitysupport.NamedNode;
import activitysupport.ScriptRuntime2;

import typeinfo.FunctionInfoBuilder;

@Keep
public final class SystemDebug extends BaseFunction implements IRuntimeObject {
    /**
     * Keys are lower-cased with Locale.US, so GetTypeInfo matches however a script capitalizes the
     * member name.
     */
    private static final Map<String, NamedNode> mapTypeInfo = createTypeInfoData();

    private final AppContext app;
    private final IXoneApp appData;

    public SystemDebug(AppContext app, IXoneApp appData) {
        this.app = app;
        this.appData = appData;
        // Each instance registers its own script-callable methods, including instances created
        // through call.
        XOneJavascript.addFunctions(this);
    }

    @Override
    public Object GetPropertyManager(String memberName, Object[] args) {
        return null;
    }

    private static Map<String, NamedNode> createTypeInfoData() {
        Map<String, NamedNode> map = new Hashtable<>();

        FunctionInfoBuilder write = new FunctionInfoBuilder("WriteStringToLog", Modes.MODE_SINGLE);
        write.addParameter("Value", 1, false);
        map.put(write.getName().toLowerCase(Locale.US), write);

        return map;
    }

    @Override
    public NamedNode GetTypeInfo(String memberName) {
        String name = memberName.toLowerCase(Locale.US);
        // Names missing from the table give null: "WRITESTRINGTOLOG" lowers to "writestringtolog"
        // and is found, while "Print" yields null.
        return mapTypeInfo.containsKey(name)? mapTypeInfo.get(name) : null;
    }

    @Override
    public Object Invoke(String memberName, int invokeType, Object[] args) {
        // An invokeType of 0 means a method call. Any other value is a property access, and this object
        // has no properties.
        if (invokeType == 0) {
            String methodName = memberName.toLowerCase(Locale.US);
            // Compares the lower-cased name, so "WriteStringToLog" and "writeStringToLog" both
            // reach writeStringToLog, and any other method name throws.
            switch (methodName) {
                case "writestringtolog":
                    return writeStringToLog(args);
                default:
                    throw new UnsupportedOperationException(memberName + " not implemented");
            }
        }
        throw new UnsupportedOperationException("This object has no properties, only methods");
    }

    @Override
    public Object call(Context ctx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Calling the object as a function, as a script constructor does, builds a new instance on
        // the same app and appData instead of returning this one.
        return new com.pelvera.android.script.runtimeobjects.SystemDebug(app, appData);
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    @Override
    public String getName() {
        return com.pelvera.android.script.runtimeobjects.SystemDebug.class.getSimpleName();
    }

    @Override
    public ExecutionContext getScope() {
        // Requires appData to be a ScriptRuntime2, or this cast throws ClassCastException.
        return ((ScriptRuntime2) appData).getExecutionContext();
    }

    @ScriptAllowed
    public Object writeStringToLog(Object... args) {
        Utils.checkArgsNotNull("WriteStringToLog", args);
        Utils.checkArgCount("WriteStringToLog", args, 1);
        // The null passed here is the fallback asString uses; a null or empty result is then
        // dropped below.
        String text = StringUtils.asString(args[0], null);

        // Empty or null text logs nothing, and the method returns null in every case, so scripts
        // get no result value.
        if (TextUtils.isEmpty(text))
            return null;

        Utils.logMessage("XOneAndroidFramework", text);
        return null;
    }
}
