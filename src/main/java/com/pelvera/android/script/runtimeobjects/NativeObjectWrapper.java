/*
 * Holds one fixed value for a script: getValue returns it as is, isEmpty tells whether it is null,
 * and toString gives its text.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;

import androidx.annotation.Keep;

import com.pelvera.annotations.ScriptAllowed;

import activitysupport.ScriptRuntime2;

/**
 * Hands a Java object (a store answer, a result) to a script; null when there is none.
 */
@ScriptAllowed
@Keep
public class NativeObjectWrapper {
    private final Context context;
    private final ScriptRuntime2 scriptRuntime;
    private final Object value;

    public NativeObjectWrapper(Context context, ScriptRuntime2 scriptRuntime, Object value) {
        this.context = context;
        this.scriptRuntime = scriptRuntime;
        this.value = value;
    }

    @Keep
    @ScriptAllowed
    public Object getValue() {
        return value;
    }

    @Keep
    @ScriptAllowed
    public boolean isEmpty() {
        return value == null;
    }

    @Override
    public String toString() {
        // String.valueOf makes a null value print as "null" instead of throwing.
        return String.valueOf(value);
    }
}
