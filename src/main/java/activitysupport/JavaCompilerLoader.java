/*
 * Instantiates a compiler class through reflection by its fully qualified name, so this code has
 * no compile-time reference to that class.
 */
package activitysupport;

import helpers.ReflectionUtils;

public abstract class JavaCompilerLoader {

    public static WebMarker loadCompiler()
    {
        ReflectionUtils.createInstance(
                "com.pelvera.android.javacompiler.XOneJavaCompiler"
        );
        return null;
    }
}
