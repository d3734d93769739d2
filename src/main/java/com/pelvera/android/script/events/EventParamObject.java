package com.pelvera.android.script.events;

import androidx.annotation.Keep;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import activitysupport.ExecutionContext;
import activitysupport.NamedNode;

/**
 * The object passed to a script event handler (its first argument): the app, the data object the
 * event happened on, the event name and the data given when the handler was bound. Subclasses add
 * the fields of each event and register them in mapTypeInfo.
 */
@ScriptAllowed
@Keep
public class EventParamObject implements IRuntimeObject {

    /** Type information of the script members of every event class, by lower-case name. */
    public static final Map<String, NamedNode> mapTypeInfo = new ConcurrentHashMap<>();

    protected final IXoneApp app;

    /** The data object the event happened on. */
    @ScriptAllowed
    public final IXoneObject objItem;

    /** The name of the event, such as "onclick". */
    @ScriptAllowed
    public final String eventName;

    /** The data given with the binding that runs now (see EventCallbackAsyncTask). */
    @ScriptAllowed
    public Object data;

    public EventParamObject(IXoneApp app, IXoneObject obj, String name) {
        this.app = app;
        this.objItem = obj;
        this.eventName = name;
    }

    public IXoneApp getApp() {
        return app;
    }

    public IXoneObject getSelf() {
        return objItem;
    }

    @Override
    public Object GetPropertyManager(String name, Object[] values) {
        return null;
    }

    @Override
    public String getName() {
        return eventName;
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    /** The members of the base: self (or object), eventname (or event) and data; others give null. */
    @Override
    public Object Invoke(String command, int mode, Object[] values) {
        if (command == null) {
            return null;
        }
        switch (command.toLowerCase(Locale.US)) {
            case "self":
            case "object":
                return objItem;
            case "eventname":
            case "event":
                return eventName;
            case "data":
                return data;
            default:
                return null;
        }
    }

    @Override
    public NamedNode GetTypeInfo(String name) {
        return name == null ? null : mapTypeInfo.get(name.toLowerCase(Locale.US));
    }

    @Override
    public ExecutionContext getScope() {
        return app instanceof ExecutionContext ? (ExecutionContext) app : null;
    }

    /** Appended by the subclasses to their own description. */
    @Override
    @ScriptAllowed
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("\nEvent: ").append(eventName);
        if (data != null) {
            sb.append("\nData: ").append(data);
        }
        return sb.toString();
    }
}
