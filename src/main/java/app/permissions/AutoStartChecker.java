/*
 * Reads by reflection whether a MIUI device lets this app start on its own. getAutoStartState
 * looks up android.miui.AppOpsUtils.getApplicationAutoStart and maps its integer result to an
 * AutoStartState. isAutoStartEnabled reduces that state to a boolean, using a fallback the caller
 * supplies. isMiuiRom detects the ROM through the hidden SystemProperties.get call.
 */
package app.permissions;

import android.content.Context;
import android.text.TextUtils;

import util.EnvironmentHelper;
import helpers.ReflectionUtils;

import java.lang.reflect.Method;

public abstract class AutoStartChecker {

    /**
     * NO_INFO means the vendor class or method was not found; UNEXPECTED_RESULT means the call
     * returned something other than Integer 0 or 1.
     */
    public enum AutoStartState {

        ENABLED, DISABLED, NO_INFO, UNEXPECTED_RESULT
    }

    public static AutoStartState getAutoStartState(Context ctx) {
        String packageName;
        int resultId;
        AutoStartState state;
        String mtdName;

        EnvironmentHelper.prepare();
        Class clsObj = ReflectionUtils.findClass("android.miui.AppOpsUtils");
        if (clsObj == null) {
            state = AutoStartState.NO_INFO;
        } else {
            mtdName = "getApplicationAutoStart";
            Method mtdObj = ReflectionUtils.findMethod(clsObj, mtdName, Context.class, String.class);
            if (mtdObj == null) {
                state = AutoStartState.NO_INFO;
            } else {
                packageName = ctx.getPackageName();
                Object obj = ReflectionUtils.invokeStatic(mtdObj, ctx, packageName);
                // A null or non-Integer return lands in UNEXPECTED_RESULT.
                if (obj instanceof Integer) {
                    resultId = ((Integer)obj).intValue();
                    // The vendor codes run opposite to a boolean: 0 means enabled and 1 disabled,
                    // while for example 2 yields UNEXPECTED_RESULT.
                    switch (resultId) {
                        case 1:
                            state = AutoStartState.DISABLED;
                            break;

                        case 0:
                            state = AutoStartState.ENABLED;
                            break;

                        default:
                            state = AutoStartState.UNEXPECTED_RESULT;
                            break;
                    }
                }
                else {
                    state = AutoStartState.UNEXPECTED_RESULT;
                }
            }
        }
        return state;
    }

    /**
     * Only ENABLED and DISABLED are taken at face value; NO_INFO or UNEXPECTED_RESULT return the
     * fallback, so a non-MIUI device with fallback true reports enabled.
     */
    public static boolean isAutoStartEnabled(Context ctx, boolean fallback) {
        AutoStartState state = getAutoStartState(ctx);

        boolean bRes = false;

        if (state == AutoStartState.ENABLED || state == AutoStartState.DISABLED) {
            bRes = state == AutoStartState.ENABLED;
        }
        else {
            bRes = fallback;
        }

        return bRes;
    }

    /**
     * Whether the device lets the user turn an app's start on boot off, so that it is worth
     * asking; only MIUI devices are known to.
     */
    public static boolean isAutoStartManaged() {
        return isMiuiRom();
    }

    /**
     * A non-empty ro.miui.ui.version.code property marks a MIUI build; a missing
     * SystemProperties.get or a null or empty value gives false.
     */
    public static boolean isMiuiRom() {
        Method mtdObj = ReflectionUtils.findMethod("android.os.SystemProperties", "get", String.class);
        if (mtdObj == null) {
            return false;
        }
        String version = (String)ReflectionUtils.invokeStatic(mtdObj, "ro.miui.ui.version.code");
        return !TextUtils.isEmpty(version);
    }
}
