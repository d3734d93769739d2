/*
 * Presents one system ModuleInfo to scripts through its name, package name and hidden flag, each
 * read from the module on every call. ModuleInfo exists only from Android Q on.
 */
package com.pelvera.android.script.runtimeobjects;

import android.annotation.TargetApi;
import android.content.pm.ModuleInfo;
import android.os.Build;

import androidx.annotation.Keep;

import com.pelvera.annotations.ScriptAllowed;

/**
 * An installed system module (PackageManager.getInstalledModules) as scripts see it.
 */
@Keep
@TargetApi(Build.VERSION_CODES.Q)
public class ScriptModuleInfo {
    private final ModuleInfo module;

    public ScriptModuleInfo(ModuleInfo module) {
        this.module = module;
    }

    @Keep
    @ScriptAllowed
    public String getName() {
        // The module's name is a CharSequence that may be null, so it is converted to a String
        // only when present.
        CharSequence name = module.getName();
        return name == null ? null : name.toString();
    }

    @Keep
    @ScriptAllowed
    public String getPackageName() {
        return module.getPackageName();
    }

    @Keep
    @ScriptAllowed
    public boolean isHidden() {
        return module.isHidden();
    }

    @Override
    public String toString() {
        return module.getPackageName();
    }
}
