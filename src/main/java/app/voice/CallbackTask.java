/*
 * Delivers speech values when run. Given a callback, it invokes that script function with the
 * values while the global "self" points to the given object. Otherwise it stores the first value
 * in the target property, and also in the data property when one is given. Exceptions go to a live
 * ScreenController held by the weak reference, or are printed.
 */
package app.voice;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.interfaces.IXoneObject;

import org.mozilla.javascript.ScriptableObject;

import java.lang.ref.WeakReference;

import activitysupport.ScreenController;
import async.AsyncTask2;

/**
 * Hands a speech event to the app, in the background: either calls a script function with the
 * values and "self" set to the target object, or writes the first value into a property of the
 * data object. Errors go to the screen when it is still alive.
 */
public final class CallbackTask implements AsyncTask2 {
    /**
     * The reference is weak, so a pending task does not keep a closed screen alive.
     */
    private final WeakReference activityRef;
    private final IXoneObject self;
    private final Object callback;
    private final String targetProperty;
    private final String dataProperty;
    private final Object[] values;

    public CallbackTask(WeakReference activityRef, IXoneObject self, Object callback, Object[] values) {
        this.activityRef = activityRef;
        this.self = self;
        this.callback = callback;
        // In script mode both property names stay null, so call() dispatches on the callback
        // alone.
        this.targetProperty = null;
        this.dataProperty = null;
        this.values = values;
    }

    public CallbackTask(WeakReference activityRef, IXoneObject dataObject, String targetProperty, String dataProperty, Object[] values) {
        this.activityRef = activityRef;
        this.self = dataObject;
        this.callback = null;
        this.targetProperty = targetProperty;
        this.dataProperty = dataProperty;
        this.values = values;
    }

    @Override
    public Object call() {
        try {
            if (callback != null) {
                callFunction();
            } else if (self != null && targetProperty != null) {
                // Null or empty values store null instead of failing on values[0].
                self.put(targetProperty, values == null || values.length == 0 ? null : values[0]);
                if (dataProperty != null) {
                    self.put(dataProperty, values == null || values.length == 0 ? null : values[0]);
                }
            }
        } catch (Exception e) {
            // The screen may be gone by the time the task runs, so a cleared reference or a
            // destroyed screen falls back to printing the stack trace.
            final Object activity = activityRef == null ? null : activityRef.get();
            if (activity instanceof ScreenController && !((ScreenController) activity).isDestroyed()) {
                ((ScreenController) activity).showError(e);
            } else {
                e.printStackTrace();
            }
        }
        return null;
    }

    private void callFunction() {
        final ScriptableObject globalScope = XOneJavascript.getGlobalScope();
        if (globalScope == null) {
            // Without a global scope there is nowhere to set "self", so the function runs with the
            // values alone.
            XOneJavascript.callObject(callback, values);
            return;
        }
        // The current "self" is saved and restored in finally, so later scripts see their own
        // value even when the call throws.
        final Object previous = ScriptableObject.getProperty(globalScope, "self");
        ScriptableObject.putProperty(globalScope, "self", self);
        try {
            XOneJavascript.callObject(callback, values);
        } finally {
            ScriptableObject.putProperty(globalScope, "self", previous);
        }
    }
}
