/*
 * Read-only script object holding five strings fixed at construction: database path, live package
 * name, live receiver, app name and task id. Property reads through get and runtime reads through
 * Invoke both resolve via getProperty, which accepts each name in camelCase or all lowercase.
 * Invoke lowercases the name first and allows only invoke type 2. get falls back to the
 * ScriptableObject's own properties for unknown names, while Invoke lets UnknownPropertyException
 * propagate. Writes through put always throw.
 */
package com.pelvera.android.script.runtimeobjects;

import vbs.runtime.PropertyRuntimeObject;

import androidx.annotation.Keep;

import activitysupport.ExecutionContext;
import activitysupport.Modes;
import activitysupport.NamedNode;
import activitysupport.ScriptRuntime2;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Scriptable;

import typeinfo.FunctionInfoBuilder;

import xone.exceptions.UnknownPropertyException;

@Keep
public final class LiveSecureProvisioningResponse extends ScriptableObject implements IRuntimeObject {
    private static final String NAME = "LiveSecureProvisioningResponse";

    private final ScriptRuntime2 runtime;

    private final String sDatabasePath;
    private final String sLivePackageName;
    private final String sLiveReceiver;
    private final String sAppName;
    private final String sIdTask;

    public LiveSecureProvisioningResponse(ScriptRuntime2 runtime,
                                          String sDatabasePath,
                                          String sLivePackageName,
                                          String sLiveReceiver,
                                          String sAppName,
                                          String sIdTask) {

        this.runtime = runtime;

        this.sDatabasePath = sDatabasePath;
        this.sLivePackageName = sLivePackageName;
        this.sLiveReceiver = sLiveReceiver;
        this.sAppName = sAppName;
        this.sIdTask = sIdTask;
    }

    /**
     * Keys are written in lowercase, matching the lowercased lookup in GetTypeInfo; camelCase
     * spellings are not stored separately.
     */
    private static final Map<String, NamedNode> mapTypeInfo = createTypeInfoData();

    private static Map<String, NamedNode> createTypeInfoData() {
        Map<String, NamedNode> map = new Hashtable<>();

        FunctionInfoBuilder signature;

        signature = new FunctionInfoBuilder("databasepath", Modes.MODE_MULTI);
        map.put(signature.getName(), signature);

        signature = new FunctionInfoBuilder("livepackagename", Modes.MODE_MULTI);
        map.put(signature.getName(), signature);

        signature = new FunctionInfoBuilder("livereceiver", Modes.MODE_MULTI);
        map.put(signature.getName(), signature);

        signature = new FunctionInfoBuilder("appname", Modes.MODE_MULTI);
        map.put(signature.getName(), signature);

        signature = new FunctionInfoBuilder("idtask", Modes.MODE_MULTI);
        map.put(signature.getName(), signature);

        return map;
    }

    /**
     * Matching is exact per spelling: "databasePath" and "databasepath" both work, but
     * "DatabasePath" throws unless a caller lowercases it first, as Invoke does.
     */
    private Object getProperty(String sPropertyName) {
        switch(sPropertyName) {
            case "databasePath":
            case "databasepath":
                return sDatabasePath;

            case "livePackageName":
            case "livepackagename":
                return sLivePackageName;

            case "liveReceiver":
            case "livereceiver":
                return sLiveReceiver;

            case "appName":
            case "appname":
                return sAppName;

            case "idTask":
            case "idtask":
                return sIdTask;

        }

        throw new UnknownPropertyException(getName() + ": Propiedad " + sPropertyName + " no implementada.");
    }

    @Override
    public Object GetPropertyManager(String memberName, Object[] args) {
        // Wraps the member with this object, the runtime, its type info and the args; the type
        // info is null for names missing from mapTypeInfo.
        PropertyRuntimeObject obj = new PropertyRuntimeObject(memberName, this, runtime, GetTypeInfo(memberName));
        obj.setArgs(args);
        return obj;
    }

    @Override
    public NamedNode GetTypeInfo(String sName) {
        sName = sName.toLowerCase(Locale.US);

        return mapTypeInfo.containsKey(sName) ? mapTypeInfo.get(sName) : null;
    }

    @Override
    public Object Invoke(String sName, int iInvokeType, Object[] args) {
        sName = sName.toLowerCase(Locale.US);
        // Only type 2 reaches getProperty. Types 0 and 1, and every other value, throw
        // UnsupportedOperationException, each with its own message.
        if (iInvokeType == 1) {
            throw new UnsupportedOperationException("Properties of object " + getName() + " are read-only");
        } else if (iInvokeType == 0) {
            throw new UnsupportedOperationException("Cannot set properties of object " + getName());
        } else if (iInvokeType != 2) {
            throw new UnsupportedOperationException(getName() + ": Operation not supported");
        }

        return getProperty(sName);
    }

    /**
     * Unknown names such as "toString" fall through to ScriptableObject's own lookup instead of
     * failing.
     */
    @Override
    public Object get(String name, Scriptable start) {
        try {
            return getProperty(name);
        } catch (UnknownPropertyException e) {
            return super.get(name, start);
        }
    }

    public String getAppName() {
        return sAppName;
    }

    @Override
    public String getClassName() {
        return NAME;
    }

    public String getDatabasePath() {
        return sDatabasePath;
    }

    public String getIdTask() {
        return sIdTask;
    }

    public String getLivePackageName() {
        return sLivePackageName;
    }

    public String getLiveReceiver() {
        return sLiveReceiver;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public ExecutionContext getScope() {
        // The execution context comes from the runtime supplied at construction.
        return runtime.getExecutionContext();
    }

    /**
     * Rejects every name, so scripts can neither change the five values nor add new properties.
     */
    @Override
    public void put(String name, Scriptable start, Object value) {
        throw new UnsupportedOperationException("Cannot set properties of object " + getName());
    }

    @ScriptAllowed
    @Override
    public String toString() {
        return NAME;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }
}
