/*
 * Names the two script engine implementations by fully qualified class name and maps a class name
 * back to its constant.
 */
package app.script;

import android.text.TextUtils;

public enum ScriptEngineType {
    Rhino ("com.pelvera.android.javascript.RhinoJavascriptEngine"),
    V8 ("com.pelvera.android.javascript.v8.V8JavascriptEngine");

    public final String className;
    private ScriptEngineType(String className) {
        this.className = className;
    }

    public static ScriptEngineType[] getAll() {
        return new ScriptEngineType[] {
            Rhino, V8
        };
    }
    /**
     * Exact, case-sensitive match; a null or unknown name throws IllegalArgumentException.
     */
    public static ScriptEngineType fromClassName(String className) {
        for (ScriptEngineType type: values()) {
            if (TextUtils.equals(type.getClassName(), className)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown engine");
    }

    public String getClassName() {
        return className;
    }
}
