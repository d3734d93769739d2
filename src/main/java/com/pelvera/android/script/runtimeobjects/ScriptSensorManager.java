/*
 * Exposes Android sensors to JavaScript scripts: it looks sensors up by lowercase names, registers
 * itself as a SensorEventListener and forwards sensor and accuracy events to script callbacks.
 * listen stores the callbacks and the current script "self", then registers with the
 * SensorManager. onSensorChanged and onAccuracyChanged submit runScript tasks to a lazily created
 * single-thread executor, dropping events while an earlier task of the same kind is still pending.
 * runScript swaps the global "self" to the object captured at registration for the length of each
 * callback. Fall detection is handed to ScriptFallListener, which shares the same executor, and
 * calling the object as a function yields a fresh, independent instance.
 */
package com.pelvera.android.script.runtimeobjects;

import app.script.ScriptConverters;
import app.script.ScriptObjectUtils;

import android.annotation.TargetApi;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

import activitysupport.AppContext;
import activitysupport.ExecutionContext;
import activitysupport.NamedNode;
import activitysupport.ScreenController;

import sensors.ScriptFallListener;

import threading.NamedThreadFactory;

@ScriptAllowed
@Keep
public final class ScriptSensorManager extends BaseFunction implements IRuntimeObject, SensorEventListener {

    /**
     * Returned by getName as this runtime object's name.
     */
    private static final String TAG = "SensorManager";

    private final AppContext app;
    private final IXoneApp appData;
    /**
     * Script "self" captured by listen or listenForFalls; every later callback runs with this
     * object installed, not with whatever "self" is current when the event arrives.
     */
    private IXoneObject selfObject;

    /**
     * Built on first use by getSensorListenerExecutor and shared by sensor callbacks and the fall
     * listener, so one named thread runs all script callbacks of this instance in submission
     * order.
     */
    private ExecutorService sensorListenerExecutor;
    /**
     * Set by listen; each call overwrites both callbacks, so if several sensors are registered,
     * every event goes to the callbacks of the most recent listen call.
     */
    private Object jsOnSensorChanged;
    private Object jsOnSensorAccuracyChanged;
    /**
     * Last submitted callback tasks; while one is not done, new events of the same kind are
     * dropped rather than queued.
     */
    private Future<?> lastFutureSensorChanged;
    private Future<?> lastFutureSensorAccuracyChanged;
    /**
     * Current fall listener; listenForFalls unregisters and replaces it, so at most one is
     * registered through this field.
     */
    private ScriptFallListener scriptFallListener;

    public ScriptSensorManager(AppContext app, IXoneApp appData) {
        this.app = app;
        this.appData = appData;

        XOneJavascript.addFunctions(this);
    }

    /**
     * Maps the "sampling" option case-insensitively to a SensorManager delay; empty or null gives
     * SENSOR_DELAY_NORMAL and so does any unrecognised word. Example: "GAME" is lowercased to
     * "game" and yields SENSOR_DELAY_GAME, while "slow" falls to the default branch and yields
     * SENSOR_DELAY_NORMAL.
     */
    private static int getSamplingPeriod(String value) {
        int samplingPeriod;
        if (TextUtils.isEmpty(value)) {
            samplingPeriod = SensorManager.SENSOR_DELAY_NORMAL;
        } else {
            value = value.toLowerCase(Locale.US);

            // Manage the sampling period optionally
            switch (value) {
                case "fastest":
                    samplingPeriod = SensorManager.SENSOR_DELAY_FASTEST;
                    break;
                case "game":
                    samplingPeriod = SensorManager.SENSOR_DELAY_GAME;
                    break;
                case "ui":
                    samplingPeriod = SensorManager.SENSOR_DELAY_UI;
                    break;
                case "normal":
                default:
                    samplingPeriod = SensorManager.SENSOR_DELAY_NORMAL;
                    break;
            }
        }
        return samplingPeriod;
    }

    /**
     * Reads the global "self" binding; returns null when there is no global scope or when the
     * binding is not an IXoneObject.
     */
    private IXoneObject getSelfObject() {
        ScriptableObject scope = XOneJavascript.getGlobalScope();
        if (scope == null) {
            return null;
        }

        Object curObject = scope.get("self");
        if (curObject instanceof IXoneObject) {
            return (IXoneObject) curObject;
        }
        return null;
    }

