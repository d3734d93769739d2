/*
 * Wraps one installed package's PackageInfo and ApplicationInfo for scripts. Most getters read a
 * field of one of those two records, and the label is resolved through the PackageManager. One
 * constructor takes records that were already fetched. The other looks both records up by package
 * name and rethrows a missing package through ExceptionWrapper.wrap.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.Keep;

import com.pelvera.annotations.ScriptAllowed;

import errors.ExceptionWrapper;

/**
 * An installed package (its PackageInfo and ApplicationInfo) as scripts see it.
 */
@Keep
public class ScriptPackageInfo {
    private final Context context;
    private final PackageManager packageManager;
    private final ApplicationInfo applicationInfo;
    private final PackageInfo packageInfo;

    public ScriptPackageInfo(Context context, PackageManager packageManager, ApplicationInfo applicationInfo, PackageInfo packageInfo) {
        this.context = context;
        this.packageManager = packageManager;
        this.applicationInfo = applicationInfo;
        this.packageInfo = packageInfo;
    }

    public ScriptPackageInfo(Context context, PackageManager packageManager, String packageName) {
        this.context = context;
        this.packageManager = packageManager;
        try {
            // Flags 0 ask for the base records only. Both lookups must succeed, and a
            // NameNotFoundException from either one ends construction.
            this.packageInfo = packageManager.getPackageInfo(packageName, 0);
            this.applicationInfo = packageManager.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    @Keep
    @ScriptAllowed
    public String getPackageName() {
        return packageInfo.packageName;
    }

    @Keep
    @ScriptAllowed
    public String getLabel() {
        // The null check makes a missing label come back as null instead of failing on toString.
        CharSequence label = packageManager.getApplicationLabel(applicationInfo);
        return label == null ? null : label.toString();
    }

    @Keep
    @ScriptAllowed
    public String getVersionName() {
        return packageInfo.versionName;
    }

    @Keep
    @ScriptAllowed
    public long getVersionCode() {
        // getLongVersionCode joins versionCode with versionCodeMajor (in the upper 32 bits), so
        // the result can exceed the int range.
        return packageInfo.getLongVersionCode();
    }

    @Keep
    @ScriptAllowed
    public long getFirstInstallTime() {
        // Both install times are epoch milliseconds, as PackageInfo keeps them.
        return packageInfo.firstInstallTime;
    }

    @Keep
    @ScriptAllowed
    public long getLastUpdateTime() {
        return packageInfo.lastUpdateTime;
    }

    @Keep
    @ScriptAllowed
    public boolean isEnabled() {
        return applicationInfo.enabled;
    }

    @Keep
    @ScriptAllowed
    public boolean isSystemApp() {
        // Tests the single FLAG_SYSTEM bit, so any other flags that are set do not change the
        // result.
        return (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    @Keep
    @ScriptAllowed
    public String getSourceDir() {
        return applicationInfo.sourceDir;
    }

    @Keep
    @ScriptAllowed
    public String getDataDir() {
        return applicationInfo.dataDir;
    }

    @Override
    public String toString() {
        // A script that prints the object sees only its package name.
        return packageInfo.packageName;
    }
}
