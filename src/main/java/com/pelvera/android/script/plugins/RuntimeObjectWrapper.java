/*
 * Exposes an arbitrary plugin instance through the runtime-object interface. Scripts reach it only
 * through Invoke, which scans the instance's public methods (inherited ones included) by name and
 * argument count and calls the first that accepts the arguments. It offers no type info, property
 * manager or scope, and its name is the plugin class's simple name.
 */
package com.pelvera.android.script.plugins;

import android.content.Context;

import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import activitysupport.ExecutionContext;
import activitysupport.NamedNode;
import errors.ExceptionWrapper;

/**
 * Lets scripts call a plugin object that is no runtime object: Invoke calls the plugin's public
 * method of that name (case-insensitive) that takes as many arguments as given.
 */
public final class RuntimeObjectWrapper implements IRuntimeObject {
    public final Context context;
    public final IXoneApp app;
    public final Object instance;

    public RuntimeObjectWrapper(Context context, IXoneApp app, Object instance) {
        this.context = context;
        this.app = app;
        this.instance = instance;
    }

    @Override
    public Object GetPropertyManager(String name, Object[] values) {
        return null;
    }

    @Override
    public String getName() {
        return instance.getClass().getSimpleName();
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    @Override
    public Object Invoke(String command, int invokeType, Object[] values) {
        // A null argument array counts as no arguments, so only zero-parameter methods can match.
        final Object[] args = values == null ? new Object[0] : values;
        IllegalArgumentException mismatch = null;
        for (Method method : instance.getClass().getMethods()) {
            // Overloads with the same count are tried one after another. getMethods has no fixed
            // order, so which of several accepting methods wins is not defined.
            if (method.getName().equalsIgnoreCase(command) && method.getParameterTypes().length == args.length) {
                try {
                    return method.invoke(instance, args);
                } catch (InvocationTargetException e) {
                    throw ExceptionWrapper.wrap(e.getCause());
                } catch (IllegalAccessException e) {
                    throw ExceptionWrapper.wrap(e);
                } catch (IllegalArgumentException e) {
                    // A type mismatch does not stop the search; the last mismatch is kept and
                    // thrown only if no other candidate succeeds.
                    mismatch = e;
                }
            }
        }
        if (mismatch != null) {
            throw ExceptionWrapper.wrap(mismatch);
        }
        // Reached only when no public method has that name and parameter count.
        throw new UnsupportedOperationException(getName() + ": method " + command + " not found");
    }

    @Override
    public NamedNode GetTypeInfo(String name) {
        return null;
    }

    @Override
    public ExecutionContext getScope() {
        return null;
    }
}
