package readers;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.interfaces.IXoneObject;

import org.mozilla.javascript.ScriptableObject;

/**
 * Calls a script function with "self" set to the object that was current when the reader was
 * enabled, and puts the previous "self" back afterwards.
 */
final class ScriptCallbacks {
    private ScriptCallbacks() {
    }

    static void call(IXoneObject self, Object callback, Object... args) {
        if (callback == null) {
            return;
        }
        final ScriptableObject globalScope = XOneJavascript.getGlobalScope();
        if (globalScope == null) {
            XOneJavascript.callObject(callback, args);
            return;
        }
        final Object previous = ScriptableObject.getProperty(globalScope, "self");
        ScriptableObject.putProperty(globalScope, "self", self);
        try {
            XOneJavascript.callObject(callback, args);
        } finally {
            ScriptableObject.putProperty(globalScope, "self", previous);
        }
    }
}
