package util;

import android.os.Build;

import java.lang.reflect.Method;

/**
 * Readies the process for reflection into the system's non-public classes (vendor settings such as
 * a ROM's auto-start switch): from Android 9 on, it asks the runtime once to exempt all classes from
 * the hidden-API checks. Where the runtime refuses, lookups simply find nothing.
 */
public final class EnvironmentHelper {
    private static boolean prepared;

    private EnvironmentHelper() {
    }

    public static synchronized void prepare() {
        if (prepared) {
            return;
        }
        prepared = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        try {
            final Method forName = Class.class.getDeclaredMethod("forName", String.class);
            final Method getDeclaredMethod = Class.class.getDeclaredMethod("getDeclaredMethod", String.class, Class[].class);
            final Class<?> vmRuntimeClass = (Class<?>) forName.invoke(null, "dalvik.system.VMRuntime");
            final Method getRuntime = (Method) getDeclaredMethod.invoke(vmRuntimeClass, "getRuntime", null);
            final Method setExemptions = (Method) getDeclaredMethod.invoke(vmRuntimeClass, "setHiddenApiExemptions", new Class[]{String[].class});
            final Object runtime = getRuntime.invoke(null);
            setExemptions.invoke(runtime, new Object[]{new String[]{"L"}});
        } catch (Throwable ignored) {
            // No exemption: hidden classes stay out of reach and callers fall back.
        }
    }
}
