/*
 * Gives JavaScript access to device vibration: checking for hardware, playing a waveform pattern
 * and cancelling it. vibrate and cancel return this object so calls can be chained. The Vibrator
 * service is looked up once in the constructor and may be null, and hasVibrator guards each use of
 * it, so on devices without one those calls do nothing. The IRuntimeObject lookup, invoke,
 * default-method and scope members all throw, so the name-based path is not available for this
 * object.
 */
package com.pelvera.android.script.runtimeobjects;

import app.script.ScriptConverters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;

import activitysupport.ExecutionContext;
import activitysupport.NamedNode;

@ScriptAllowed
@Keep
public final class VibrationManager extends BaseFunction implements IRuntimeObject {
    private static final String TAG = "VibrationManager";

    @NonNull
    private final IXoneApp appData;

    @NonNull
    private final Context context;

    @Nullable
    private final Vibrator vibratorService;

    public VibrationManager(@NonNull Context context, @NonNull IXoneApp appData) {
        // Keeps the application context rather than the passed one, so the object does not hold a
        // reference to a shorter-lived context such as an activity.
        this.context = context.getApplicationContext();
        this.appData = appData;
        // May be null when the service is unavailable; hasVibrator checks for that before any call
        // on it.
        vibratorService = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        XOneJavascript.addFunctions(this);
    }

    @Override
    public Object GetPropertyManager(String memberName, Object[] args) {
        throw new UnsupportedOperationException("Not implemented on VBScript");
    }

    @Override
    public NamedNode GetTypeInfo(String memberName) {
        throw new UnsupportedOperationException("Not implemented on VBScript");
    }

    @Override
    public Object Invoke(String memberName, int invokeType, Object[] args) {
        throw new UnsupportedOperationException("Not implemented on VBScript");
    }

    @Override
    public Object call(org.mozilla.javascript.Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Script construction gets a new instance built on the stored application context.
        return new VibrationManager(this.context, appData);
    }

    @ScriptAllowed
    @SuppressLint("MissingPermission")
    public VibrationManager cancel() {
        // Without a service or hardware there is nothing to cancel; the object is still returned
        // for chaining.
        if (!hasVibrator())
            return this;

        vibratorService.cancel();
        return this;
    }

    @Override
    public String getDefaultMethod() {
        throw new UnsupportedOperationException("Not implemented on VBScript");
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public ExecutionContext getScope() {
        throw new UnsupportedOperationException("Not implemented on VBScript");
    }

    @ScriptAllowed
    public boolean hasVibrator() {
        // True only when the service exists and also reports vibration hardware.
        return vibratorService != null && vibratorService.hasVibrator();
    }

    @ScriptAllowed
    @Override
    public String toString() {
        return TAG + " script object";
    }

    @ScriptAllowed
    @SuppressLint("MissingPermission")
    public VibrationManager vibrate(Object... args) {
        // Accepts zero or one argument; more arguments throw before any vibration starts.
        Utils.checkArgRange("Vibrate", args, 0, 1);

        if (!hasVibrator())
            return this;

        // The optional argument must be a script array, since any other type fails this cast with
        // ClassCastException.
        NativeArray arr = (NativeArray) Utils.getArgOrDefault(args, 0, null);
        // Pattern values alternate off and on durations in milliseconds, starting with a delay.
        // The default waits 0 ms and then gives three 1000 ms pulses separated by 500 ms pauses,
        // 4000 ms in total.
        long[] effect = arr != null ? ScriptConverters.toLongArray(arr) : new long[]{0, 1000, 500, 1000, 500, 1000};

        // API 26 and later use VibrationEffect, and older versions use the deprecated pattern
        // overload. In both, a repeat index of -1 plays the pattern once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final VibrationEffect vibe = VibrationEffect.createWaveform(effect, -1);
            vibratorService.vibrate(vibe);
        }
        else {
            vibratorService.vibrate(effect, -1);
        }

        return this;
    }
}
