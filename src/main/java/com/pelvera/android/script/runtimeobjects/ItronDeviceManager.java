/*
 * Exposes an Itron driver connection to scripts as a callable runtime object. Connect stores three
 * script callbacks from an options object, captures the global "self", and opens the connection.
 * The connection reports back through onConnected and onDisconnected, which run the stored
 * callbacks. Send serializes a script object or string and passes it to the connection together
 * with a StatusForwarder, whose status messages are parsed as JSON when possible and handed to the
 * onMessage callback. onDisconnected clears the connection and every callback, so Connect must run
 * again before Send can succeed.
 */
package com.pelvera.android.script.runtimeobjects;

import app.script.JsUtils;
import app.script.ScriptConverters;

import activitysupport.AppContext;
import activitysupport.ErrorReporter;
import activitysupport.ExecutionContext;
import activitysupport.Modes;
import activitysupport.NamedNode;
import activitysupport.ScreenController;

import android.content.Context;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import itron.ConnectionListener;
import itron.ItronDriverConnection;

import itrondriver.ItronDriverEvent;
import itrondriver.ItronDriverListener;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.NativeObject;

import typeinfo.FunctionInfoBuilder;

@ScriptAllowed
public final class ItronDeviceManager extends BaseFunction
        implements IRuntimeObject, ConnectionListener {

    public final Context context;
    public final IXoneApp xoneApp;

    public ItronDriverConnection connection;
    public StatusForwarder statusForwarder;

    public IXoneObject selfObject;
    public Object onConnectedCallback;
    public Object onDisconnectedCallback;
    public Object onMessageCallback;

    public ItronDeviceManager(Context context, IXoneApp xoneApp) {

        // Stores the application context, which getApp later casts to AppContext, rather than
        // whatever context the caller passed.
        this.context = context.getApplicationContext();
        this.xoneApp = xoneApp;

        XOneJavascript.addFunctions(this);
    }

    public static void log(String message) {
        Utils.logMessage("ItronDeviceManager", message);
    }

    /**
     * Disconnect failures are only printed, so clear() still runs; unlike disconnect(), this path
     * never invokes the script's onDisconnected callback.
     */
    private void disconnectAndClear() {
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        clear();
    }

    private void clear() {
        connection = null;
        statusForwarder = null;
        onConnectedCallback = null;
        onDisconnectedCallback = null;
        onMessageCallback = null;
    }

    /**
     * Keys are lowercased names, matching GetTypeInfo, which lowercases its argument before
     * lookup, so "SEND" and "send" both find the Send signature.
     */
    public static final Map typeInfoMap = createTypeInfoData();

    private static Map createTypeInfoData() {
        Map map = new Hashtable();

        FunctionInfoBuilder signature = new FunctionInfoBuilder("Connect", Modes.MODE_SINGLE);
        map.put(signature.getName().toLowerCase(Locale.US), signature);

        signature = new FunctionInfoBuilder("Disconnect", Modes.MODE_SINGLE);
        map.put(signature.getName().toLowerCase(Locale.US), signature);

        signature = new FunctionInfoBuilder("Send", Modes.MODE_SINGLE);
        signature.addParameter("JsonCommand", 1, false);
        map.put(signature.getName().toLowerCase(Locale.US), signature);

        return map;
    }

    private AppContext getApp() {
        return (AppContext) context.getApplicationContext();
    }
    /**
     * Returns null when there is no global scope or when the global "self" is not an IXoneObject.
     */
    private IXoneObject getSelfObject() {
        ScriptableObject global = XOneJavascript.getGlobalScope();
        if (global == null) {
            return null;
        }

        Object obj = global.get("self");
        return obj instanceof IXoneObject ? (IXoneObject) obj : null;
    }

    /**
     * Callbacks that are not Functions, or Functions without a parent scope, are called directly
     * with no "self" swap. Otherwise the scope's "self" is replaced by the object captured at
     * Connect and restored in the finally block, even if the callback throws; it is deleted when
     * it was absent before. Any exception goes to handleError instead of propagating into the
     * driver's callback.
     */
    private void invokeCallback(Object callback, Object... args) {
        try {
            if (!(callback instanceof Function)) {
                XOneJavascript.callObject(callback, args);
                return;
            }

            Scriptable scope = ((Function)callback).getParentScope();
            if (scope == null) {
                XOneJavascript.callObject(callback, args);
                return;
            }

            Object currentSelf = ScriptableObject.getProperty(scope, "self");
            /* set self */
            ScriptableObject.putProperty(scope, "self", this.selfObject);

            try {
                XOneJavascript.callObject(callback, args);
            } finally {
                // Restore
                if (currentSelf == Scriptable.NOT_FOUND) {
                    // NOT_FOUND means the scope had no "self" of its own, so putting the value
                    // back would add a property that was never there.
                    ScriptableObject.deleteProperty(scope, "self");
                } else {
                    ScriptableObject.putProperty(scope, "self", currentSelf);
                }
            }
        } catch (Exception e) {
            handleError(e);
        }
    }

    @ScriptAllowed
    public ItronDeviceManager connect(Object...args) {
        Utils.checkArgsNotNull("Connect", args);
        Utils.checkArgCount("Connect", args, 1);

        // All three callbacks are mandatory. If one is missing, any live connection is
        // disconnected and clear() drops every field, including the connection reference, before throwing.
        final NativeObject options = (NativeObject) args[0];
        // JsUtils.getValue is given null as the default, so a missing key leaves the field null
        // and trips the checks below.
        onConnectedCallback = JsUtils.getValue(options, "onConnected", null);
        onDisconnectedCallback = JsUtils.getValue(options, "onDisconnected", null);
        onMessageCallback = JsUtils.getValue(options, "onMessage", null);

        if (onConnectedCallback == null) {
            disconnectAndClear();
            throw new IllegalArgumentException("Connect" + "(): Empty onConnected callback argument");
        }

        if (onDisconnectedCallback == null) {
            disconnectAndClear();
            throw new IllegalArgumentException("Connect" + "(): Empty onDisconnected callback argument");
        }

        if (onMessageCallback == null) {
            disconnectAndClear();
            throw new IllegalArgumentException("Connect" + "(): Empty onMessage callback argument");
        }

        // "self" is captured once here, so callbacks fired later see the object that was current
        // at Connect time, not at event time.
        this.selfObject = getSelfObject();

        // An existing connection is reused, so a second Connect replaces the callbacks and calls
        // connect() again on the same driver connection.
        if (connection == null) {
            connection = new ItronDriverConnection(context, this);
        }

        connection.connect();

        return this;
    }

    /**
     * A no-op when there is no connection. Otherwise onDisconnected is called directly after the
     * driver disconnect, even if that threw, so the script callback runs and state is cleared. If
     * the driver later reports onDisconnected too, the callback field is already null and only the
     * log line runs.
     */
    @ScriptAllowed
    public ItronDeviceManager disconnect(Object... args) {
        if (connection == null) {
            return this;
        }

        try {
            connection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }

        onDisconnected();
        return this;
    }

    @Override
    public void onConnected(ItronDriverEvent event) {
        log("ItronDriverConnection.onConnected()");

        if (onConnectedCallback != null) {
            invokeCallback(onConnectedCallback);
        }
    }

    @Override
    public void onDisconnected() {
        log("ItronDriverConnection.onDisconnected()");

        if (onDisconnectedCallback != null) {
            invokeCallback(onDisconnectedCallback);
        }

        clear();
    }

    /**
     * The message is parsed as a JSON object when possible. For example, "{\"a\":1}" becomes a
     * script object, "OK" throws JSONException and comes back as the string "OK", and null or ""
     * yields "". A JSON array such as "[1]" also fails to parse as an object and is returned as
     * the raw string.
     */
    public final Object toJsonValue(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }

        try {
            JSONObject obj = new JSONObject(value);
            return ScriptConverters.jsonToScriptObject(obj);
        } catch (JSONException e) {
            return value;
        }
    }

    /**
     * Forwards only status updates from the driver to the manager. send() creates it lazily and
     * reuses it, and clear() drops it.
     */
    public static class StatusForwarder extends ItronDriverListener.ItronDriverAdapter {

        public final ItronDeviceManager manager;

        public StatusForwarder(ItronDeviceManager manager) {
            this.manager = manager;
        }

        @Override
        public void onStatusUpdated(String message) {
            manager.onStatusUpdated(message);
        }
    }

    public void onStatusUpdated(String message) {
        log("ItronDriverConnection.onStatusUpdated(): " + message);

        if (onMessageCallback != null) {
            Object obj = toJsonValue(message);
            invokeCallback(onMessageCallback, obj);
        }
    }

    /**
     * Argument type is validated before the connection check, so a bad parameter is reported even
     * when disconnected. NativeObject values are serialized to JSON and CharSequence values are
     * sent as text; anything else throws. The return value is always "".
     */
    @ScriptAllowed
    public String send(Object...args) {
        Utils.checkArgsNotNull("Send", args);
        Utils.checkArgCount("Send", args, 1);

        Object val = args[0];
        if (val == null) {
            throw new IllegalArgumentException("Send" + "(): Parameter cannot be null");
        }

        String message;
        if (val instanceof NativeObject) {
            message = JsUtils.toJsonString(val);
        } else if (val instanceof CharSequence) {
            message = val.toString();
        } else {
            throw new IllegalArgumentException(
                    "Send(): Unknown parameter of type " + val.getClass().getSimpleName());
        }

        // The connection is null both before the first Connect and after any disconnect, because
        // clear() resets it.
        if (connection == null) {
            throw new IllegalStateException("Service not connected");
        }

        if (statusForwarder == null) {
            statusForwarder = new StatusForwarder(this);
        }

        connection.send(message, statusForwarder);

        return "";
    }

    @Override
    public String getName() {
        return "ItronDeviceManager";
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    @Override
    public NamedNode GetTypeInfo(String sName) {
        sName = sName.toLowerCase(Locale.US);

        return (NamedNode) (typeInfoMap.containsKey(sName) ? typeInfoMap.get(sName) : null);
    }

    @Override
    public ExecutionContext getScope() {
        return null;
    }

    @Override
    public Object GetPropertyManager(String sName, Object[] args) {
        return null;
    }

    @ScriptAllowed
    public boolean isConnected(Object... args) {
        // False when no connection object exists; otherwise it reflects the driver's own state.
        return connection == null ? false : connection.isConnected();
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return this.getName();
    }

    /**
     * Dispatch is case-insensitive and ignores iInvokeType. Only connect, disconnect and send are
     * routed here; any other name, including isConnected, throws.
     */
    @Override
    public Object Invoke(String sName, int iInvokeType, Object[] args) {
        String sLowerName = sName.toLowerCase(Locale.US);

        switch(sLowerName) {
            case "connect":
                return connect(args);

            case "disconnect":
                return disconnect(args);

            case "send":
                return send(args);
        }

        throw new IllegalArgumentException(getName() + ": Function/method/property " + sName + " not implemented.");
    }

    @Override
    public Object call(org.mozilla.javascript.Context cx, org.mozilla.javascript.Scriptable scope, org.mozilla.javascript.Scriptable thisObj, Object[] args) {
        // Calling the object as a function from script yields a fresh manager with its own
        // connection and callbacks, sharing only the context and app.
        return new ItronDeviceManager(this.context, this.xoneApp);
    }

    /**
     * A null exception is ignored. Otherwise the error goes to the fragment manager if it is a
     * ScreenController, then to the app's ErrorReporter, and only as a last resort to the stack
     * trace.
     */
    public void handleError(Exception e) {
        if (e == null) {
            return;
        }

        AppContext ctx = getApp();
        FragmentActivity fm = ctx.getFragmentManager();
        if (fm instanceof ScreenController) {
            ((ScreenController) fm).handleError(e);
            return;
        }

        ErrorReporter reporter = ctx.getErrorReporter();
        if (reporter != null) {
            reporter.showError(e);
        } else {
            e.printStackTrace();
        }
    }
}
