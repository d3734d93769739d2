/*
 * A small state machine over accelerometer events. freeFallTimestamp records the last reading
 * below half a g, and a reading at or above sensitivity within one second of it counts as an
 * impact. lastFuture keeps a new script run from starting while the previous one is unfinished.
 */
package sensors;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.pelvera.android.script.runtimeobjects.ScriptSensorManager;
import com.pelvera.interfaces.IXoneObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import activitysupport.AppContext;

/**
 * Watches the accelerometer for a fall: a moment of free fall (under half a g) followed within a
 * second by an impact above the sensitivity (in g). Each fall runs the script's onFallDetected
 * on the given executor, one at a time.
 */
public class ScriptFallListener implements SensorEventListener {
    private static final float FREE_FALL_G = 0.5F;
    private static final long IMPACT_WINDOW_NANOS = 1000000000L;

    private final AppContext app;
    private final IXoneObject selfObject;
    private final ExecutorService executor;
    private final Object jsOnFallDetected;
    private final float sensitivity;

    private long freeFallTimestamp;
    private Future<?> lastFuture;

    public ScriptFallListener(AppContext app, IXoneObject selfObject, ExecutorService executor, Object jsOnFallDetected, float sensitivity) {
        this.app = app;
        this.selfObject = selfObject;
        this.executor = executor;
        this.jsOnFallDetected = jsOnFallDetected;
        this.sensitivity = sensitivity;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event == null || event.values == null || event.values.length < 3)
            return;
        final float x = event.values[0], y = event.values[1], z = event.values[2];
        // Magnitude in g, e.g. a device at rest totals about 9.81 m/s², giving g ≈ 1.0.
        final double g = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;

        if (g < FREE_FALL_G) {
            // Each low reading restarts the window, so the second counts from the last free-fall
            // reading, not the first.
            freeFallTimestamp = event.timestamp;
            return;
        }
        // 0 means no free fall pending; readings between 0.5 g and the sensitivity leave the
        // window open.
        if (freeFallTimestamp == 0 || g < sensitivity)
            return;
        // Timestamps are nanoseconds: an impact at free fall + 1.2e9 is too late and clears the
        // state.
        if (event.timestamp - freeFallTimestamp > IMPACT_WINDOW_NANOS) {
            freeFallTimestamp = 0;
            return;
        }
        freeFallTimestamp = 0;

        // A fall seen during an unfinished run is dropped, not queued.
        if (jsOnFallDetected == null || (lastFuture != null && !lastFuture.isDone()))
            return;
        final Object[] jsArgs = new Object[] { g };
        lastFuture = executor.submit(() -> ScriptSensorManager.runScript(app, selfObject, jsOnFallDetected, jsArgs));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
