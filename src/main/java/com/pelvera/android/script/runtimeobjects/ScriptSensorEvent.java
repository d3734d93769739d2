/*
 * Wraps a SensorEvent for scripts. It builds a new ScriptSensor and a new JavaScript array on each
 * call instead of caching them.
 */
package com.pelvera.android.script.runtimeobjects;

import android.hardware.SensorEvent;

import androidx.annotation.Keep;

import com.pelvera.annotations.ScriptAllowed;

import org.mozilla.javascript.NativeArray;

/**
 * A sensor reading as scripts see it: its sensor, accuracy, time and values.
 */
@ScriptAllowed
@Keep
public class ScriptSensorEvent {
    private final SensorEvent event;

    public ScriptSensorEvent(SensorEvent event) {
        this.event = event;
    }

    /**
     * Each call makes a new wrapper, so two calls give two different objects for the same sensor.
     */
    @Keep @ScriptAllowed public ScriptSensor getSensor() { return new ScriptSensor(event.sensor); }
    @Keep @ScriptAllowed public String getType() { return ScriptSensorManager.toSensorName(event); }
    @Keep @ScriptAllowed public int getAccuracy() { return event.accuracy; }
    @Keep @ScriptAllowed public long getTimestamp() { return event.timestamp; }

    @Keep
    @ScriptAllowed
    public NativeArray getValues() {
        // A null values array gives an empty script array. Each float is widened to double because
        // JavaScript numbers are doubles.
        final Object[] values = new Object[event.values == null ? 0 : event.values.length];
        for (int i = 0; i < values.length; i++)
            values[i] = (double) event.values[i];
        return new NativeArray(values);
    }
}
