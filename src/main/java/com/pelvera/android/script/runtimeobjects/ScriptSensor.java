/*
 * Wraps a Sensor for scripts. Each getter passes straight through to the Sensor, except the type,
 * whose name comes from ScriptSensorManager.toSensorName.
 */
package com.pelvera.android.script.runtimeobjects;

import android.hardware.Sensor;

import androidx.annotation.Keep;

import com.pelvera.annotations.ScriptAllowed;

/**
 * A device sensor as scripts see it.
 */
@ScriptAllowed
@Keep
public class ScriptSensor {
    private final Sensor sensor;

    public ScriptSensor(Sensor sensor) {
        this.sensor = sensor;
    }

    @Keep @ScriptAllowed public String getName() { return sensor.getName(); }
    @Keep @ScriptAllowed public String getVendor() { return sensor.getVendor(); }
    @Keep @ScriptAllowed public int getVersion() { return sensor.getVersion(); }
    /**
     * The type is named by ScriptSensorManager, the same helper that ScriptSensorEvent.getType
     * uses, so the two names agree.
     */
    @Keep @ScriptAllowed public String getType() { return ScriptSensorManager.toSensorName(sensor); }
    @Keep @ScriptAllowed public float getMaximumRange() { return sensor.getMaximumRange(); }
    @Keep @ScriptAllowed public float getResolution() { return sensor.getResolution(); }
    @Keep @ScriptAllowed public float getPower() { return sensor.getPower(); }
    /**
     * In microseconds, as Sensor reports it.
     */
    @Keep @ScriptAllowed public int getMinDelay() { return sensor.getMinDelay(); }

    @Override
    public String toString() {
        return sensor.getName();
    }
}
