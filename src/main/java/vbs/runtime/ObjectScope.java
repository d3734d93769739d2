package vbs.runtime;

import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import java.util.Hashtable;
import java.util.Map;

import activitysupport.ExecutionContext;
import activitysupport.NamedNode;

/**
 * The built-in objects that an application's scripts reach by name before any other object
 * (XoneApplication.resolveRuntimeObject): registered by name, looked up without regard to case.
 * Invoking the scope by an object's name gives that object.
 */
public class ObjectScope implements IRuntimeObject {
    private final IXoneApp app;
    private final Map<String, Object> objects = new Hashtable<>();

    public ObjectScope(IXoneApp app) {
        this.app = app;
    }

    public void addObject(String name, Object object) {
        objects.put(name.toLowerCase(), object);
    }

    public boolean hasObject(String name) {
        return name != null && objects.containsKey(name.toLowerCase());
    }

    @Override
    public Object GetPropertyManager(String name, Object[] values) {
        return objects.get(name.toLowerCase());
    }

    @Override
    public String getName() {
        return "ObjectScope";
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public Object Invoke(String name, int cmd, Object[] args) {
        return objects.get(name.toLowerCase());
    }

    @Override
    public NamedNode GetTypeInfo(String name) {
        return null;
    }

    @Override
    public ExecutionContext getScope() {
        return app == null ? null : app.getUserInterface() == null ? null : app.getUserInterface().getScope();
    }
}