    /**
     * Synchronized so that concurrent first callers cannot each create an executor; after the
     * first call the same instance is always returned.
     */
    private synchronized ExecutorService getSensorListenerExecutor() {
        if (sensorListenerExecutor != null) {
            return sensorListenerExecutor;
        }

        return sensorListenerExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("SensorListenerThread"));
    }

    /**
     * Throws IllegalStateException instead of returning null, so every caller can use the result
     * directly.
     */
    private SensorManager getSensorManager() {
        final Object systemService = app.getSystemService(android.content.Context.SENSOR_SERVICE);
        if (!(systemService instanceof SensorManager)) {
            throw new IllegalStateException("Cannot obtain SensorManager instance");
        }
        return (SensorManager) systemService;
    }

    /**
     * Runs a script callback with the given self bound as the global "self". Without a global
     * scope the callback is called directly and "self" is left alone. Any exception, from the
     * callback or from the scope handling, is caught here, so executor tasks finish normally and
     * the next event can be dispatched.
     */
    public static void runScript(AppContext app, IXoneObject self, Object callBack, Object[] args) {
        try {
            ScriptableObject scope = XOneJavascript.getGlobalScope();
            if (scope == null) {
                XOneJavascript.callObject(callBack, args);
                return;
            }

            // Saved before overwriting so the previous binding can be put back afterwards.
            final Object curObject = ScriptableObject.getProperty(scope, "self");
            ScriptableObject.putProperty(scope, "self", self);
            try {
                XOneJavascript.callObject(callBack, args);
            } finally {
                // Restoring in finally keeps a failing callback from leaving its self bound for
                // later scripts that share the global scope.
                ScriptableObject.putProperty(scope, "self", curObject);
            }
        } catch (Exception ex) {
            // Errors reach the user only while the screen controller exists and is open; otherwise
            // they are only printed as a stack trace.
            final ScreenController screenController = (ScreenController) app.getFragmentManager();
            if (screenController == null || screenController.isClosed()) {
                ex.printStackTrace();
            } else {
                screenController.showError(ex);
            }
        }
    }

    public static String toSensorName(SensorEvent event) {
        return toSensorName(event.sensor.getType());
    }

    /**
     * Maps a sensor name to a Sensor type constant; matching is case-sensitive, unlike the
     * sampling option. Empty or null throws IllegalArgumentException, and a name that is not
     * listed returns TYPE_ALL rather than failing. Types added in later Android releases throw
     * UnsupportedOperationException below their API level.
     */
    public static int toSensorType(String sensorType) {
        if (TextUtils.isEmpty(sensorType)) {
            throw new IllegalArgumentException("Empty sensor type argument");
        }

        switch (sensorType) {
            case "all":
                return Sensor.TYPE_ALL;
            case "accelerometer":
                return Sensor.TYPE_ACCELEROMETER;
            case "magnetic_field":
                return Sensor.TYPE_MAGNETIC_FIELD;
            case "orientation":
                return Sensor.TYPE_ORIENTATION;
            case "gyroscope":
                return Sensor.TYPE_GYROSCOPE;
            case "light":
                return Sensor.TYPE_LIGHT;
            case "pressure":
                return Sensor.TYPE_PRESSURE;
            case "temperature":
                return Sensor.TYPE_TEMPERATURE;
            case "proximity":
                return Sensor.TYPE_PROXIMITY;
            case "gravity":
                return Sensor.TYPE_GRAVITY;
            case "linear_acceleration":
                return Sensor.TYPE_LINEAR_ACCELERATION;
            case "rotation_vector":
                return Sensor.TYPE_ROTATION_VECTOR;
            case "relative_humidity":
                return Sensor.TYPE_RELATIVE_HUMIDITY;
            case "ambient_temperature":
                return Sensor.TYPE_AMBIENT_TEMPERATURE;
            case "magnetic_field_uncalibrated":
                // Example: "magnetic_field_uncalibrated" on an API 17 device throws here, while on
                // API 18 or later it returns TYPE_MAGNETIC_FIELD_UNCALIBRATED.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");
                }
                return Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED;
            case "game_rotation_vector":
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");
                }
                return Sensor.TYPE_GAME_ROTATION_VECTOR;
            case "gyroscope_uncalibrated":
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");
                }
                return Sensor.TYPE_GYROSCOPE_UNCALIBRATED;
            case "significant_motion":
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");
                }
                return Sensor.TYPE_SIGNIFICANT_MOTION;
            case "step_detector":
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");
                }
                return Sensor.TYPE_STEP_DETECTOR;
            case "step_counter":
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");
                }
                return Sensor.TYPE_STEP_COUNTER;
            case "geomagnetic_rotation_vector":
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");
                }
                return Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR;
            case "heart_rate":
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");
                }
                return Sensor.TYPE_HEART_RATE;
            case "pose_6dof":
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");
                }
                return Sensor.TYPE_POSE_6DOF;
            case "stationary_detect":
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");
                }
                return Sensor.TYPE_STATIONARY_DETECT;
            case "motion_detect":
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");
                }
                return Sensor.TYPE_MOTION_DETECT;
            case "heart_beat":
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");
                }
                return Sensor.TYPE_HEART_BEAT;
            case "accelerometer_uncalibrated":
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");
                }
                return Sensor.TYPE_ACCELEROMETER_UNCALIBRATED;
            case "low_latency_offbody_detect":
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");
                }
                return Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT;
            // Unrecognised names, including misspellings and upper-case variants such as "Light",
            // end up as TYPE_ALL.
            default:
                return Sensor.TYPE_ALL;
        }
    }

    @Override
    public Object GetPropertyManager(String propertyName, Object[] args) {
        // The VBScript-facing IRuntimeObject members all throw; this object works only through the
        // JavaScript entry points.
        throw new UnsupportedOperationException("SensorManager(): Not implemented on VBScript");
    }

    @Override
    public NamedNode GetTypeInfo(String memberName) {
        throw new UnsupportedOperationException("SensorManager(): Not implemented on VBScript");
    }

    @Override
    public Object Invoke(String methodName, int invokeType, Object[] args) {
        throw new UnsupportedOperationException("SensorManager(): Not implemented on VBScript");
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Calling the function from script returns a new instance with its own callbacks, fall
        // listener and executor, sharing only the app context and app data.
        return new ScriptSensorManager(app, appData);
    }

    @Override
    public String getDefaultMethod() {
        throw new UnsupportedOperationException("SensorManager(): Not implemented on VBScript");
    }

    /**
     * Converts the default display's Surface rotation constant into degrees. A missing window
     * manager or display, or an unknown rotation value, yields 0. Example: ROTATION_270 returns
     * 270.
     */
    @ScriptAllowed
    @TargetApi(Build.VERSION_CODES.FROYO)
    public int getDisplayOrientation() {
        final WindowManager windowManager = (WindowManager) app.getSystemService(android.content.Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return 0;
        }

        final Display defaultDisplay = windowManager.getDefaultDisplay();
        if (defaultDisplay == null) {
            return 0;
        }

        final int rotation = defaultDisplay.getRotation();
        switch (rotation) {
            case Surface.ROTATION_0: return 0;
            case Surface.ROTATION_90: return 90;
            case Surface.ROTATION_180: return 180;
            case Surface.ROTATION_270: return 270;

            default: return 0;
        }
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public ExecutionContext getScope() {
        throw new UnsupportedOperationException("SensorManager(): Not implemented on VBScript");
    }

    /**
     * Returns an instance of the object ScriptSensor, using one argument:
     * - type: the desired sensor
     *
     * @param args The target sensor type argument
     *
     * @return A new instance of ScriptSensor.
     */
    @ScriptAllowed
    public ScriptSensor getSensor(Object... args) {

        // Accepts zero or one argument; with none, the type defaults to "" and is rejected just
        // below.
        Utils.checkArgRange("GetSensor", args, 0, 1);
        final String type = (String) Utils.getRawArg(args, 0, "");
        if (TextUtils.isEmpty(type)) {
            throw new IllegalArgumentException("GetSensor(): Empty sensor type argument");
        }

        // An unrecognised name becomes TYPE_ALL here, so the lookup is made with TYPE_ALL rather
        // than rejected by name.
        final int sensorType = toSensorType(type);
        final Sensor sensor = getSensorManager().getDefaultSensor(sensorType);
        // A device without the requested sensor produces an IllegalArgumentException naming the
        // requested type.
        if (sensor == null) {
            throw new IllegalArgumentException("GetSensor(): Cannot find default sensor for sensor type "+type);
        }
        return new ScriptSensor(sensor);
    }

    /**
     * Returns an array of the object ScriptSensor, using one argument:
     * - type: the desired sensors
     *
     * @param args The target sensor type argument
     *
     * @return A set of instances of ScriptSensor.
     */
    @ScriptAllowed
    public NativeArray getSensorList(Object... args) {

        // With no argument the type defaults to "all", so the whole sensor list is returned.
        Utils.checkArgRange("GetSensorList", args, 0, 1);
        final String type = (String) Utils.getRawArg(args, 0, "all");
        final int sensorType = toSensorType(type);
        final List<Sensor> sensorList = getSensorManager().getSensorList(sensorType);
        // A null list from the framework gives an empty script array instead of an error.
        final List<ScriptSensor> scriptSensorList = new ArrayList<>((sensorList == null) ? 0 : sensorList.size());
        if (sensorList == null) {
            return ScriptConverters.listToScriptArray(scriptSensorList);
        }

        // Each Sensor is wrapped in a ScriptSensor, keeping the framework's order.
        for (Sensor sensor: sensorList) {
            scriptSensorList.add(new ScriptSensor(sensor));
        }
        return ScriptConverters.listToScriptArray(scriptSensorList);
    }

    @ScriptAllowed
    public synchronized void listen(Object... args) {
        // Requires exactly one argument, which must be a script object holding onSensorChanged,
        // onSensorAccuracyChanged, type and optional sampling.
        Utils.checkArgsNotNull("Listen", args);
        Utils.checkArgCount("Listen", args, 1);
        Object arg0 = args[0];
        if (arg0 == null) {
            throw new IllegalArgumentException("Listen(): Empty argument");
        }
        if (!(arg0 instanceof NativeObject)) {
            throw new IllegalArgumentException("Listen(): Invalid argument of type "+arg0.getClass().getSimpleName());
        }

        NativeObject argObject = (NativeObject) arg0;

        // Get the options to apply a listener on the sensor
        jsOnSensorChanged = ScriptObjectUtils.getValue(argObject, "onSensorChanged", null);
        jsOnSensorAccuracyChanged = ScriptObjectUtils.getValue(argObject, "onSensorAccuracyChanged", null);
        // A missing "type" reaches toSensorType as the null default and throws
        // IllegalArgumentException before anything is registered.
        final int sensorType = toSensorType(ScriptObjectUtils.getString(argObject, "type", null));
        final int samplingPeriod = getSamplingPeriod(ScriptObjectUtils.getString(argObject, "sampling", "normal"));

        // Synchronized with stopListening so registration and unregistration of this listener do
        // not interleave.
        final SensorManager sensorManager = getSensorManager();
        final Sensor sensor = sensorManager.getDefaultSensor(sensorType);
        // Captured before registering so the first event already sees the right self.
        selfObject = getSelfObject();
        sensorManager.registerListener(this, sensor, samplingPeriod);
    }

    @ScriptAllowed
    public void listenForFalls(Object... args) {
        Utils.checkArgsNotNull("ListenForFalls", args);
        Utils.checkArgCount("ListenForFalls", args, 1);
        Object arg0 = args[0];
        if (!(arg0 instanceof NativeObject)) {
            if (arg0 == null) {
                throw new IllegalArgumentException("ListenForFalls(): Empty argument");
            }
            throw new IllegalArgumentException("ListenForFalls(): Invalid argument of type "+args[0].getClass().getSimpleName());
        }

        NativeObject argObject = (NativeObject) args[0];

        // Get the options to apply a listener on the sensor
        final Object jsOnFallDetected = ScriptObjectUtils.getValue(argObject, "onFallDetected", null);
        final float fallSensitivity = ScriptObjectUtils.getFloat(argObject, "sensitivity", 2.0F);
        final int samplingPeriod = getSamplingPeriod(ScriptObjectUtils.getString(argObject, "sampling", "normal"));

        final SensorManager sensorManager = getSensorManager();
        final Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Devices without an accelerometer get a NullPointerException with a message instead of a
        // silent no-op.
        if (accelerometer == null) {
            throw new NullPointerException("ListenForFalls(): Cannot obtain accelerometer sensor in this device");
        }

        selfObject = getSelfObject();

        // The previous fall listener is unregistered first so repeated calls do not leave several
        // detectors reporting to old callbacks.
        if (scriptFallListener != null) {
            sensorManager.unregisterListener(scriptFallListener);
        }

        final ExecutorService executor = getSensorListenerExecutor();
        // The shared executor is passed in so fall callbacks run on the same thread as sensor
        // callbacks and never run concurrently with them.
        scriptFallListener = new ScriptFallListener(app, selfObject, executor, jsOnFallDetected, fallSensitivity);
        sensorManager.registerListener(scriptFallListener, accelerometer, samplingPeriod);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

        // Do not run multiple instances of script, even if there is a thread pool.
        // This is to avoid flooding the callbacks.
        if (lastFutureSensorAccuracyChanged != null && !lastFutureSensorAccuracyChanged.isDone()) {
            return;
        }

        // Run on a single thread all the script callbacks to avoid multithread based issues
        final Object[] jsArgs = new Object[] { new ScriptSensor(sensor), i };
        // The lambda reads jsOnSensorAccuracyChanged and selfObject when it runs, not when it is
        // submitted, so a listen call in between changes what the pending task calls.
        lastFutureSensorAccuracyChanged = getSensorListenerExecutor().submit(() -> runScript(app, selfObject, jsOnSensorAccuracyChanged, jsArgs));
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Do not run multiple instances of script, even if there is a thread pool.
        // This is to avoid flooding the callbacks.
        if (lastFutureSensorChanged != null && !lastFutureSensorChanged.isDone()) {
            return;
        }

        // Run on a single thread all the script callbacks to avoid multithread based issues
        final Object[] jsArgs = new Object[] { new ScriptSensorEvent(event) };
        // As with accuracy changes, the callback and self are read from the fields at run time,
        // after submission.
        lastFutureSensorChanged = getSensorListenerExecutor().submit(() -> runScript(app, selfObject, jsOnSensorChanged, jsArgs));
    }

    @ScriptAllowed
    public synchronized void stopListening(Object... args) {
        final SensorManager sensorManager = getSensorManager();
        if (args == null || args.length == 0) {
            sensorManager.unregisterListener(this);
            return;
        }

        final Object arg0 = args[0];
        if (!(arg0 instanceof NativeObject)) {
            sensorManager.unregisterListener(this);
            return;
        }

        final NativeObject argObject = (NativeObject) arg0;
        // A missing "type" throws IllegalArgumentException here, before anything is unregistered.
        final int sensorType = toSensorType(ScriptObjectUtils.getString(argObject, "type", null));
        final Sensor sensor = sensorManager.getDefaultSensor(sensorType);
        sensorManager.unregisterListener(this, sensor);
    }

    @ScriptAllowed
    public void stopListeningForFalls(Object... args) {
        // Does nothing until listenForFalls has been called at least once.
        if (scriptFallListener == null) {
            return;
        }

        // The field keeps the listener after unregistering, so a later listenForFalls call
        // unregisters it again before creating a new one.
        getSensorManager().unregisterListener(scriptFallListener);
    }

    /**
     * Reverse of toSensorType for a Sensor's own type.
     */
    public static String toSensorName(Sensor sensor) {
        return toSensorName(sensor.getType());
    }

    /**
     * Maps a Sensor type constant back to the names accepted by toSensorType; any unlisted type,
     * TYPE_ALL included, returns "all". Example: TYPE_STEP_COUNTER returns "step_counter", which
     * toSensorType maps back to the same constant on API 19 or later.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static String toSensorName(int sensorType) {
        switch (sensorType) {
            case Sensor.TYPE_ACCELEROMETER:
                return "accelerometer";
            case Sensor.TYPE_MAGNETIC_FIELD:
                return "magnetic_field";
            case Sensor.TYPE_ORIENTATION:
                return "orientation";
            case Sensor.TYPE_GYROSCOPE:
                return "gyroscope";
            case Sensor.TYPE_LIGHT:
                return "light";
            case Sensor.TYPE_PRESSURE:
                return "pressure";
            case Sensor.TYPE_TEMPERATURE:
                return "temperature";
            case Sensor.TYPE_PROXIMITY:
                return "proximity";
            case Sensor.TYPE_GRAVITY:
                return "gravity";
            case Sensor.TYPE_LINEAR_ACCELERATION:
                return "linear_acceleration";
            case Sensor.TYPE_ROTATION_VECTOR:
                return "rotation_vector";
            case Sensor.TYPE_RELATIVE_HUMIDITY:
                return "relative_humidity";
            case Sensor.TYPE_AMBIENT_TEMPERATURE:
                return "ambient_temperature";
            case Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED:
                return "magnetic_field_uncalibrated";
            case Sensor.TYPE_GAME_ROTATION_VECTOR:
                return "game_rotation_vector";
            case Sensor.TYPE_GYROSCOPE_UNCALIBRATED:
                return "gyroscope_uncalibrated";
            case Sensor.TYPE_SIGNIFICANT_MOTION:
                return "significant_motion";
            case Sensor.TYPE_STEP_DETECTOR:
                return "step_detector";
            case Sensor.TYPE_STEP_COUNTER:
                return "step_counter";
            case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
                return "geomagnetic_rotation_vector";
            case Sensor.TYPE_HEART_RATE:
                return "heart_rate";
            case Sensor.TYPE_POSE_6DOF:
                return "pose_6dof";
            case Sensor.TYPE_STATIONARY_DETECT:
                return "stationary_detect";
            case Sensor.TYPE_MOTION_DETECT:
                return "motion_detect";
            case Sensor.TYPE_HEART_BEAT:
                return "heart_beat";
            case Sensor.TYPE_ACCELEROMETER_UNCALIBRATED:
                return "accelerometer_uncalibrated";
            case Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT:
                return "low_latency_offbody_detect";
            default:
                return "all";
        }
    }
}
